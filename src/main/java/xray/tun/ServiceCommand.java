package xray.tun;

/**
 * Command sent to the xray services in the COMMAND extra. The services switch on the ordinal:
 * 0 start, 1 stop, 2 measure delay.
 */
public enum ServiceCommand {
    START_SERVICE,
    STOP_SERVICE,
    MEASURE_DELAY
}
