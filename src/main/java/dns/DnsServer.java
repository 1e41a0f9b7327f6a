package dns;

/** An upstream DNS server found in an xray config: address, port, network ("udp"/"tcp"), timeout in seconds. */
public final class DnsServer {
    public final Object address;
    public final int port;
    public final Object network;
    public final int timeoutSeconds;

    public DnsServer(Object address, int port, Object network, int timeoutSeconds) {
        this.address = address;
        this.port = port;
        this.network = network;
        this.timeoutSeconds = timeoutSeconds;
    }
}
