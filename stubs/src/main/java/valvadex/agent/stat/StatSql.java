// Stand-in for the monitoring agent: calls, time and errors per database and statement.
package valvadex.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatSql {
    private static final StatSql instance = new StatSql();

    /** {calls, time, errors} under the key dbc:sql. */
    public final Map<String, long[]> stats = new ConcurrentHashMap<>();

    public static StatSql getInstance() {
        return instance;
    }

    public synchronized void addSqlTime(int service, long txid, int dbc, int sql, int elapsed, boolean error) {
        long[] stat = stats.computeIfAbsent(dbc + ":" + sql, k -> new long[3]);
        stat[0]++;
        stat[1] += elapsed;
        stat[2] += error ? 1 : 0;
    }
}
