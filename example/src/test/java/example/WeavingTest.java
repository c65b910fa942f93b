/*
 * Starts two local redis-server processes, one standalone and one with cluster mode on, each on a
 * port the OS picked, with both working directories in a temp folder. One shared standalone
 * connection serves most tests. Each test attaches a fresh TraceContext, runs commands and then
 * polls with await, because the counts and steps on the trace can change after the command
 * returns. After each test, reset detaches the trace and restores the default settings, so no test
 * depends on another's order.
 */
package example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.context.Context;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ProfileCollector;
import valvadex.agent.trace.ProfileLargeCollector;
import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.SqlStepX;

/** Runs under the agent stand-in with the plug-in woven in (see the surefire argLine), against real redis-server. */
class WeavingTest {
    /**
     * Every property a test may set; settings() clears all of them first, so values from one test
     * never carry into the next.
     */
    private static final List<String> SETTINGS = asList("trace_sql_param_enabled", "trace_redis_lettuce_args_enabled",
            "trace_redis_lettuce_args_count", "trace_redis_lettuce_args_max_count", "profile_step_max_count");

    /**
     * Holds the Redis working files and one <port>.log per server.
     */
    private static Path dir;
    private static Process standalone, clusterNode;
    private static int port, clusterPort;
    private static RedisClient client;
    /**
     * Opened once in start and closed through client.shutdown in stop.
     */
    private static StatefulRedisConnection<String, String> connection;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("redis");
        port = freePort();
        standalone = redis(port);
        clusterPort = freePort();
        clusterNode = redis(clusterPort, "--cluster-enabled", "yes", "--cluster-announce-ip", "127.0.0.1",
                "--cluster-config-file", "nodes-" + clusterPort + ".conf");
        client = RedisClient.create("redis://127.0.0.1:" + port);
        // The URI has no database index, so the expected DBC text for this connection ends in /0.
        connection = client.connect();
    }

    @AfterAll
    static void stop() {
        client.shutdown();
        standalone.destroy();
        clusterNode.destroy();
    }

    @AfterEach
    void reset() {
        // Detaches the trace the test left attached; settings() with no pairs clears every listed
        // property and re-runs the observers, which restores the defaults.
        TraceContextManager.detach();
        settings();
    }

    @Test
    void commandsInATraceBecomeSteps() throws Exception {
        // MeterSQL is one shared counter across all tests, so only the change from this value is
        // checked.
        long meterCount = MeterSQL.getInstance().count.get();
        // Issued before any trace is attached; the exact +2 below and the texts SET, GET show it
        // must not be counted.
        connection.sync().set("untraced", "x");
        TraceContext ctx = trace(new ProfileNormalCollector());
        connection.sync().set("k", "v");
        connection.sync().get("k");

        // Polled, not read at once, because the count may be updated on another thread after get
        // returns.
        await(() -> ctx.sql_count == 2);
        assertEquals(asList("SET", "GET"), texts(ctx));
        assertEquals(meterCount + 2, MeterSQL.getInstance().count.get());
        for (SqlStepX step : ctx.profile.steps) {
            // Each step must carry xtype 48.
            assertEquals(48, step.xtype);
            // The DBC text is the URI with the database index appended, here 0.
            assertEquals("redis://127.0.0.1:" + port + "/0", DataTextAgent.DBC.get(step.dbc));
            assertEquals(0, step.error);
            // StatSql keys its rows by dbc:hash, and index 0 is the call count.
            assertTrue(StatSql.getInstance().stats.get(step.dbc + ":" + step.hash)[0] >= 1);
        }
    }

    @Test
    void aFailingCommandRecordsAnError() throws Exception {
        connection.sync().set("text", "abc");
        TraceContext ctx = trace(new ProfileNormalCollector());
        // INCR on "abc" fails on the server and surfaces as RedisCommandExecutionException.
        assertThrows(RedisCommandExecutionException.class, () -> connection.sync().incr("text"));

        await(() -> ctx.sql_count == 1);
        // A failed command still yields exactly one step, whose error field must be non-zero, and
        // one SQL error on the trace.
        assertNotEquals(0, ctx.profile.steps.get(0).error);
        assertEquals(1, ctx.sqlErrors.size());
    }

    @Test
    void argumentsAreRecordedOnlyWithBothSettingsOn() throws Exception {
        // Makes 100 NUL characters and replaces each with 'x', giving a 100-character value.
        String value = new String(new char[100]).replace('\0', 'x');
        // Insertion order fixes MSET's argument order as a,1,b,2,c,3.
        Map<String, String> pairs = new LinkedHashMap<>();
        pairs.put("a", "1");
        pairs.put("b", "2");
        pairs.put("c", "3");

        settings("trace_sql_param_enabled", "true", "trace_redis_lettuce_args_enabled", "true");
        // With both settings on: SET k v gives "k,v"; the 100-character value comes back as its
        // first 78 characters; and MSET's 6 arguments are cut to 5 by the default limit.
        assertEquals(asList("k,v", "k," + value.substring(0, 78), "a,1,b,2,c"), params(redis -> {
            redis.set("k", "v");
            redis.set("k", value);
            redis.mset(pairs);
        }));
        // With either setting alone, the step carries no parameters (p2 is null).
        settings("trace_sql_param_enabled", "true");
        assertEquals(singletonList(null), params(redis -> redis.set("k", "v")));
        settings("trace_redis_lettuce_args_enabled", "true");
        assertEquals(singletonList(null), params(redis -> redis.set("k", "v")));
    }

    @Test
    void aRefusedConnectIsAMethodError() throws Exception {
        // freePort released its port and nothing listens there, so the connect is refused; the
        // shared client resources avoid starting another set of threads.
        RedisClient refused = RedisClient.create(client.getResources(), "redis://127.0.0.1:" + freePort());
        TraceContext ctx = trace(new ProfileNormalCollector());

        assertThrows(RedisConnectionException.class, refused::connect);
        // The refusal must land in methodErrors, not as a SQL step.
        await(() -> !ctx.methodErrors.isEmpty());
    }

    @Test
    void aClusterNodeConnectionIsRecordedOnceClusterNodesNamesIt() throws Exception {
        RedisURI nodeUri = RedisURI.create("redis://127.0.0.1:" + clusterPort);
        try (StatefulRedisConnection<String, String> setup = client.connect(nodeUri)) {
            // Redis Cluster has 16384 hash slots; giving them all to this one node lets the
            // cluster reach state ok.
            setup.sync().clusterAddSlots(IntStream.range(0, 16384).toArray());
            await(() -> setup.sync().clusterInfo().contains("cluster_state:ok"));
        }
        RedisClusterClient cluster = RedisClusterClient.create(client.getResources(), nodeUri);
        try (StatefulRedisClusterConnection<String, String> clusterConnection = cluster.connect()) {
            // Partition 0 is the only node, so this is a plain connection to the node at
            // clusterPort.
            RedisCommands<String, String> node = clusterConnection
                    .getConnection(clusterConnection.getPartitions().getPartition(0).getNodeId()).sync();
            TraceContext ctx = trace(new ProfileNormalCollector());
            // Sent before CLUSTER NODES has named the node, and must leave no step on the trace.
            node.get("k");
            assertTrue(ctx.profile.steps.isEmpty());

            node.clusterNodes();
            // Once CLUSTER NODES has been sent, GET is retried on each poll until one produces a
            // step.
            await(() -> {
                node.get("k");
                return !ctx.profile.steps.isEmpty();
            });
            // After that, exactly one GET must be counted, tagged with the node's own URI at
            // database 0.
            await(() -> ctx.sql_count == 1);
            assertEquals(singletonList("GET"), texts(ctx));
            assertEquals("redis://127.0.0.1:" + clusterPort + "/0", DataTextAgent.DBC.get(ctx.profile.steps.get(0).dbc));
        } finally {
            // In finally so the cluster client is shut down even when an assertion fails.
            cluster.shutdown();
        }
    }

    @Test
    void aReactiveCommandFindsItsTraceInTheReactorContext() throws Exception {
        // A second thread that keeps its own attached trace, "other", for the whole test.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        TraceContext other = new TraceContext(new ProfileNormalCollector());
        thread.submit(() -> TraceContextManager.attach(other)).get();

        // First pass puts the trace's txid under "WTP-TXID" in the Reactor context; second pass
        // puts the TraceContext itself.
        for (boolean byTxid : new boolean[] {true, false}) {
            TraceContext ctx = trace(new ProfileNormalCollector());
            // Detached from the test thread, so the Reactor context is the only route from the
            // command to ctx.
            TraceContextManager.detach();
            connection.reactive().get("k").subscribeOn(Schedulers.fromExecutor(thread))
                    .contextWrite(Context.of("WTP-TXID", byTxid ? (Object) ctx.txid : ctx)).block();
            await(() -> ctx.sql_count == 1);

            assertEquals(singletonList("GET"), texts(ctx));
            // Running the command on the executor thread must not replace that thread's own trace.
            assertSame(other, thread.submit(TraceContextManager::peekLocalContext).get());
        }
        TraceContext built = trace(new ProfileNormalCollector());
        // The Mono is built while "built" is attached, then subscribed with that trace detached
        // and no Reactor context; the step must still go to "built" and none to "other".
        Mono<String> get = connection.reactive().get("k");
        TraceContextManager.detach();
        get.subscribeOn(Schedulers.fromExecutor(thread)).block();
        await(() -> built.sql_count == 1);
        assertTrue(other.profile.steps.isEmpty());
        thread.shutdown();
    }

    @Test
    void stepsFollowTheProfileMode() throws Exception {
        // ProfileLargeCollector must still receive the completed step: one SET gives one step.
        TraceContext large = trace(new ProfileLargeCollector());
        connection.sync().set("k", "v");
        await(() -> large.sql_count == 1);
        assertEquals(1, large.profile.steps.size());

        settings("profile_step_max_count", "1");
        TraceContext full = trace(new ProfileNormalCollector());
        connection.sync().set("k", "v");
        connection.sync().get("k");
        await(() -> full.sql_count == 2);
        assertEquals(singletonList("SET"), texts(full));
    }

    @Test
    void announcedSettingsTakeEffect() throws Exception {
        Map<String, String> pairs = new LinkedHashMap<>();
        pairs.put("a", "1");
        pairs.put("b", "2");
        // One MSET of 4 arguments reused under three settings: the defaults give all 4; a count of
        // 1 gives "a"; a count of 3 capped by a max count of 2 gives "a,1".
        Consumer<RedisCommands<String, String>> mset = redis -> redis.mset(pairs);

        settings("trace_sql_param_enabled", "true", "trace_redis_lettuce_args_enabled", "true");
        assertEquals(singletonList("a,1,b,2"), params(mset));
        settings("trace_sql_param_enabled", "true", "trace_redis_lettuce_args_enabled", "true",
                "trace_redis_lettuce_args_count", "1");
        assertEquals(singletonList("a"), params(mset));
        settings("trace_sql_param_enabled", "true", "trace_redis_lettuce_args_enabled", "true",
                "trace_redis_lettuce_args_count", "3", "trace_redis_lettuce_args_max_count", "2");
        assertEquals(singletonList("a,1"), params(mset));
    }

    /**
     * Takes name, value pairs; an odd number of arguments throws at namesAndValues[i + 1].
     * ConfObserver.run makes the registered loaders, such as ConfTrace.load, re-read the
     * properties.
     */
    private static void settings(String... namesAndValues) {
        SETTINGS.forEach(System::clearProperty);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            System.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        ConfObserver.run();
    }

    /**
     * Attaches the new trace on the calling thread and returns it so the test can read its counts.
     */
    private static TraceContext trace(ProfileCollector profile) {
        TraceContext ctx = new TraceContext(profile);
        TraceContextManager.attach(ctx);
        return ctx;
    }

    /**
     * Maps each step's hash to its statement text; a hash missing from the table gives null.
     */
    private static List<String> texts(TraceContext ctx) {
        return ctx.profile.steps.stream().map(step -> DataTextAgent.SQL.get(step.hash)).collect(toList());
    }

    private static List<String> params(Consumer<RedisCommands<String, String>> commands) throws InterruptedException {
        TraceContext ctx = trace(new ProfileNormalCollector());
        commands.accept(connection.sync());
        // Waits until every counted command has its step, so the list matches the commands run.
        await(() -> ctx.sql_count == ctx.profile.steps.size());
        // A null p2 stays null in the list, otherwise it is decoded as UTF-8.
        return ctx.profile.steps.stream().map(step -> step.p2 == null ? null : new String(step.p2, UTF_8)).collect(toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s; a condition already true on the first check returns
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once the deadline passes while the condition is
            // still false.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; the socket is closed on return so
        // redis-server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Process redis(int port, String... options) throws Exception {
        // --save "" and --appendonly no turn off both kinds of persistence, --bind keeps the
        // server on loopback, and --dir puts its files in the temp folder.
        List<String> command = new ArrayList<>(asList("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--dir", dir.toString()));
        command.addAll(asList(options));
        // stderr is merged into stdout, and both go to <port>.log so the test's output stays
        // clear.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir.toFile(), port + ".log")).start();
        // Returns only once the port accepts a TCP connection, within await's 10 s.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return process;
    }
}
