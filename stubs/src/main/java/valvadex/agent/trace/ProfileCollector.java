// Stand-in for the monitoring agent: the steps kept on a trace.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.lang.step.SqlStepX;

public class ProfileCollector {
    public final List<SqlStepX> steps = new CopyOnWriteArrayList<>();

    public void add(SqlStepX step) {
        steps.add(step);
    }

    public void pop(SqlStepX step) {
        steps.remove(step);
    }
}
