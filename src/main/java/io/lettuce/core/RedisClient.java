/*
 * Wraps the standalone connect so that, when the connection future completes, the Redis URI used
 * to connect is stored on the resulting StatefulRedisConnectionImpl and any connection error is
 * reported to the trace context that was current when connecting began. The original future is
 * returned unchanged.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;

import java.time.Duration;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

/**
 * 부모 클래스인 RedisClient에 weaving을 한다.
 * 클러스터가 아닌경우 RedisURI 정보를 채취한다.
 *
 */
@Weaving
public class RedisClient {

    private <K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectStandaloneAsync(RedisCodec<K, V> codec, RedisURI redisURI, Duration timeout) {
        ConnectionFuture<StatefulRedisConnection<K, V>> future = (ConnectionFuture<StatefulRedisConnection<K, V>>) valvadex.agent.api.weaving.OriginMethod.call();

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();

            // The URI is recorded even when no trace is active, so commands traced later on this
            // connection can still name their server.
            if (future != null && redisURI != null) {
                future.whenComplete((connection, error) -> {
                    try {
                        if (connection instanceof StatefulRedisConnectionImpl) {
                            StatefulRedisConnectionImpl conn = (StatefulRedisConnectionImpl) connection;
                            conn.weaveRedisURI = redisURI;
                        }

                        if (error != null && ctx != null)
                            ctx.handleMethodErrorStack(error);
	    			} catch (Throwable t1) {
                        WeaveConf.logLettuceException(t1);
					}
                });
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }

        return future;
    }
}
