/*
 * Completes the trace step that dispatch opened for a Redis command, when the command finishes
 * with either a result or an error. It labels the step with a server string from buildDbString and
 * records the elapsed milliseconds and any error. It feeds the same figures to MeterSQL and
 * StatSql, adds to the trace's command count and time, and then completes the step. Any failure
 * inside is logged and caught, so nothing is thrown back to the caller of accept.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.RedisCommand;

import java.util.function.BiConsumer;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce7_0.WeaveConf;
import valvadex.util.HashUtil;

/**
 *     구현하는 BiConsumer의 accept 메소드에서,
 *     명령이 정상 완료되었거나 예외로 완료된 경우 모두
 *     StatefulRedisConnectionImpl에서 만든 SQL Step에 연결 정보(dbc)와 경과 시간을 채우고,
 *     예외 발생 시 에러 정보를 기록합니다.
 *     그리고 SQL 통계를 갱신한 뒤 현재 TraceContext 에서 해당 sqlStep을 완료 처리합니다.
 *
 */
public class WeaveRedisCommandConsumer<K, V, T> implements BiConsumer<T, Throwable> {
    private final RedisCommand<K, V, ?> command;
    private final TraceContext ctx;
    private final long startTime;
    private final SqlStepX sqlStep;
    /**
     * Typed as Object. buildDbString accepts a StatefulRedisConnectionImpl or a plain String and
     * labels anything else as unknown.
     */
    private final Object connection;

    public WeaveRedisCommandConsumer(RedisCommand<K, V, ?> command, TraceContext ctx, long startTime, SqlStepX sqlStep, Object connection) {
        this.command = command;
        this.ctx = ctx;
        this.startTime = startTime;
        this.sqlStep = sqlStep;
        this.connection = connection;
    }

    @Override
    public void accept(T result, Throwable error) {
        try {
            long endTime = System.nanoTime() / 1000000;
            // Both times are nanoTime divided down to milliseconds; for example, a start of 5000
            // and an end of 5042 give 42.
            int elapsed = (int) (endTime - startTime);

            String dbStr = buildDbString();

            if (this.sqlStep != null && this.ctx != null) {
                int dbc = HashUtil.hash(dbStr);
                DataTextAgent.dbc(dbc, dbStr);

                this.sqlStep.dbc = dbc;
                this.sqlStep.elapsed = elapsed;


                // The value returned by addError becomes the step's error field. A non-zero value
                // is what marks the step as failed in both statistics calls below.
                if (error != null) {
                    ErrorArg arg = new ErrorArg();
                    arg.exception = error;
                    arg.message = error.getMessage();
                    arg.setTraceCtx(ctx);
                    arg.appendSql(sqlStep.hash);
                    this.sqlStep.error = StatError.getInstance().addError(arg);

                    ctx.handleSqlErrorStack(error);
                }

                MeterSQL.getInstance().add(
                    this.sqlStep.dbc,
                    this.sqlStep.elapsed,
                    this.sqlStep.error != 0
                );

                StatSql.getInstance().addSqlTime(
                    ctx.service_hash,
                    ctx.txid,
                    this.sqlStep.dbc,
                    this.sqlStep.hash,
                    this.sqlStep.elapsed,
                    this.sqlStep.error != 0
                );

                // The trace's totals grow by one command and by this step's elapsed time.
                ctx.sql_count++;
                ctx.sql_time += this.sqlStep.elapsed;

                WeaveConf.completeStep(ctx, this.sqlStep);
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }
    }

    private String buildDbString() {
        if (connection == null) return "redis://unknown";

        if (connection instanceof StatefulRedisConnectionImpl) {
            StatefulRedisConnectionImpl conn = (StatefulRedisConnectionImpl) connection;

            if (conn.weaveClusterNode != null && conn.weaveClusterNode.getUri() != null) {
                RedisClusterNode node = conn.weaveClusterNode;
                StringBuilder sb = new StringBuilder();
                sb.append("redis://");
                sb.append(node.getUri().getHost());
                sb.append(":");
                sb.append(node.getUri().getPort());
                sb.append("/");
                sb.append(node.getUri().getDatabase());
                if (node.getFlags() != null && !node.getFlags().isEmpty()) {
                    sb.append(" (");
                    boolean first = true;
                    for (Object flag : node.getFlags()) {
                        if (!first) sb.append(",");
                        sb.append(flag.toString());
                        first = false;
                    }
                    sb.append(")");
                }
                return sb.toString();
            } else if (conn.weaveRedisURI != null) {
                RedisURI uri = conn.weaveRedisURI;
                return "redis://" + uri.getHost() + ":" + uri.getPort() + "/" + uri.getDatabase();
            }
        }
        // Also reached when a StatefulRedisConnectionImpl has neither a node nor a URI set, which
        // falls through to the unknown label.
        if (connection instanceof String) return (String) connection;

        return "redis://unknown";
    }
}
