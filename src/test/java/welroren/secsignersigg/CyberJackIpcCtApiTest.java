/*
 * Tests the CT-API client that reaches a cyberJack reader over IPC, with a simulated terminal and
 * card in place of the hardware. The XML configuration names the simulator port, so the
 * configuration, the attach call and init must all use port 3.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.ctapi.SimulatedCard;
import welroren.smartcard.ctapi.SimulatedTerminal;

class CyberJackIpcCtApiTest {

  /**
   * CT_data through the IPC client copies the terminal's answer; a too small buffer is an error. A
   * cyberJack IPC reader shows the firmware version read from the terminal.
   */
  @Test
  void dataCopiesResponseAndRejectsResponsesLargerThanTheBuffer(@TempDir File dir) throws Exception {
    File config = new File(dir, "cjipc.xml");
    Files.write(config.toPath(), "<cjipc simulatorPort=\"3\"/>".getBytes(StandardCharsets.UTF_8));
    // Attaching is a static, shared registration, so the finally block detaches it even when an
    // assertion fails, which keeps the terminal out of later tests.
    CtApi.attach(3, new SimulatedTerminal(new SimulatedCard()));
    try {
      CyberJackIpcCtApi api = new CyberJackIpcCtApi(config.getPath());
      assertEquals(0, api.init(7, 3));
      byte[] getStatus = { 0x20, 0x13, 0x00, (byte) 0x81, 0x00 };
      byte[] rsp = new byte[64];
      int len = api.data(7, (byte) 1, (byte) 2, getStatus.length, getStatus, rsp.length, rsp);
      assertEquals("81030140509000", Hex.encode(Arrays.copyOf(rsp, len)));
      // Four bytes cannot hold the seven-byte answer above, so data throws.
      IOException e = assertThrows(IOException.class,
          () -> api.data(7, (byte) 1, (byte) 2, getStatus.length, getStatus, 4, new byte[4]));
      assertTrue(e.getMessage().contains("buffer only has 4 bytes"));
      assertEquals(0, api.close(7));
      CtApiPort reader = new CtApiPort(new CardReaderDevice(api, 8), api, 3);
      assertEquals("CT-API Port3 Reiner SCT cyberJack IPC 2.0.22", reader.getDescription());
      reader.close();
    } finally {
      CtApi.attach(3, null);
    }
  }
}
