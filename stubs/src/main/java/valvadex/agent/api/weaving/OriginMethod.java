// Stand-in for the monitoring agent: the weaver replaces each call with the original method's body.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() reached outside a woven method");
    }
}
