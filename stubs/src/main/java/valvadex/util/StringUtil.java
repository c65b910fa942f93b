// Stand-in for the monitoring agent: string checks.
package valvadex.util;

public class StringUtil {
    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
