/*
 * Enumerates config sources, with UNKNOWN as its last value.
 */
package actions;

public enum ConfigSource { SUBSCRIPTION, SERVER, JSON, PROTECTED, LIST, UNKNOWN }
