/*
 * Carries a trace context across Reactor's asynchronous subscription so that Redis commands run
 * with the caller's trace attached. The publisher captures a context when it is built, or finds
 * one under the "WTP-TXID" key of the subscriber's Reactor Context, and attaches it around the
 * original subscribe. RedisSubscription repeats the lookup in its own subscribe and keeps the
 * result in sCtx. It later attaches sCtx around dispatchCommand, which may run on a different
 * thread. Both places that attach a context restore the previous one, or detach the thread, in a
 * finally block.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.RedisCommand;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.reactivestreams.Subscriber;

import reactor.core.CoreSubscriber;
import reactor.util.context.Context;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

/**
 * 상위 클래스 RedisPublisher에 weaving
 *
 */
@Weaving
class RedisPublisher<K, V, T> {

    /**
     * Captured on the constructing thread. It stays null when no context was active, and that is
     * what triggers the subscriber lookup in subscribe.
     */
    private TraceContext wCtx = TraceContextManager.getLocalContext();

    public RedisPublisher(RedisCommand<K, V, T> staticCommand, StatefulConnection<K, V> connection, boolean dissolve, Executor publishOn) {

    }

    public RedisPublisher(Supplier<RedisCommand<K, V, T>> commandSupplier, StatefulConnection<K, V> connection, boolean dissolve, Executor publishOn) {

    }


    /**
     *     subscribe() 메서드로 전달받은 subscriber를 확인 해서 TraceContext 를 채취한다.
     */
    public void subscribe(Subscriber<? super T> subscriber) {
        final TraceContext pCtx = TraceContextManager.peekLocalContext();
        boolean sw = false;

        if (wCtx == null && subscriber instanceof CoreSubscriber) {
            try {
                CoreSubscriber c = (CoreSubscriber) subscriber;

                Context ctx = c.currentContext();
				// The key may hold a numeric transaction id, which is resolved through getContext,
				// or the TraceContext object itself; any other value leaves wCtx null. A context
				// that is found is kept in wCtx, so later subscribes skip this lookup.
				Object value = ctx.getOrDefault("WTP-TXID", null);

				if (value instanceof Number) {
					wCtx = TraceContextManager.getContext(((Number) value).longValue());
				} else if (value instanceof TraceContext) {
					wCtx = (TraceContext) value;
				}

            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
        }

        // Attaching only when the context differs from the current one lets sw record whether the
        // finally block has anything to restore.
        if (wCtx != null && wCtx != pCtx) {
            TraceContextManager.attach(wCtx);
            sw = true;
        }

        try {
        	valvadex.agent.api.weaving.OriginMethod.call();
        } finally {
		    if( sw ) {
			    if (pCtx != null)
				    TraceContextManager.attach(pCtx);
			    else
				    TraceContextManager.detach();
            }
        }
    }

    @Weaving
    static class RedisSubscription<T> {

        private Executor executor;
        private TraceContext sCtx;


        /**
         *     본래의 subscribe() 메서드를 수행하기 전에 등록되어 있는 TraceContext 가 없을 경우,
         *     subscriber를 확인해서 TraceContext 가 존재하는지 확인 후 subscribe를 등록한다.
         */
        void subscribe(Subscriber<? super T> subscriber) {

            try {
                // Unlike the outer subscribe, this one prefers the thread's current context on
                // every call, and sCtx is overwritten each time.
                sCtx = TraceContextManager.getLocalContext();

                if (sCtx == null && subscriber instanceof CoreSubscriber) {
                    // CoreSubscriber 인 경우, context 를 체크하여 wtpid 를 탐색
                    CoreSubscriber c = (CoreSubscriber) subscriber;
                    Context ctx = c.currentContext();

                    Object value = ctx.getOrDefault("WTP-TXID", null);
                    if (value instanceof Number) {
                        sCtx = TraceContextManager.getContext(((Number) value).longValue());
                    } else if (value instanceof TraceContext) {
                        sCtx = (TraceContext) value;
                    }
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }

			valvadex.agent.api.weaving.OriginMethod.call();
        }

        /**
         *     sCtx가 있으면 현재 스레드 정보로 갱신하고 현재 스레드에 attach 한 뒤 원래 메서드를 수행하며,
         *     수행 후에는 이전 TraceContext 를 복원한다.
         */
        void dispatchCommand() {
	        final TraceContext pCtx = TraceContextManager.peekLocalContext();
	        boolean sw = false;

            try {
                if (sCtx != null) {
                    Thread t = Thread.currentThread();
                    // The context is re-pointed at the dispatching thread, which changes state
                    // shared with every other holder of sCtx.
                    if (sCtx.threadId != t.getId()) {
                        sCtx.thread = t;
                        sCtx.threadId = t.getId();
                    }

                    if (sCtx != pCtx) {

                        TraceContextManager.attach(sCtx);
                        sw = true;
                    }
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }

			try {
				valvadex.agent.api.weaving.OriginMethod.call();
			} finally {
				if (sw) {
					if (pCtx != null) {
						TraceContextManager.attach(pCtx);
					} else {
						TraceContextManager.detach();
					}
				}
			}

        }
    }

}
