/*
 * Base of the record-style value classes of the AmneziaWG side (TrafficStats2, BackendKey), each
 * of which defines its own equals, hashCode and toString.
 */
package model;

public abstract class KeyedValue {
}
