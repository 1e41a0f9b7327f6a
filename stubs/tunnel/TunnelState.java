/* Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, not served by any Maven repository): only the members the app calls. */
package tunnel;

/** The backend state the app sets: inactive or kill switch. */
public abstract class TunnelState {
}
