/*
 * Instruments command dispatch on a Redis connection so that each command is recorded as an
 * SQL-style step in the current trace. dispatch builds the step through createAndAddSqlStep. It
 * then registers a WeaveRedisCommandConsumer on the command's completion, passing the step and a
 * start time, and the consumer fills in duration, server and error. Steps are produced only once
 * the connection knows its server through weaveRedisURI or weaveClusterNode. Until then, a CLUSTER
 * command sent here arms attachNodeDetection, which fills weaveRedisURI from the CLUSTER NODES
 * reply. The original dispatch runs after the instrumentation, whatever that instrumentation does.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce7_0.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 *     명령이 전송(dispatch) 될 때, 열린 로컬 Trace가 존재하고 연결 정보(weaveRedisURI, weaveClusterNode)가 있으면
 *     sql step을 추가하고, 명령 완료 시 WeaveRedisCommandConsumer 가 결과를 기록합니다.
 *     연결 정보가 없는 경우 CLUSTER NODES 응답에서 현재 노드(myself)의 주소를 찾아 weaveRedisURI 에 넣습니다.
 *
 */
@Weaving
public class StatefulRedisConnectionImpl<K, V> {
    /**
     * Read by dispatch as a gate and by WeaveRedisCommandConsumer to build the server label. Once
     * it is set, node detection is no longer armed.
     */
    public RedisURI weaveRedisURI;
    public RedisClusterNode weaveClusterNode;
    public LocalContext weaveDbcContext;
    public LocalContext weaveMethodContext;
    public String weaveRedisUrl;

    public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();

            if (command != null && ctx != null && !ctx.closed) {
                if (this.weaveRedisURI != null || this.weaveClusterNode != null) {
                    // Start time in milliseconds, taken before the original dispatch so the
                    // recorded duration covers both sending and waiting for the reply.
                    long stime = System.nanoTime() / 1000000;
                    SqlStepX sqlStep = null;

                    // Only the first matching type is used. A command of none of these types is
                    // sent without a step.
                    if (command instanceof AsyncCommand) {
                        sqlStep = createAndAddSqlStep(command, ctx);
                        AsyncCommand<K, V, T> asyncCmd = (AsyncCommand<K, V, T>) command;
                        asyncCmd.onComplete(new WeaveRedisCommandConsumer<>(command, ctx, stime, sqlStep, this));
                    } else if (command instanceof CompleteableCommand) {
                        sqlStep = createAndAddSqlStep(command, ctx);
                        CompleteableCommand<T> completeCmd = (CompleteableCommand<T>) command;
                        completeCmd.onComplete(new WeaveRedisCommandConsumer<>(command, ctx, stime, sqlStep, this));
                    } else if (command instanceof CommandWrapper) {
                        sqlStep = createAndAddSqlStep(command, ctx);
                        CommandWrapper<K, V, T> commandWrapper = (CommandWrapper<K, V, T>) command;
                        commandWrapper.onComplete(new WeaveRedisCommandConsumer<>(command, ctx, stime, sqlStep, this));
                    }
                }
            }

            if (command.getType() != null && "CLUSTER".equals(command.getType().toString())) {
                if (this.weaveRedisURI == null && this.weaveClusterNode == null) {
                    attachNodeDetection(command);
                }
            }

        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }

        return (RedisCommand<K, V, T>) valvadex.agent.api.weaving.OriginMethod.call();
    }


    private <T> SqlStepX createAndAddSqlStep(RedisCommand<?, ?, T> command, TraceContext ctx) {
        // The command type name, such as GET, becomes the statement text. Its hash is registered
        // together with the text, so the step stores only the hash.
        String sql = command.getType() != null ? command.getType().toString() : "UNKNOWN";
        String param = null;

        if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled && command.getArgs() != null) {
            try {
                param = command.getArgs().extractAllParams();
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
        }

        SqlStepX sqlStep = new SqlStepX();
        sqlStep.hash = HashUtil.hash(sql);
        DataTextAgent.SQL.add(sqlStep.hash, sql);
        sqlStep.xtype = 48;

        // param stays null unless both switches allowed extraction, so this branch runs only when
        // parameters were actually gathered and are non-empty.
        if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
            BYTE crc = new BYTE();
            sqlStep.p2 = TraceSQL.toParamBytes(param, crc);
            sqlStep.pcrc = crc.value;
        }
        sqlStep.start_time = ctx.getElapsedTime();

        WeaveConf.addStep(ctx, sqlStep);

        return sqlStep;
    }

    private <T> void attachNodeDetection(RedisCommand<K, V, T> command) {
        if (command instanceof AsyncCommand) {
            AsyncCommand<K, V, T> asyncCmd = (AsyncCommand<K, V, T>) command;

            asyncCmd.onComplete((result, error) -> {
                // Failed or argument-less replies are ignored, and the callback acts only when the
                // arguments are exactly NODES.
                if (result == null || command.getArgs() == null) return;

                try {
                    String params = command.getArgs().extractAllParams();

                    if ("NODES".equals(params)) {
                        String response = result.toString();
                        if (response.contains("myself")) {
                            String[] lines = response.split("\n");
                            for (String line : lines) {
                                if (line.contains("myself")) {
                                    String[] parts = line.split(" ");
                                    if (parts.length > 1) {
                                        String addr = parts[1];
                                        String[] hostPort = addr.split("@")[0].split(":");
                                        if (hostPort.length == 2) {
                                            String host = hostPort[0];
                                            String port = hostPort[1];

                                            weaveRedisURI = RedisURI.create("redis://" + host + ":" + port);
                                        }
                                    }
                                    // Scanning stops at the first myself line, whether or not an
                                    // address was parsed from it.
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            });
        }
    }
}
