/*
 * Interface that turns a PingTarget into a prepared ping configuration.
 */
package ping2;

public interface ProbeFactory {
    PingPreparedConfiguration createProbe(PingTarget target);
}
