/*
 * Holds one route (address, prefix length, metric, gateway) with hand-written stream serialization
 * headed by a fixed version long. It also has helpers that convert between dotted netmasks and
 * prefix lengths, mask the address down to its network, and order routes. writeFields and the
 * stream constructor must keep the same field order.
 */
package it.valrevan.sstpvpnclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Route implements Serializable, Comparable {
    // Written first by writeFields and checked first on read; a mismatch makes the constructor
    // throw IOException.
    private static final long STREAM_VERSION_ID = 5007859070617697654L;
    public String address;
    public int prefixLength;
    public int metric;
    public String gateway;

    public Route() {
        this.address = "";
        this.prefixLength = 0;
        this.metric = 1;
        this.gateway = "";
    }

    protected Route(final ObjectInputStream input) throws IOException {
        if (input.readLong() != STREAM_VERSION_ID)
            throw new IOException("Connection class serialVersionUID doesn't match");
        this.address = input.readUTF();
        this.prefixLength = input.readInt();
        this.metric = input.readInt();
        this.gateway = input.readUTF();
    }

    public static int prefixLengthOf(String netMask)
        throws UnknownHostException {
        int bits = ByteBuffer
            .wrap(Inet4Address.getByName(netMask).getAddress()).getInt();
        bits -= (bits >>> 1) & 0x55555555;
        bits = (bits & 0x33333333) + ((bits >>> 2) & 0x33333333);
        bits = (bits + (bits >>> 4)) & 0x0F0F0F0F;
        bits += (bits >>> 8);
        bits += (bits >>> 16);
        // Six bits hold counts up to 63, which covers the maximum of 32.
        return bits & 0x3F;
    }

    public static String netmaskFromPrefix(int prefixLength) {
        // The shift is done on a long so that prefix 0 (a shift by 32) leaves the low 32 bits
        // zero, giving 0.0.0.0. For 24 the shift is 8, giving 255.255.255.0.
        long mask = 0xFFFFFFFFL << (32 - prefixLength);
        return String.format(Locale.getDefault(), "%d.%d.%d.%d",
            (mask >> 24) & 0xFF, (mask >> 16) & 0xFF, (mask >> 8) & 0xFF,
            (mask >> 0) & 0xFF);
    }

    public int compareRoutes(Route route) {
        int cmp = Integer.valueOf(route.prefixLength)
            .compareTo(this.prefixLength);
        if (cmp == 0) {
            cmp = this.address.compareTo(route.address);
            if (cmp == 0) {
                cmp = this.address.compareTo(route.address);
                if (cmp == 0) {
                    cmp = Integer.valueOf(this.metric)
                        .compareTo(route.metric);
                }
            }
        }
        return cmp;
    }

    public void maskAddress() {
        try {
            byte[] addr = InetAddress.getByName(this.address).getAddress();

            int i = this.prefixLength / 8;
            int r = 8 - this.prefixLength % 8;

            if (i < addr.length) {
                addr[i] = (byte)((0xFF << r) & addr[i]);
            }
            for (i = i + 1; i < addr.length; ++i) {
                addr[i] = 0;
            }
            this.address = InetAddress.getByAddress(addr).getHostAddress();
        } catch (Exception ignored) { }
    }

    @SuppressWarnings("SameParameterValue")
    protected void writeFields(final ObjectOutputStream output)
        throws IOException {
        // Field order must match the stream constructor.
        output.writeLong(STREAM_VERSION_ID);
        output.writeUTF(this.address);
        output.writeInt(this.prefixLength);
        output.writeInt(this.metric);
        output.writeUTF(this.gateway);
    }

    @Override
    public int compareTo(Object another) {
        Route route = (Route) another;
        return compareRoutes(route);
    }
}
