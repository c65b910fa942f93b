// Stand-in for the monitoring agent: the trace attached to each thread, and every attached trace by txid.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> byTxid = new ConcurrentHashMap<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext peekLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return byTxid.get(txid);
    }

    public static void attach(TraceContext ctx) {
        byTxid.put(ctx.txid, ctx);
        local.set(ctx);
    }

    public static void detach() {
        local.remove();
    }
}
