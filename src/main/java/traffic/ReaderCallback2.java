package traffic;

/** Byte totals of one xray traffic snapshot. */
public final class ReaderCallback2 {
    public final long downlink;
    public final long uplink;

    public ReaderCallback2(long downlink, long uplink) {
        this.downlink = downlink;
        this.uplink = uplink;
    }
}
