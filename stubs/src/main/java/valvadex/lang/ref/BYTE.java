// Stand-in for the monitoring agent: a byte out-parameter.
package valvadex.lang.ref;

public class BYTE {
    public byte value;
}
