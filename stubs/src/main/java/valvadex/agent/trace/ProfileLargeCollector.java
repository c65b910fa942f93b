// Stand-in for the monitoring agent: a profile that takes steps once they have completed.
package valvadex.agent.trace;

public class ProfileLargeCollector extends ProfileCollector {
}
