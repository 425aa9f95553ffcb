/*
 * Collects VPN interface settings through its setters: addresses, IPv4 and IPv6 routes, excluded
 * IPv4 ranges, DNS servers, search domains, MTU, session name, configure intent and per-app rules.
 * apply then pushes them into a VpnService.Builder and notifies the callback. IPv4 routes come
 * from computeRoutes, which subtracts each excluded range by repeatedly halving any route that
 * contains it. It caches the result until addRoute or addExcludedRange adds an IPv4 entry.
 * describeIpv4Routes and describeIpv6Routes list the same routes as text.
 */
package it.valrevan.sstpvpnclient;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.net.VpnService;
import android.os.Build;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.conn.util.InetAddressUtils;

public class VpnRouteConfig {
	private String session;
	private String ipv4Address;
	private String ipv6Address;
	/**
	 * Sorted by Ipv4Route.compareRoute, longest prefix first. A second route with the same network
	 * and prefix is not added.
	 */
	private SortedSet ipv4Routes;
	private SortedSet ipv6Routes;
	private SortedSet excludedRanges;
	private ArrayList dnsServers;
	private ArrayList searchDomains;
	/**
	 * -1 until set, and apply passes only values above 0 to the builder.
	 */
	private int mtu;
	private int prefixLength;
	private int ipv6PrefixLength;
	private PendingIntent configureIntent;
	private String searchDomain;
	/**
	 * Decides whether apply treats appList as disallowed (true) or allowed (false) applications.
	 * Whichever setter ran last sets it.
	 */
	private boolean disallowMode;
	private ArrayList appList;
	/**
	 * IPv4 routes after exclusions, and null means it must be rebuilt. With no exclusions it is
	 * the ipv4Routes set itself.
	 */
	private SortedSet cachedRoutes;
	private RouteConfigCallback callback;

	public VpnRouteConfig(final RouteConfigCallback callback) {
		this.callback = callback;
		this.ipv4Address = null;
		this.ipv4Address = null;
		this.ipv4Routes = new TreeSet();
		this.ipv6Routes = new TreeSet();
		this.excludedRanges = new TreeSet();
		this.dnsServers = new ArrayList();
		this.searchDomains = new ArrayList();
		this.mtu = -1;
		this.session = null;
		this.configureIntent = null;
		this.searchDomain = null;
		this.disallowMode = false;
		this.appList = new ArrayList();
	}

	// Removes the excluded range from every route, splitting routes that contain it into halves
	private SortedSet excludeRoute(final Ipv4Route excluded, final SortedSet routes) {
		// Each route is handled on its own and the results go into a new sorted set, so the input
		// set is left as it was.
		SortedSet result = new TreeSet();
		Iterator iterator = routes.iterator();

		while(true) {
			while(true) {
				while(true) {
					if(!iterator.hasNext()) {
						return result;
					}

					Ipv4Route route = (Ipv4Route)iterator.next();
					// A route equal to or inside the excluded range is dropped. A route that
					// does not contain it is kept whole.
					if(excluded.compareRoute(route) != 0 && !excluded.contains(route)) {
						if(!route.contains(excluded)) {
							result.add(route);
						} else {
							while(true) {
								Ipv4Route[] halves = this.splitRoute(route);
								if(halves == null) {
									break;
								}

								// The half that strictly contains the excluded range is split
								// again, and the other half is kept whole.
								if(halves[0].contains(excluded) && halves[0].compareRoute(excluded) != 0) {
									result.add(halves[1]);
									route = halves[0];
								} else if(halves[1].contains(excluded) && halves[1].compareRoute(excluded) != 0) {
									result.add(halves[0]);
									route = halves[1];
								} else {
									// Here one half equals the excluded range, so only its sibling
									// is kept and halving stops.
									if(halves[0].compareRoute(excluded) != 0) {
										result.add(halves[0]);
									} else if(halves[1].compareRoute(excluded) != 0) {
										result.add(halves[1]);
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	private Ipv4Route[] splitRoute(final Ipv4Route route) {
		// A /32 cannot be halved, and null ends the splitting loop.
		if(route.prefixLength >= 32) {
			return null;
		} else {
			Ipv4Route[] halves = new Ipv4Route[]{new Ipv4Route(this, route.network, route.prefixLength + 1, route.gateway, route.metric),
					null};
			halves[1] = new Ipv4Route(this, (halves[0].network | ~halves[0].netmask) + 1, route.prefixLength + 1, route.gateway, route.metric);
			return halves;
		}
	}

	private String maskAddress(String address, final int prefixLength) {
		try {
			byte[] bytes = InetAddress.getByName(address).getAddress();
			int index = prefixLength / 8;
			int shift = 8 - prefixLength % 8;
			if(index < bytes.length) {
				// On a byte boundary shift is 8, and 255 << 8 casts to byte 0, clearing the whole
				// byte. A prefix at or past the address length changes nothing.
				bytes[index] &= (byte)(255 << shift);
			}

			for(index = index + 1; index < bytes.length; ++index) {
				bytes[index] = 0;
			}

			address = InetAddress.getByAddress(bytes).getHostAddress();
		} catch (Exception e) {
			;
		}

		// On a parse failure the address comes back unchanged.
		return address;
	}

	private Set computeRoutes() {
		// apply and describeIpv4Routes reuse the cached set until an IPv4 route or excluded range
		// is added.
		if(this.cachedRoutes != null) {
			return this.cachedRoutes;
		} else if(this.excludedRanges.isEmpty()) {
			this.cachedRoutes = this.ipv4Routes;
			return this.cachedRoutes;
		} else {
			this.cachedRoutes = this.ipv4Routes;

			Ipv4Route excluded;
			// Each excluded range is applied to the result of the previous one, so several ranges
			// combine.
			for(Iterator iterator = this.excludedRanges.iterator(); iterator.hasNext(); this.cachedRoutes = this.excludeRoute(excluded, this.cachedRoutes)) {
				excluded = (Ipv4Route)iterator.next();
			}

			return this.cachedRoutes;
		}
	}

	@SuppressLint({"NewApi"})
	public VpnService.Builder apply(final VpnService.Builder builder, final boolean applyDns) {
		if(this.ipv4Address != null) {
			builder.addAddress(this.ipv4Address, this.prefixLength);
			// On API 21+ the on-link subnet route is added unless an IPv4 route with the same
			// network and prefix is already present. A /32 has no subnet to add.
			if(Build.VERSION.SDK_INT >= 21 && this.prefixLength < 32) {
				try {
					String network = this.maskAddress(this.ipv4Address, this.prefixLength);
					Ipv4Route subnetRoute = new Ipv4Route(this, network, this.prefixLength, "", 0);
					if(!this.computeRoutes().contains(subnetRoute)) {
						builder.addRoute(network, this.prefixLength);
					}
				} catch (Exception e) {
					;
				}
			}
		}

		if(this.ipv6Address != null) {
			builder.addAddress(this.ipv6Address, this.ipv6PrefixLength);
			if(Build.VERSION.SDK_INT >= 21 && this.ipv6PrefixLength < 128) {
				try {
					String network = this.maskAddress(this.ipv6Address, this.ipv6PrefixLength);
					RouteEntry subnetRoute = new RouteEntry(this, network, this.ipv6PrefixLength, "", 0);
					// The link-local fe80:: prefix is never added as a route.
					if(!network.equals("fe80::") && !this.ipv6Routes.contains(subnetRoute)) {
						builder.addRoute(network, this.ipv6PrefixLength);
					}
				} catch (Exception e) {
					;
				}
			}
		}

		// Excluded ranges are already removed here. A route the builder rejects is skipped and the
		// rest still go in.
		Iterator iterator = this.computeRoutes().iterator();

		while(iterator.hasNext()) {
			Ipv4Route route = (Ipv4Route)iterator.next();

			try {
				builder.addRoute(route.address, route.prefixLength);
			} catch (Exception e) {
				;
			}
		}

		iterator = this.ipv6Routes.iterator();

		while(iterator.hasNext()) {
			RouteEntry route = (RouteEntry)iterator.next();

			try {
				builder.addRoute(route.address, route.prefix);
			} catch (Exception e) {
				;
			}
		}

		String entry;
		// DNS servers and search domains are set only when applyDns is true, and the single
		// searchDomain goes before the list.
		if(applyDns) {
			for(iterator = this.dnsServers.iterator(); iterator.hasNext(); builder.addDnsServer(entry)) {
				entry = (String)iterator.next();
			}

			if(this.searchDomain != null) {
				builder.addSearchDomain(this.searchDomain);
			}

			for(iterator = this.searchDomains.iterator(); iterator.hasNext(); builder.addSearchDomain(entry)) {
				entry = (String)iterator.next();
			}
		}

		if(this.mtu > 0) {
			builder.setMtu(this.mtu);
		}

		if(this.session != null) {
			builder.setSession(this.session);
		}

		if(this.configureIntent != null) {
			builder.setConfigureIntent(this.configureIntent);
		}

		// Per-app rules need API 21+, and a package the builder rejects is skipped without
		// stopping the others.
		if(Build.VERSION.SDK_INT >= 21 && !this.appList.isEmpty()) {
			if(this.disallowMode) {
				iterator = this.appList.iterator();

				while(iterator.hasNext()) {
					String packageName = (String)iterator.next();

					try {
						builder.addDisallowedApplication(packageName);
					} catch (Exception e) {
						;
					}
				}
			} else {
				iterator = this.appList.iterator();

				while(iterator.hasNext()) {
					String packageName = (String)iterator.next();

					try {
						builder.addAllowedApplication(packageName);
					} catch (Exception e) {
						;
					}
				}
			}
		}

		// Runs after every setting is on the builder, just before the builder is returned.
		if(this.callback != null) {
			this.callback.onRoutesBuilt(this);
		}

		return builder;
	}

	public List describeIpv4Routes() {
		ArrayList result = new ArrayList();
		Iterator iterator = this.computeRoutes().iterator();

		while(iterator.hasNext()) {
			Ipv4Route route = (Ipv4Route)iterator.next();
			String description = route.address + "/" + route.prefixLength;
			if(route.gateway != 0) {
				try {
					description = description + " gw " + InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(route.gateway).array()).getHostAddress();
				} catch (Exception e) {
					;
				}
			}

			result.add(description);
		}

		return result;
	}

	public void setMtu(final int mtu) {
		this.mtu = mtu;
	}

	public void addExcludedRange(final int network, final int prefixLength) {
		try {
			// Ipv4Route masks the int to the prefix. Clearing the cache makes the next
			// computeRoutes apply the new range.
			Ipv4Route r = new Ipv4Route(this, network, prefixLength, 0, 0);
			this.excludedRanges.add(r);
			this.cachedRoutes = null;
		} catch (Exception e) {
			;
		}
	}

	public void setConfigureIntent(final PendingIntent intent) {
		this.configureIntent = intent;
	}

	public void addDnsServer(final String server) {
		this.dnsServers.add(server);
	}

	public void setAddress(final String address, final int prefixLength) {
		// Any address InetAddressUtils does not accept as IPv4 is stored as IPv6, and a later call
		// for the same family replaces the earlier one.
		if(InetAddressUtils.isIPv4Address(address)) {
			this.ipv4Address = address;
			this.prefixLength = prefixLength;
		} else {
			this.ipv6Address = address;
			this.ipv6PrefixLength = prefixLength;
		}
	}

	public void addRoute(final String address, final int prefixLength, final String gateway, final int metric) {
		try {
			// Only IPv4 routes feed the exclusion cache, so only they clear it. A route whose
			// address fails to parse is dropped without notice.
			if(InetAddressUtils.isIPv4Address(address)) {
				this.ipv4Routes.add(new Ipv4Route(this, address, prefixLength, gateway, metric));
				this.cachedRoutes = null;
			} else {
				this.ipv6Routes.add(new RouteEntry(this, address, prefixLength, gateway, metric));
			}
		} catch (Exception e) {
			;
		}
	}

	public void setAllowedApplications(final List names) {
		this.disallowMode = false;
		// Replaces any list set earlier by either setter.
		this.appList.clear();
		this.appList.addAll(names);
	}

	public List describeIpv6Routes() {
		ArrayList result = new ArrayList();

		RouteEntry route;
		for(Iterator iterator = this.ipv6Routes.iterator(); iterator.hasNext(); result.add(route.address + "/" + route.prefix)) {
			route = (RouteEntry)iterator.next();
		}

		return result;
	}

	public void setSearchDomain(final String domain) {
		this.searchDomain = domain;
	}

	public void setDisallowedApplications(final List names) {
		this.disallowMode = true;
		this.appList.clear();
		this.appList.addAll(names);
	}

	public void addSearchDomain(final String domain) {
		this.searchDomains.add(domain);
	}

	public void setSession(final String session) {
		this.session = session;
	}
}
