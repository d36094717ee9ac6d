/*
 * Checked exception that can hold a separate cause: its message falls back to the cause's message
 * when it has none of its own, and both printStackTrace overloads print the cause's trace right
 * after its own.
 */
package welroren.secsignersigg;

import java.io.PrintStream;
import java.io.PrintWriter;

class CausedException extends Exception {

    private Throwable cause;

    public CausedException() {
        super();
    }

    public CausedException(String msg) {
        super(msg);
    }

    @Override
    public String getMessage() {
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
