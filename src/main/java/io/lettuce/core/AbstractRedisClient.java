package io.lettuce.core;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

/**
 * 부모 클래스인 AbstractRedisClient에 weaving을 한다.
 *
 */
@Weaving
public class AbstractRedisClient {

    /**
     * Runs the original method first. If a local trace is open, a connection future that fails is
     * reported as a method error on that trace. The caller gets the original future back
     * unchanged.
     */
    protected <K, V, T extends RedisChannelHandler<K, V>> ConnectionFuture<T> initializeChannelAsync(ConnectionBuilder connectionBuilder) {
        ConnectionFuture<T> future = (ConnectionFuture<T>) valvadex.agent.api.weaving.OriginMethod.call();

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();

            if (future != null && ctx != null) {
            	// The callback captures the trace because it can run on another thread, where
            	// no local trace is set.
		    	future.handleAsync((result, e) -> {
		    		try {

		    			if (e != null)
		    				ctx.handleMethodErrorStack(e);


	    			} catch (Throwable t1) {
                        WeaveConf.logLettuceException(t1);
					}
		    		return result;
		        });
            }
        } catch (Throwable t) {
            WeaveConf.logLettuceException(t);
        }

        return future;
    }
}
