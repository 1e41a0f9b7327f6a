/*
 * Five probe outcome constants, distinguished only by name and ordinal.
 */
package app.rescue;

public enum ProbeOutcome {
    SUCCESS,
    PROVIDER_ANSWER,
    ALL_CHANNELS_FAILED,
    NO_CHANNELS,
    BUSY
}
