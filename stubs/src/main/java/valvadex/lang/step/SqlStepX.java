// Stand-in for the monitoring agent: one SQL step of a trace.
package valvadex.lang.step;

public class SqlStepX {
    public int hash;
    public byte xtype;
    public byte[] p2;
    public byte pcrc;
    public int start_time;
    public int index;
    public boolean drop;
    public int dbc;
    public int elapsed;
    public int error;
}
