// Stand-in for the monitoring agent: counts errors, each under a new non-zero id.
package valvadex.agent.stat;

import java.util.concurrent.atomic.AtomicInteger;

public class StatError {
    private static final StatError instance = new StatError();

    public final AtomicInteger count = new AtomicInteger();

    public static StatError getInstance() {
        return instance;
    }

    public int addError(ErrorArg arg) {
        return count.incrementAndGet();
    }
}
