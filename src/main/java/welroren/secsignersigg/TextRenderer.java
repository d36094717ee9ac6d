/*
 * Base for text renderers; toString renders empty text outside tool-tip mode.
 */
package welroren.secsignersigg;

abstract class TextRenderer
{
	public TextRenderer()
	{
	}

	@Override
	public String toString()
	{
		return render("", false);
	}

	public abstract String render (String text, boolean toolTip);

	public abstract int getLength();
}
