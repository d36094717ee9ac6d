/*
 * Exception extending CausedIOException, created either without a message or with one passed to
 * the superclass.
 */
package welroren.secsignersigg;

class SignerException extends CausedIOException
{

    public SignerException()
    {
    }

    public SignerException(String s)
    {
        super(s);
    }
}
