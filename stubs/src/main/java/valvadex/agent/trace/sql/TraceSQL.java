// Stand-in for the monitoring agent: a step's parameter text as bytes, with their checksum.
package valvadex.agent.trace.sql;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import valvadex.lang.ref.BYTE;

public class TraceSQL {
    public static byte[] toParamBytes(String param, BYTE crc) {
        byte[] bytes = param.getBytes(StandardCharsets.UTF_8);
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        crc.value = (byte) crc32.getValue();
        return bytes;
    }
}
