/*
 * Holds reloadable settings for tracing Lettuce Redis command arguments, plus helpers that place
 * Redis steps into a trace profile. The static initializer loads the settings once and registers
 * with ConfObserver so config() runs again on each change. A step goes through addStep when a
 * command starts and completeStep when it ends. Normal profiles take the step at the start, while
 * large and split-transaction profiles take it only at completion. cutRedisParam trims argument
 * text to the configured length.
 */
package valvadex.lettuce7_0;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.ProfileSplitTxCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.SqlStepX;

public class WeaveConf {

    public static String weaving_plugin_title = "weaving@lettuce-7.0";
    private static int argsErrCnt = 30;

    public static boolean trace_redis_lettuce_args_enabled = false;
    public static int trace_redis_lettuce_args_max_count = 10;
    public static int trace_redis_lettuce_args_count = 5;
    public static int trace_redis_lettuce_args_length = 80;

    static {
        config();
        // Registering under the plugin title keeps the public static fields current after a
        // configuration change, without a restart.
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        trace_redis_lettuce_args_enabled = conf.getBoolean("trace_redis_lettuce_args_enabled", false);
        trace_redis_lettuce_args_max_count = conf.getInt("trace_redis_lettuce_args_max_count", 10);
        // The count is capped by the max count read just before it, so a count of 20 with a max of
        // 10 becomes 10.
        trace_redis_lettuce_args_count = Math.min(conf.getInt("trace_redis_lettuce_args_count", 5, 1), trace_redis_lettuce_args_max_count);
        trace_redis_lettuce_args_length = conf.getInt("trace_redis_lettuce_args_length", 80);
    }

    public static void addStep(TraceContext ctx, SqlStepX step) {
        // Large/SplitTx Profile에서는 수행완료 후 completeStep()에서 step을 추가한다
        if (!checkAddAtCompletion(ctx)) {
            // Resetting the index to -1 before adding means a value still negative afterwards
            // shows the collector did not register the step.
            step.index = -1;
            ctx.profile.add(step);
            if (step.index < 0 && ctx.profile instanceof ProfileNormalCollector) {
                // 등록되지 않은 step은 drop 플래그 설정
                step.drop = true;
            }
        }
    }

    public static void completeStep(TraceContext ctx, SqlStepX step) {
        if (step.drop) {
            // A step flagged in addStep is popped here, so a dropped step is removed from the
            // profile when the command completes.
            ctx.profile.pop(step);
        } else if (checkAddAtCompletion(ctx)) {
            ctx.profile.add(step);
        }
    }

    private static boolean checkAddAtCompletion(TraceContext ctx) {
        boolean addAtCompletion = false;

        // Only these two collector types defer adding; every other profile gets the step in
        // addStep.
        if (ctx.profile instanceof ProfileLargeCollector || ctx.profile instanceof ProfileSplitTxCollector) {
            addAtCompletion = true;
        }

        return addAtCompletion;
    }

    public static void logLettuceException(Throwable throwable) {
        // Printing is gated by Logger.checkOk with this key and a limit of 10.
        if (Logger.checkOk("lettuce-7.0", 10)) {
            if (argsErrCnt > 0) {
                argsErrCnt--;
            }

            Logger.println("lettuce-7.0", throwable);
        }
    }

    public static String cutRedisParam(String param) {
        if (null == param) {
            return null;
        }

        int paramLen = Math.min(param.length(), trace_redis_lettuce_args_length);

        // 쌍따옴표(")로 끝나는 경우 첫글자와 마지막 글자를 제외하고 길이 제한
        if (param.endsWith("\"") && paramLen > 1) {
            // Values ending in a quote lose the first character and are cut before paramLen-1.
            // E.g. "abc" with quotes (5 chars, limit 80) gives abc, and a 100-char quoted value
            // gives 78 chars. Other values are cut at paramLen.
            param = param.substring(1, paramLen - 1);
        } else if (paramLen > 0) {
            // An empty string gives paramLen 0 and is returned unchanged.
            param = param.substring(0, paramLen);
        }

        return param;
    }
}
