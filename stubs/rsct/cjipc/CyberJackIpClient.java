// STAND-IN for the card-reader maker's cyberJack IPC client (rsct.cjipc), which reaches a cyberJack
// terminal through the maker's IPC service. That library and service are not available: this
// client reads its XML configuration file and talks to the simulated terminal attached to the
// CT-API stand-in at the port named by the root element's attribute simulatorPort
// (<cjipc simulatorPort="1"/>, see welroren.smartcard.ctapi.CtApi).
package rsct.cjipc;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welroren.smartcard.ctapi.CtApi;

public class CyberJackIpClient {

    private final int port;
    private final ICyberJackLogListener log;
    private final CtApi ctapi = new CtApi();
    private int ctn = -1;
    private int timeout;

    public CyberJackIpClient(String configFile, ICyberJackLogListener log) throws IOException,
            ParserConfigurationException, SAXException {
        String p = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configFile))
                .getDocumentElement().getAttribute("simulatorPort");
        try {
            port = Integer.parseInt(p.trim());
        } catch (NumberFormatException e) {
            throw new IOException("no simulatorPort in " + configFile);
        }
        this.log = log;
    }

    public void setTimeOut(int millis) {
        timeout = millis;
    }

    public void init(int ctn) throws Exception {
        ctapi.init(ctn, port);
        this.ctn = ctn;
        log.writeLogMessage("init ctn " + ctn + ", timeout " + timeout + " ms");
    }

    public void data(DataForReader d) throws Exception {
        byte[] buffer = new byte[65538];
        int len = ctapi.data(ctn, d.dad, d.sad, d.command.length, d.command, buffer.length, buffer);
        d.response = new byte[len];
        System.arraycopy(buffer, 0, d.response, 0, len);
    }

    public void close() throws Exception {
        ctapi.close(ctn);
        ctn = -1;
    }
}
