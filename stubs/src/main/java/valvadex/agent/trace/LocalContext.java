// Stand-in for the monitoring agent: a context kept on a connection.
package valvadex.agent.trace;

public class LocalContext {
}
