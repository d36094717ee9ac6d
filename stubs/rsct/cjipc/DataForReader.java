// STAND-IN for the CT_data parameter block of the card-reader maker's cyberJack IPC client library
// (rsct.cjipc), which is not available.
package rsct.cjipc;

public class DataForReader {

    /** The command sent. */
    public byte[] command;

    /** Destination address: 0 the card, 1 the terminal. */
    public byte dad;

    /** Source address: 2 the host. */
    public byte sad;

    /** The response, set by CyberJackIpClient.data. */
    public byte[] response;
}
