/*
 * IOException that keeps its cause in a private field set by the two-argument constructor;
 * getCause, getMessage and both printStackTrace overloads all read that field, so a message-less
 * instance reports its cause's message and prints the cause's trace after its own.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

class CausedIOException extends IOException {

    private Throwable cause;

    public CausedIOException() {
        super();
    }

    public CausedIOException(String msg) {
        super(msg);
    }

    public CausedIOException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    /**
     * Overridden because super(msg) leaves Throwable's built-in cause unset, so this returns the
     * field instead, or null when one of the first two constructors was used.
     */
    @Override
    public synchronized Throwable getCause() {
        return cause;
    }

    @Override
    public String getMessage() {
        // Own message wins; only when it is null and a cause exists is the cause's message used.
        return ((super.getMessage() == null) && (cause != null)) ? cause.getMessage() : super
                .getMessage();
    }

    @Override
    public void printStackTrace(PrintStream output) {
        super.printStackTrace(output);

        if (cause != null) {
            cause.printStackTrace(output);
        }
    }

    @Override
    public void printStackTrace(PrintWriter output) {
        super.printStackTrace(output);
        if (cause != null) {
            cause.printStackTrace(output);
        }
    }
}
