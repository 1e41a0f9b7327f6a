/*
 * Lists the three protocol types: TCP, core HTTP and unsupported UDP.
 */
package ping2;

public enum Protocol {
    TCP,
    CORE_HTTP,
    UNSUPPORTED_UDP;
}
