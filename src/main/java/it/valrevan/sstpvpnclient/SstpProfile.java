/*
 * Holds a connection profile on top of the numbered Options, adding a uuid, a name, routes,
 * excluded routes and excluded apps. Each profile is persisted as an encrypted serialized file
 * named after its uuid plus ".cfg". A static cache keeps the loaded profiles sorted: loadAll fills
 * it from the app's files, and save and delete keep it in step and notify registered listeners
 * with a change code. Several static finders read the cache directly and rely on it having been
 * loaded. toCommandLineArgs turns the set options into a keyword list.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.xml.sax.SAXException;

public class SstpProfile extends Options implements Comparable {
	/**
	 * Change codes handed to listeners: 0 changed, 1 added, 2 deleted, and 3 for a full reload,
	 * which comes with a null profile.
	 */
	public final static int reloadProfiles = 3;
	private final static int changedProfile = 0;
	private final static int addedProfile = 1;
	private final static int deletedProfile = 2;

	/**
	 * Registered listeners, kept in a set so adding one twice keeps a single entry; every access
	 * synchronizes on this set.
	 */
	private static Set listeners = new HashSet();
	/**
	 * Process-wide cache of loaded profiles, kept sorted; it is null until loadAll runs, and the
	 * find methods other than findByUuid read it without loading it.
	 */
	private static ArrayList cachedProfiles = null;
	/**
	 * Doubles as the stream format version: files with this value lack excluded routes, and
	 * writeValues stamps this value plus one.
	 */
	private static final long serialVersionUID = 1178341229872277404L;

	/**
	 * Package-visible so the XML handler can keep an imported uuid; it names the profile's file
	 * and is the only key for equals.
	 */
	String uuid;
	private String name;
	private ArrayList routes;
	private ArrayList excludedRoutes;
	private ArrayList excludedApps;

	/**
	 * A fresh profile gets a random uuid and empty lists, and starts with options 72 and 34 set;
	 * option 72 later yields enable-mschapv2.
	 */
	public SstpProfile() {
		uuid = UUID.randomUUID().toString();
		routes = new ArrayList();
		excludedRoutes = new ArrayList();
		excludedApps = new ArrayList();
		setEmpty(72);
		setEmpty(34);
	}

	/**
	 * Reads in the exact order writeValues writes: the Options part, version, uuid, name, routes,
	 * excluded apps and, for the newer version only, excluded routes.
	 */
	public SstpProfile(ObjectInputStream source) throws IOException {
		super(source);
		long version = source.readLong();
		// accepts the current and the previous stream version
		if (version < serialVersionUID || version > serialVersionUID + 1) {
			throw new IOException("Configutation class serialVersionUID doesn't match");
		}
		uuid = source.readUTF();
		name = source.readUTF();
		routes = new ArrayList();
		excludedRoutes = new ArrayList();
		excludedApps = new ArrayList();
		// Each list is a count followed by that many entries.
		int i = source.readInt();
		for (int m = 0; m < i; ++m) {
			routes.add(new Route(source));
		}
		i = source.readInt();
		for (int m = 0; m < i; ++m) {
			excludedApps.add(source.readUTF());
		}
		// Older files stop after the excluded apps, which leaves excludedRoutes empty.
		if (version > serialVersionUID) {
			i = source.readInt();
			for (int m = 0; m < i; ++m) {
				excludedRoutes.add(new Route(source));
			}
		}
	}

	/**
	 * The copy gets a new random uuid, so it saves to its own file and is not equal to the source;
	 * the lists are new ArrayLists holding the same elements.
	 */
	public SstpProfile(SstpProfile other) {
		super(other);
		uuid = UUID.randomUUID().toString();
		name = new String(other.name);
		routes = new ArrayList(other.routes);
		excludedRoutes = new ArrayList(other.excludedRoutes);
		excludedApps = new ArrayList(other.excludedApps);
	}

	private static void notifyListeners(int changes, SstpProfile profile) {
		// Exceptions from one listener are swallowed so the remaining listeners still run;
		// listeners are called while the set lock is held.
		synchronized (listeners) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				ProfileChangeListener listener = (ProfileChangeListener) it.next();
				try {
					listener.onProfileChanged(changes, profile);
				} catch (Exception tmp) {
				}
			}
		}
	}

	/**
	 * Loads the cache on first use, then scans it linearly; it returns the cached instance itself,
	 * so edits to it change the cache, or null when no uuid matches.
	 */
	public static SstpProfile findByUuid(Context context, String uuid) {
		if (cachedProfiles == null) {
			getAll(context);
		}
		Iterator iter = cachedProfiles.iterator();
		while (iter.hasNext()) {
			SstpProfile profile = (SstpProfile) iter.next();
			if (profile.getUuid().equals(uuid)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Returns the first cached profile with option 41; the cache must already be loaded by getAll
	 * or loadAll.
	 */
	public static SstpProfile findConnectOnBoot() {
		Iterator iter = cachedProfiles.iterator();
		while (iter.hasNext()) {
			SstpProfile profile = (SstpProfile) iter.next();
			if (profile.contains(41)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Same scan as above, for option 42.
	 */
	public static SstpProfile findMobileAutoConnect() {
		Iterator iter = cachedProfiles.iterator();
		while (iter.hasNext()) {
			SstpProfile profile = (SstpProfile) iter.next();
			if (profile.contains(42)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Same scan as above, for option 45.
	 */
	public static SstpProfile findWimaxAutoConnect() {
		Iterator iter = cachedProfiles.iterator();
		while (iter.hasNext()) {
			SstpProfile profile = (SstpProfile) iter.next();
			if (profile.contains(45)) {
				return profile;
			}
		}
		return null;
	}

	public static List<SstpProfile> getAll(Context context) {
		return loadAll(context, false);
	}

	/**
	 * With reload false, a loaded cache is returned as it is; otherwise every file ending in .cfg
	 * is loaded, with the suffix stripped to give the uuid, so "abc.cfg" loads uuid "abc".
	 */
	public static List<SstpProfile> loadAll(Context context, boolean reload) {
		if (cachedProfiles == null || reload) {
			cachedProfiles = new ArrayList();
			String[] files = context.fileList();
			for (String filename : files) {
				if (filename.endsWith(".cfg")) {
					try {
						SstpProfile profile = load(context, filename.substring(0, filename.length() - ".cfg".length()));
						cachedProfiles.add(profile);
					} catch (Exception ex) {
						// A file that fails to load or decrypt is deleted, so later loads no
						// longer see it.
						context.deleteFile(filename);
					}
				}
			}
			Collections.sort(cachedProfiles);
			// Listeners hear of a reload only when the cache is rebuilt.
			notifyListeners(reloadProfiles, null);
		}
		// Returns an unmodifiable view, so later saves and deletes show through it.
		return Collections.unmodifiableList(cachedProfiles);
	}

	public static void addListener(ProfileChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListener(ProfileChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Turns semicolon-separated text into a fixed-size list: null or "" gives an empty list, "a;b"
	 * gives [a, b], and String.split drops trailing empty items.
	 */
	public static List splitList(String value) {
		if (value == null || value.isEmpty()) {
			return Arrays.asList(new String[0]);
		} else {
			return Arrays.asList(value.split(";"));
		}
	}

	public static List findMatching(String filter) {
		return findMatchingProfiles(splitList(filter));
	}

	/**
	 * Inverse of splitList: [a, b] gives "a;b" and an empty list gives ""; every element must be a
	 * String.
	 */
	public static String joinList(List list) {
		String result = "";
		Iterator it = list.iterator();
		while (it.hasNext()) {
			result += (String)it.next() + ";";
		}
		if (result.endsWith(";")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Reads the cache without loading it; the contains check uses equals, so profiles are compared
	 * by uuid.
	 */
	public static List<SstpProfile> findMatchingProfiles(List filter) {
		ArrayList result = new ArrayList();
		Iterator it = cachedProfiles.iterator();
		while (it.hasNext()) {
			SstpProfile profile = (SstpProfile)it.next();
			if (profile.matchesFilter(filter) && !result.contains(profile)) {
				result.add(profile);
			}
		}
		return result;
	}

	/**
	 * Loads the cache first so the handler can match imported uuids; profiles with a known uuid
	 * come back as the cached objects edited in place, and nothing is saved here.
	 */
	public static SstpProfile[] parseXml(Context context, InputStream stream) throws IOException, SAXException {
		getAll(context);
		ArrayList profiles = new ArrayList();
		Xml.parse(stream, Xml.Encoding.UTF_8, new ProfileXmlHandler(context, profiles));
		return (SstpProfile[])profiles.toArray(new SstpProfile[0]);
	}

	/**
	 * The union of the SSID lists from every profile that has option 36 set.
	 */
	public static Set collectSsids() {
		HashSet set = new HashSet();
		Iterator profIter = cachedProfiles.iterator();
		while (profIter.hasNext()) {
			SstpProfile profile = (SstpProfile) profIter.next();
			if (profile.contains(36)) {
				// Option 38 holds a semicolon list, and the set merges SSIDs shared by several
				// profiles.
				Iterator ssidIter = splitList(profile.getString(38)).iterator();
				while (ssidIter.hasNext()) {
					set.add((String)ssidIter.next());
				}
			}
		}
		return set;
	}

	/**
	 * Reads the whole file into a buffer sized from its channel, decrypts it with the AppPrefs key
	 * and the uuid, then deserializes it; any failure surfaces as an IOException, which loadAll
	 * answers by deleting the file.
	 */
	public static SstpProfile load(Context context, String uuid) throws IOException {
		try {
			FileInputStream input = context.openFileInput(uuid + ".cfg");
			byte[] encrypted = new byte[(int) input.getChannel().size()];
			input.read(encrypted);
			input.close();
			ByteArrayInputStream data = new ByteArrayInputStream(CertUtils.decrypt(encrypted, AppPrefs.getKey(context), uuid));
			ObjectInputStream objFile = new ObjectInputStream(data);
			SstpProfile profile = new SstpProfile(objFile);
			objFile.close();
			return profile;
		} catch (java.lang.Exception tmp) {
			throw new IOException(tmp);
		}
	}

	/**
	 * Profiles with the same uuid compare as 0; otherwise the names decide, and only equal names
	 * fall back to the uuids, so the cache sorts by name.
	 */
	public int compareWith(SstpProfile other) {
		int cmp = uuid.compareTo(other.uuid);
		if (cmp != 0) {
			int nameCmp = name.compareTo(other.name);
			if (nameCmp != 0) {
				cmp = nameCmp;
			}
		}
		return cmp;
	}

	@Override
	public int compareTo(Object other) {
		return compareWith((SstpProfile)other);
	}

	/**
	 * Splits a semicolon list and applies matchesFilter, so "a;b" checks both a and b.
	 */
	public boolean matchesSsid(String filter) {
		return matchesFilter(splitList(filter));
	}

	/**
	 * Option 36 off: never matches. An empty filter or an empty SSID list: always matches. With
	 * option 39 set, the SSID list is a black list, so any filter item missing from it matches.
	 * For SSIDs "a;b" and filter ["c"], the result is true with 39 set and false without it.
	 */
	public boolean matchesFilter(List filter) {
		if (!contains(36)) {
			return false;
		}
		String ssids = getString(38);
		if (filter.isEmpty() || ssids.isEmpty()) {
			return true;
		}
		List list = splitList(ssids);
		Iterator it = filter.iterator();
		while (it.hasNext()) {
			String item = (String) it.next();
			if (contains(39)) {
				if (!list.contains(item)) {
					return true;
				}
			} else {
				if (list.contains(item)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Equal only to another SstpProfile with the same uuid; for null or another type the cast or
	 * field access throws, which yields false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {
			result = uuid.equals(((SstpProfile)o).uuid);
		} catch (java.lang.Exception tmp) {}
		return result;
	}

	/**
	 * Serializes through writeValues, encrypts with the key and uuid, and writes the result to the
	 * uuid's .cfg file; any exception ends the method silently.
	 */
	public void save(Context context) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ObjectOutputStream objFile = new ObjectOutputStream(data);
			writeValues(objFile);
			FileOutputStream output = context.openFileOutput(uuid + ".cfg", Context.MODE_PRIVATE);
			try {
				output.write(CertUtils.encrypt(data.toByteArray(), AppPrefs.getKey(context), uuid));
				output.flush();
			} finally {
				output.close();
			}
			// Only a loaded cache is updated; remove matches by uuid, so another instance with the
			// same uuid is replaced and reported as a change rather than an addition.
			if (cachedProfiles != null) {
			    int change = addedProfile;
			    if (cachedProfiles.remove(this)) {
				change = changedProfile;
			    }
			    cachedProfiles.add(this);
			    // Re-sorts because the name may have changed.
			    Collections.sort(cachedProfiles);
			    notifyListeners(change, this);
			}
		} catch (java.lang.Exception tmp) {}
	}

	/**
	 * The field order here must match the stream constructor; the newer version is always written,
	 * with excluded routes last.
	 */
	@Override
	public void writeValues(ObjectOutputStream dest) throws IOException {
		super.writeValues(dest);
		long version = serialVersionUID + 1;
		dest.writeLong(version);
		dest.writeUTF(uuid);
		dest.writeUTF(name);
		int n = routes.size();
		dest.writeInt(n);
		Iterator iter = routes.iterator();
		while (iter.hasNext()) {
			((Route) iter.next()).writeFields(dest);
		}
		n = excludedApps.size();
		dest.writeInt(n);
		iter = excludedApps.iterator();
		while (iter.hasNext()) {
			dest.writeUTF((String) iter.next());
		}
		n = excludedRoutes.size();
		dest.writeInt(n);
		iter = excludedRoutes.iterator();
		while (iter.hasNext()) {
			((Route) iter.next()).writeFields(dest);
		}
		dest.flush();
	}

	public void setName(String value) {
		name = value;
	}

	/**
	 * The setters store a copy of the given list, so later changes by the caller do not reach the
	 * profile; setExcludedApps treats null as empty.
	 */
	public void setRoutes(List source) {
		routes = new ArrayList(source);
	}

	public void setExcludedRoutes(List source) {
		excludedRoutes = new ArrayList(source);
	}

	public void setExcludedApps(List source) {
		if (source != null) {
			excludedApps = new ArrayList(source);
		} else {
			excludedApps.clear();
		}
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return String.format("%s:%s", getString(1), getString(2));
	}

	/**
	 * The getters return shallow copies, so callers can change the returned list but not the
	 * profile's own list.
	 */
	public List getRoutes() {
		return (List) routes.clone();
	}

	public List getExcludedRoutes() {
		return (List) excludedRoutes.clone();
	}

	public List getExcludedApps() {
		return (List) excludedApps.clone();
	}

	/**
	 * Builds the HTTP proxy from options 14 and 15 and the SOCKS proxy from 24 and 25; when both
	 * are set the SOCKS URL wins, and with neither the result is "".
	 */
	public String getProxyUrl() {
		String url = "";
		if (contains(14)) {
			url = String.format("HTTP://%s:%s", getString(14), getString(15));
		}
		if (contains(24)) {
			url = String.format("SOCKS://%s:%s", getString(24), getString(25));
		}
		return url;
	}

	/**
	 * Drops options 3, 4, 6 and 7 and the proxy credentials, which toCommandLineArgs passes as
	 * http-proxy-user and http-proxy-password (17, 18) and socks-proxy-user and
	 * socks-proxy-password (27, 28).
	 */
	public void clearOverrides() {
		remove(3);
		remove(4);
		remove(6);
		remove(7);
		remove(17);
		remove(18);
		remove(27);
		remove(28);
	}

	/**
	 * Builds keyword and value pairs in a fixed order, always starting with host from option 1;
	 * flags such as enable-chap stand alone with no value. A profile with host "h" and only option
	 * 2 "443" set gives [host, h, port, 443].
	 */
	public String[] toCommandLineArgs() {
		ArrayList args = new ArrayList();
		args.add("host");
		args.add(getString(1));
		if (contains(2)) {
			args.add("port");
			args.add(getString(2));
		}
		if (contains(8)) {
			args.add("local-port");
			args.add(getString(8));
		}
		if (contains(9)) {
			args.add("tun-mtu");
			args.add(getString(9));
		}
		if (contains(10)) {
			args.add("mssfix");
			args.add(getString(10));
		}
		if (contains(11)) {
			args.add("connect-retry-max");
			args.add(getString(11));
		}
		if (contains(12)) {
			args.add("connect-retry");
			args.add(getString(12));
		}
		if (contains(13)) {
			args.add("connect-timeout");
			args.add(getString(13));
		}
		if (contains(14)) {
			args.add("http-proxy-address");
			args.add(getString(14));
		}
		if (contains(15)) {
			args.add("http-proxy-port");
			args.add(getString(15));
		}
		if (contains(17)) {
			args.add("http-proxy-user");
			args.add(getString(17));
		}
		if (contains(18)) {
			args.add("http-proxy-password");
			args.add(getString(18));
		}
		if (contains(16)) {
			args.add("http-proxy-retry");
			args.add(getString(16));
		}
		if (contains(19)) {
			args.add("http-proxy-version");
			args.add(getString(19));
		}
		if (contains(20)) {
			args.add("http-proxy-user-agent");
			args.add(getString(20));
		}
		if (contains(21)) {
			args.add("http-proxy-opt-host");
			args.add(getString(21));
		}
		if (contains(22)) {
			args.add("http-proxy-opt-custom-name");
			args.add(getString(22));
		}
		if (contains(23)) {
			args.add("http-proxy-opt-custom-value");
			args.add(getString(23));
		}
		if (contains(24)) {
			args.add("socks-proxy-address");
			args.add(getString(24));
		}
		if (contains(25)) {
			args.add("socks-proxy-port");
			args.add(getString(25));
		}
		if (contains(27)) {
			args.add("socks-proxy-user");
			args.add(getString(27));
		}
		if (contains(28)) {
			args.add("socks-proxy-password");
			args.add(getString(28));
		}
		if (contains(26)) {
			args.add("socks-proxy-retry");
			args.add(getString(26));
		}
		if (contains(75)) {
			args.add("ca-cert");
			args.add(getString(75));
		}
		if (contains(62)) {
			args.add("server-cert");
			args.add(getString(62));
		}
		// The client certificate is passed only together with its key; either one alone is
		// skipped.
		if (contains(64) && contains(66)) {
			args.add("client-cert");
			args.add(getString(64));
			args.add("client-key");
			args.add(getString(66));
		}
		if (contains(72)) {
			args.add("enable-mschapv2");
		}
		if (contains(71)) {
			args.add("enable-chap");
		}
		if (contains(70)) {
			args.add("enable-pap");
		}
		if (contains(73)) {
			args.add("send-lcp-echo-packets");
		}
		if (contains(79)) {
			args.add("enable-ipv6");
		}
		if (contains(61)) {
			args.add("log-level");
			args.add(getString(61));
		}
		return (String[]) args.toArray(new String[0]);
	}

	/**
	 * Removes the profile file, its log, its usage statistics (failures there are ignored) and its
	 * cache entry; listeners hear of it only if the profile was in the cache.
	 */
	public void delete(Context context) {
	    new File(AppPrefs.filePath(context, uuid, ".cfg")).delete();
	    new File(AppPrefs.logFilePath(context, uuid, ".log")).delete();

	    try {
		UsageStatsDatabase database = new UsageStatsDatabase(context);
		database.open();
		database.deleteForVpn(uuid);
		database.close();
	    } catch (Exception ex) {}

	    if (cachedProfiles != null) {
		if (cachedProfiles.remove(this)) {
		    notifyListeners(deletedProfile, this);
		}
	    }
	}
}
