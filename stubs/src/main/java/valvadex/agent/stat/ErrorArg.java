// Stand-in for the monitoring agent: one error as it is reported.
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
    public Throwable exception;
    public String message;
    public TraceContext ctx;
    public int sql;

    public void setTraceCtx(TraceContext ctx) {
        this.ctx = ctx;
    }

    public void appendSql(int sql) {
        this.sql = sql;
    }
}
