// Stand-in for the monitoring agent: marks a class that the agent merges into the class of that name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
