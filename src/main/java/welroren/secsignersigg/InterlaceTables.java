/*
 * Six parallel eight-entry integer tables of row and column start offsets and steps, shared as
 * interface constants; adam7StepCols and adam7StepColsAlt hold identical values.
 */
package welroren.secsignersigg;

interface InterlaceTables
{

    int adam7StartRows[] = {
        0, 0, 0, 4, 0, 2, 0, 1
    };
    int adam7StartCols[] = {
        0, 0, 4, 0, 2, 0, 1, 0
    };
    int adam7StepRows[] = {
        1, 8, 8, 8, 4, 4, 2, 2
    };
    int adam7StepCols[] = {
        1, 8, 8, 4, 4, 2, 2, 1
    };
    int adam7StepColsAlt[] = {
        1, 8, 8, 4, 4, 2, 2, 1
    };
    int adam7StepRowsAlt[] = {
        1, 8, 4, 4, 2, 2, 1, 1
    };
}
