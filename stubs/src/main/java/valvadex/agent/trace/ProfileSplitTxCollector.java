// Stand-in for the monitoring agent: a profile split across transactions, taking completed steps.
package valvadex.agent.trace;

public class ProfileSplitTxCollector extends ProfileCollector {
}
