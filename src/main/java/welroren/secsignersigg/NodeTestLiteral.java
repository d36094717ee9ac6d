package welroren.secsignersigg;

/**
 * The literal of a processing-instruction('name') test. The parser keeps no
 * processing instructions, so the test needs no name.
 */
class NodeTestLiteral
{
}
