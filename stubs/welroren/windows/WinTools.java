// STAND-IN for the Windows-only native helper library of the card-reader code. The code only
// passes an instance (or null) through to the reader search; nothing is called on it.
package welroren.windows;

/**
 * Windows-only native helpers for the card-reader search (stand-in: no members).
 */
public class WinTools {
}
