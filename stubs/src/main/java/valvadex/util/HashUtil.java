// Stand-in for the monitoring agent: the hash under which texts are kept.
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
    public static int hash(String text) {
        CRC32 crc32 = new CRC32();
        crc32.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc32.getValue();
    }
}
