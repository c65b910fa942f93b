// Stand-in for the monitoring agent: registers (indexes) steps only up to profile_step_max_count.
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.step.SqlStepX;

public class ProfileNormalCollector extends ProfileCollector {
    private final int limit = Configure.getInstance().getInt("profile_step_max_count", 1024);
    private int registered;

    @Override
    public synchronized void add(SqlStepX step) {
        if (registered < limit) {
            step.index = registered++;
        }
        super.add(step);
    }
}
