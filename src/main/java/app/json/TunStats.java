/*
 * Immutable snapshot of fourteen counters from a TUN packet tunnel. It holds byte totals, active
 * and opened TCP and UDP flows with their open errors, packet counts, and read-loop exits,
 * write-loop exits and transient I/O errors. equals, hashCode and toString each cover every field,
 * so two snapshots with identical counters compare equal and hash alike. A field added later must
 * be added to all three to keep that contract.
 */
package app.json;


public final class TunStats {
    public final long activeTcpFlows;
    public final long activeUdpFlows;
    public final long downloadBytes;
    public final long droppedPackets;
    public final long inboundPackets;
    public final long outboundPackets;
    public final long tcpOpenErrors;
    public final long tcpOpens;
    public final long tunReadLoopExits;
    public final long tunTransientIoErrors;
    public final long tunWriteLoopExits;
    public final long udpOpenErrors;
    public final long udpOpens;
    public final long uploadBytes;

    /**
     * The parameter order differs from the field declaration order. Callers pass upload and
     * download bytes first, then flow counts, open counts and errors, packet counts, and finally
     * the loop and I/O error counters.
     */
    public TunStats(long uploadBytes, long downloadBytes, long activeTcpFlows, long activeUdpFlows, long tcpOpens, long tcpOpenErrors, long udpOpens, long udpOpenErrors, long droppedPackets, long inboundPackets, long outboundPackets, long tunReadLoopExits, long tunWriteLoopExits, long tunTransientIoErrors) {
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
        this.activeTcpFlows = activeTcpFlows;
        this.activeUdpFlows = activeUdpFlows;
        this.tcpOpens = tcpOpens;
        this.tcpOpenErrors = tcpOpenErrors;
        this.udpOpens = udpOpens;
        this.udpOpenErrors = udpOpenErrors;
        this.droppedPackets = droppedPackets;
        this.inboundPackets = inboundPackets;
        this.outboundPackets = outboundPackets;
        this.tunReadLoopExits = tunReadLoopExits;
        this.tunWriteLoopExits = tunWriteLoopExits;
        this.tunTransientIoErrors = tunTransientIoErrors;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null, so equals returns false rather than throwing.
        if (!(obj instanceof TunStats)) {
            return false;
        }
        TunStats tunStats = (TunStats) obj;
        // Compares all fourteen longs by value; a single differing counter makes the snapshots
        // unequal.
        return this.uploadBytes == tunStats.uploadBytes && this.downloadBytes == tunStats.downloadBytes && this.activeTcpFlows == tunStats.activeTcpFlows && this.activeUdpFlows == tunStats.activeUdpFlows && this.tcpOpens == tunStats.tcpOpens && this.tcpOpenErrors == tunStats.tcpOpenErrors && this.udpOpens == tunStats.udpOpens && this.udpOpenErrors == tunStats.udpOpenErrors && this.droppedPackets == tunStats.droppedPackets && this.inboundPackets == tunStats.inboundPackets && this.outboundPackets == tunStats.outboundPackets && this.tunReadLoopExits == tunStats.tunReadLoopExits && this.tunWriteLoopExits == tunStats.tunWriteLoopExits && this.tunTransientIoErrors == tunStats.tunTransientIoErrors;
    }

    @Override
    public final int hashCode() {
        // Seeds with Long.hashCode(uploadBytes) * 31, then nests Utils.combineLongHash with
        // multiplier 31 across the next twelve fields, in constructor order, from downloadBytes
        // through tunWriteLoopExits.
        int hash = Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Utils.combineLongHash(Long.hashCode(this.uploadBytes) * 31, 31, this.downloadBytes), 31, this.activeTcpFlows), 31, this.activeUdpFlows), 31, this.tcpOpens), 31, this.tcpOpenErrors), 31, this.udpOpens), 31, this.udpOpenErrors), 31, this.droppedPackets), 31, this.inboundPackets), 31, this.outboundPackets), 31, this.tunReadLoopExits), 31, this.tunWriteLoopExits);
        // The fourteenth field is added without a multiplier, closing the chain.
        return Long.hashCode(this.tunTransientIoErrors) + hash;
    }

    @Override
    public final String toString() {
        // Fields are listed in constructor order, not declaration order.
        return "TunStats(uploadBytes=" + this.uploadBytes + ", downloadBytes=" + this.downloadBytes + ", activeTcpFlows=" + this.activeTcpFlows + ", activeUdpFlows=" + this.activeUdpFlows + ", tcpOpens=" + this.tcpOpens + ", tcpOpenErrors=" + this.tcpOpenErrors + ", udpOpens=" + this.udpOpens + ", udpOpenErrors=" + this.udpOpenErrors + ", droppedPackets=" + this.droppedPackets + ", inboundPackets=" + this.inboundPackets + ", outboundPackets=" + this.outboundPackets + ", tunReadLoopExits=" + this.tunReadLoopExits + ", tunWriteLoopExits=" + this.tunWriteLoopExits + ", tunTransientIoErrors=" + this.tunTransientIoErrors + ")";
    }

    /** The hash step of the callers' shared hash helper (B.Utils, not in this tree). */
    private static final class Utils {
        static int combineLongHash(int a, int mult, long p) {
            return (Long.hashCode(p) + a) * mult;
        }
    }
}
