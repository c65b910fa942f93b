// Stand-in for the monitoring agent: counts SQL calls, their time and their errors.
package valvadex.agent.counter.meter;

import java.util.concurrent.atomic.AtomicLong;

public class MeterSQL {
    private static final MeterSQL instance = new MeterSQL();

    public final AtomicLong count = new AtomicLong();
    public final AtomicLong time = new AtomicLong();
    public final AtomicLong errors = new AtomicLong();

    public static MeterSQL getInstance() {
        return instance;
    }

    public void add(int dbc, int elapsed, boolean error) {
        count.incrementAndGet();
        time.addAndGet(elapsed);
        if (error) {
            errors.incrementAndGet();
        }
    }
}
