// STAND-IN for the log callback interface of the card-reader maker's cyberJack IPC client library
// (rsct.cjipc), which is not available.
package rsct.cjipc;

public interface ICyberJackLogListener {

    void writeLogMessage(String message);
}
