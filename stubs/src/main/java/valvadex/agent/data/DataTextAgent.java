// Stand-in for the monitoring agent: text tables from a hash to a statement's or a database's text.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
    public static final DataTextAgent SQL = new DataTextAgent();
    public static final DataTextAgent DBC = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public static void dbc(int hash, String text) {
        DBC.add(hash, text);
    }

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }
}
