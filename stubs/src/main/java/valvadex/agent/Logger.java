// Stand-in for the monitoring agent: its log, at most one message an id per period.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
    private static final Map<String, Long> lastTimes = new ConcurrentHashMap<>();

    public static boolean checkOk(String id, int seconds) {
        long now = System.currentTimeMillis();
        Long last = lastTimes.get(id);
        if (last != null && now - last < seconds * 1000L) {
            return false;
        }
        lastTimes.put(id, now);
        return true;
    }

    public static void println(String id, Throwable error) {
        System.err.print("[" + id + "] ");
        error.printStackTrace();
    }
}
