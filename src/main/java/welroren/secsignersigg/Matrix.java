/*
 * Holds a matrix as nested double rows and multiplies matrices as row-by-column products. The
 * float constructor widens each entry into a new double array, while the double constructor keeps
 * the given array itself, so later changes to that array show in the matrix.
 */
package welroren.secsignersigg;

/**
 * A 3x3 transformation matrix in the row layout of PDF: a b 0 / c d 0 / e f 1.
 */
class Matrix {

    public static final double[][] IDENTITY = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

    public double[][] values;

    public Matrix(double[][] values) {
        this.values = values;
    }

    public Matrix(float[][] values) {
        this.values = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            this.values[i] = new double[values[i].length];
            for (int j = 0; j < values[i].length; j++) {
                this.values[i][j] = values[i][j];
            }
        }
    }

    /** @return the n x n identity */
    public static Matrix identity(int n) {
        double[][] m = new double[n][n];
        for (int i = 0; i < n; i++) {
            m[i][i] = 1;
        }
        return new Matrix(m);
    }

    /** @return the product a x b */
    public static double[][] multiply(double[][] a, double[][] b) {
        // The result takes its row count from a and its column count from b's first row; k runs
        // over b's rows, so each row of a needs at least b.length entries. For example, a 1x3 row
        // vector times a 3x3 matrix gives a 1x3 result.
        double[][] r = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                double sum = 0;
                for (int k = 0; k < b.length; k++) {
                    sum += a[i][k] * b[k][j];
                }
                r[i][j] = sum;
            }
        }
        return r;
    }

    /** @return the product a x b */
    public static float[][] multiply(float[][] a, float[][] b) {
        float[][] r = new float[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                float sum = 0;
                for (int k = 0; k < b.length; k++) {
                    sum += a[i][k] * b[k][j];
                }
                r[i][j] = sum;
            }
        }
        return r;
    }

    /** @return the product a x b */
    public static Matrix multiply(Matrix a, Matrix b) {
        return new Matrix(multiply(a.values, b.values));
    }

    public static boolean isEqual(double[][] a, double[][] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            // Arrays.equals compares doubles by their bit patterns, so NaN equals NaN while 0.0
            // and -0.0 differ.
            if (!java.util.Arrays.equals(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }
}
