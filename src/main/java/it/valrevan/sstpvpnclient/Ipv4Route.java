/*
 * IPv4 route held as an integer network and netmask plus a printable address, built either from an
 * int or from strings. contains and compareRoute give the containment test and sort order that
 * VpnRouteConfig relies on in its TreeSets.
 */
package it.valrevan.sstpvpnclient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

class Ipv4Route implements Comparable {
	final VpnRouteConfig owner;
	int prefixLength;
	int network;
	int netmask;
	int gateway;
	int metric;
	String address;

	Ipv4Route(final VpnRouteConfig owner, final int address, final int prefixLength, final int gateway, final int metric) {
		this.owner = owner;
		this.prefixLength = prefixLength;
		// A long shift keeps prefix 0 correct: -1L << 32 casts to 0, while an int shift by 32
		// would leave -1. Prefix 24 gives 0xFFFFFF00.
		this.netmask = (int)(-1L << 32 - this.prefixLength);
		this.network = this.netmask & address;
		this.gateway = gateway;
		this.metric = metric;

		try {
			this.address = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address).array()).getHostAddress();
		} catch (Exception e) {
			this.address = "0.0.0.0";
		}

	}

	Ipv4Route(final VpnRouteConfig owner, final String address, final int prefixLength, final String gateway, final int metric) throws UnknownHostException {
		this.owner = owner;
		this.address = address;
		this.network = ByteBuffer.wrap(Inet4Address.getByName(address).getAddress()).getInt();
		this.prefixLength = prefixLength;
		this.netmask = (int)(-1L << 32 - this.prefixLength);
		// Host bits are cleared in network, as in the other constructor.
		this.network &= this.netmask;

		try {
			// An empty or unparsable gateway becomes 0, which describeIpv4Routes prints as no
			// gateway. getByName would take an empty one as the loopback address.
			this.gateway = gateway.isEmpty() ? 0 : ByteBuffer.wrap(Inet4Address.getByName(gateway).getAddress()).getInt();
		} catch (Exception e) {
			this.gateway = 0;
		}

		this.metric = metric;
	}

	public boolean contains(final Ipv4Route other) {
		return other != null && (other.network & this.netmask) == this.network
				&& this.prefixLength <= other.prefixLength;
	}

	// Orders longer prefixes first, then by network address
	public int compareRoute(final Ipv4Route other) {
		if(this.prefixLength > other.prefixLength) {
			return -1;
		} else if(this.prefixLength < other.prefixLength) {
			return 1;
		} else if(this.network > other.network) {
			return -1;
		} else {
			return this.network < other.network?1:0;
		}
	}

	@Override
	public int compareTo(final Object other) {
		return this.compareRoute((Ipv4Route)other);
	}
}
