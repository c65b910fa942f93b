// Stand-in for the monitoring agent: one traced request, its profile, totals and errors.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {
    private static final AtomicLong lastTxid = new AtomicLong();

    public final long txid = lastTxid.incrementAndGet();
    public final long startTime = System.currentTimeMillis();
    public final ProfileCollector profile;
    public volatile boolean closed;
    public Thread thread = Thread.currentThread();
    public long threadId = thread.getId();
    public int service_hash;
    public int sql_count;
    public long sql_time;
    public final List<Throwable> methodErrors = new CopyOnWriteArrayList<>();
    public final List<Throwable> sqlErrors = new CopyOnWriteArrayList<>();

    public TraceContext(ProfileCollector profile) {
        this.profile = profile;
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public void handleMethodErrorStack(Throwable error) {
        methodErrors.add(error);
    }

    public void handleSqlErrorStack(Throwable error) {
        sqlErrors.add(error);
    }
}
