// Stand-in for the monitoring agent: observers run each time the host announces changed settings.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    /** The host's announcement that the settings changed. */
    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
