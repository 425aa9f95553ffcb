package it.valrevan.sstpvpnclient;

import java.net.Inet6Address;
import java.net.UnknownHostException;

/**
 * One route target with its prefix length. The natural order puts more specific routes first so
 * they can be matched before broader ones.
 */
class RouteEntry implements Comparable {
    final VpnRouteConfig routeConfig;       // Parent route configuration
    String address;                         // Target address, represented as string
    private byte[] addressBytes;            // Target address, represented as byte array
    int prefix;                             // Network prefix length
    private byte[] gatewayBytes;
    private int metric;

    RouteEntry(VpnRouteConfig routeConfig, String address, int prefix, String gateway, int metric) throws UnknownHostException {
        this.routeConfig = routeConfig;
        this.address = address;
        // The byte array has 4 bytes for an IPv4 literal and 16 for IPv6. A host name is resolved
        // here, and a failed lookup aborts construction.
        this.addressBytes = Inet6Address.getByName(address).getAddress();
        this.prefix = prefix;
        // A gateway that cannot be parsed does not fail the constructor; it falls back to the 16-byte
        // value below.
        try {
            this.gatewayBytes = Inet6Address.getByName(gateway).getAddress();
        } catch (Exception e) {
            this.gatewayBytes = new byte[16];  // [::]
        }
        this.metric = metric;
    }

    // Longer prefixes sort first, then higher addresses
    public int compareRoute(RouteEntry rd) {
        int res = 0;

        if (this.prefix > rd.prefix) {
            res = -1;
        } else if (this.prefix < rd.prefix) {
            res = 1;
        } else {
            for (int i = 0; i < this.addressBytes.length; i++) {
                if ((this.addressBytes[i] & 0xff) > (rd.addressBytes[i] & 0xff)) {
                    res = -1;
                    break;
                } else if ((this.addressBytes[i] & 0xff) < (rd.addressBytes[i] & 0xff)) {
                    res = 1;
                    break;
                }
            }
        }
        // Returns 0 only when the prefix and every address byte match. routeConfig, the gateway and
        // metric play no part in the order.
        return res;
    }

    @Override
    public int compareTo(Object o) {
        RouteEntry rd = (RouteEntry) o;
        return this.compareRoute(rd);
    }
}
