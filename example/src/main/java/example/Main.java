/*
 * Attaches a trace to the main thread, then runs SET, GET, a failing INCR and a reactive GET
 * against Redis, and makes a connect attempt meant to fail. It polls the trace until the work
 * recorded on other threads shows up, or for about two seconds. Then it shuts the client down and
 * prints each recorded step and the trace's totals.
 */
package example;

import java.nio.charset.StandardCharsets;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import reactor.core.scheduler.Schedulers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/**
 * Opens a trace as the agent would, runs a few Redis commands through Lettuce, and prints what the
 * plug-in recorded on the trace. Run it under the agent stand-in (see README).
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        TraceContext ctx = new TraceContext(new ProfileNormalCollector());
        TraceContextManager.attach(ctx);

        // The first argument, if given, replaces the default local Redis URI.
        RedisClient client = RedisClient.create(args.length > 0 ? args[0] : "redis://localhost:6379");
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            RedisCommands<String, String> redis = connection.sync();
            redis.set("greeting", "hello");
            redis.get("greeting");
            try {
                // "greeting" holds "hello", which is not an integer, so Redis answers INCR with an
                // error and Lettuce throws.
                redis.incr("greeting");
            } catch (RedisException e) {
                System.out.println("INCR failed: " + e.getMessage());
            }
            // subscribeOn moves the command onto a Reactor thread, so it is issued away from the
            // thread the trace was attached on; block waits for the reply.
            connection.reactive().get("greeting").subscribeOn(Schedulers.single()).block();
        }
        try {
            // Port 1 is expected to refuse the connection; the failure is a RedisException.
            RedisClient.create("redis://localhost:1").connect();
        } catch (RedisException e) {
            System.out.println("connect failed: " + e.getMessage());
        }
        // The plug-in completes steps and reports errors on Lettuce's and the pool's threads.
        for (int i = 0; i < 100 && (ctx.sql_count < 4 || ctx.methodErrors.isEmpty()); i++) {
            // The loop waits 20 ms at most 100 times, about 2 s, and stops early once four counted
            // commands (SET, GET, INCR, reactive GET) and at least one method error are seen.
            Thread.sleep(20);
        }
        // Shut down only after the wait, so the client's threads are not stopped while they may
        // still complete steps.
        client.shutdown();

        for (SqlStepX step : ctx.profile.steps) {
            // hash and dbc are keys into the text tables; a null p2 prints as "-", otherwise its
            // bytes are read as UTF-8.
            System.out.println(DataTextAgent.SQL.get(step.hash) + " @ " + DataTextAgent.DBC.get(step.dbc) + ": "
                    + step.elapsed + " ms, params " + (step.p2 == null ? "-" : new String(step.p2, StandardCharsets.UTF_8))
                    + ", error " + step.error);
        }
        System.out.println("sql_count " + ctx.sql_count + ", SQL errors " + ctx.sqlErrors + ", method errors " + ctx.methodErrors);
    }
}
