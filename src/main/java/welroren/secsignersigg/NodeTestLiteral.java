package welroren.secsignersigg;

/**
 * The literal of a processing-instruction('name') test.
 */
class NodeTestLiteral
{
    private String name;

    public NodeTestLiteral(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
