/* Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, not served by any Maven repository): only the members the app calls. */
package tunnel;

/** A named tunnel the backend can bring up (state 0) or down (state 1). */
public class AmneziaTunnel {
    public final String name;
    public int state = 1;

    public AmneziaTunnel(String name) {
        this.name = name;
    }
}
