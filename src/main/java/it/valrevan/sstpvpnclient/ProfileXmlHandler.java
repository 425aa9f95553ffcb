/*
 * Parses an sstpcfg XML document as a SAX handler and appends one SstpProfile for each usable
 * profile element to the caller's list. startElement enters the root element, clears the collected
 * values at each profile element and picks the current child tag. characters checks that tag's
 * text and stores it. endElement turns certificate text into common names and, at the end of a
 * profile, copies the collected values into an existing or a new profile. Values are held in
 * fields between callbacks, and profiles without a server are dropped.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class ProfileXmlHandler implements ContentHandler {
	/**
	 * The caller's list; every accepted profile is appended here, including cached instances
	 * matched by uuid.
	 */
	final ArrayList profiles;
	final Context context;
	/**
	 * False until the first sstpcfg element; before that every element is ignored.
	 */
	boolean inRoot;
	/**
	 * Selects where characters stores text; None drops it.
	 */
	XmlTag currentTag;
	/**
	 * True between a profile's start and end tags; child tags are only recognized while it is set.
	 */
	boolean inProfile;
	String uuid;
	String name;
	String server;
	/**
	 * caCert and serverCert hold the common names, and the *Text fields hold the accumulated PEM
	 * text.
	 */
	String caCert;
	String caCertText;
	String serverCert;
	String serverCertText;
	String dns1;
	String dns2;
	boolean ignoreDns;
	/**
	 * Zero in these ints means the value was not given or was not a number.
	 */
	int mssFix;
	int port;
	int localPort;
	boolean enableIPv6;

	ProfileXmlHandler(Context fromContext, ArrayList toOutput) {
	    context = fromContext;
	    profiles = toOutput;
	}

	/**
	 * Runs at document start and at each profile start, so no value carries over from one profile
	 * to the next; inRoot is left alone.
	 */
	public void resetState() {
		inProfile = false;
		currentTag = XmlTag.None;
		uuid="";
		name="";
		server="";
		caCert="";
		caCertText="";
		serverCert="";
		serverCertText="";
		dns1 = "";
		dns2 = "";
		mssFix = 0;
		ignoreDns = false;
		port = 0;
		localPort = 0;
		enableIPv6 = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String value = new String(ch, start, length);
		switch (currentTag) {
		case Uuid:
			try {
				// Only the canonical form is kept: the round trip rejects text that parses but
				// prints differently, such as upper-case hex, because UUID.toString gives lower
				// case; text that does not parse is ignored.
				UUID uuidValue = UUID.fromString(value);
				if (uuidValue.toString().equals(value)) {
					uuid = value;
				}
			} catch (Exception e) {}
			break;
		case Name:
			// Name and server append, since the parser may split one text node across several
			// calls.
			name += value; break;
		case Server:
			server += value; break;
		case CaCert:
		case ServerCert: {
			// Non-blank chunks lose their surrounding whitespace before being appended.
			value = value.trim();
			// whitespace-only chunks stand for the line breaks of the PEM text
			if (value.isEmpty()) {
				value += "\n";
			}
			if (currentTag == XmlTag.CaCert) {
				caCertText += value;
			} else {
				serverCertText += value;
			}
			break;
		}
		case MssFix:
			try {
				// A non-number gives 0, which endElement treats as unset.
				mssFix = Integer.parseInt(value);
			} catch (Exception e) {
				mssFix = 0;
			}
			break;
		case Dns1:
		case Dns2:
			if (InetAddressUtils.isIPv4Address(value) && !value.equals("0.0.0.0") && !value.equals("255.255.255.255")) {
				if (currentTag == XmlTag.Dns1) {
					dns1 = value;
				} else {
					dns2 = value;
				}
			}
			break;
		case IgnoreDns:
			// Only the exact text "true" turns the flag on; nothing here turns it off again.
			if (value.equals("true")) {
				ignoreDns = true;
			}
			break;
		case Port:
			try {
				port = Integer.parseInt(value);
			} catch (Exception e) {
				port = 0;
			}
			break;
		case LocalPort:
			try {
				localPort = Integer.parseInt(value);
			} catch (Exception e) {
				localPort = 0;
			}
			break;
		case EnableIPv6:
			if (value.equals("true")) {
				enableIPv6 = true;
			}
			break;
		}
	}

	@Override
	public void endDocument() {}

	@Override
	public void endElement(String uri, String localName, String qName) {
		SstpProfile newProfile = null;
		if (inProfile) {
			// Any closing tag inside a profile ends text collection.
			currentTag = XmlTag.None;
			if (localName.equals("ca-cert")) {
				try {
					// An empty common name or a failure discards both the name and the text, so
					// the profile ends up without that certificate.
					caCert = CertUtils.getCommonName(caCertText);
					if (caCert.isEmpty()) {
						caCertText = "";
					}
				} catch (Exception e) {
					caCert = "";
					caCertText = "";
				}
			} else if (localName.equals("server-cert")) {
				try {
					serverCert = CertUtils.getCommonName(serverCertText);
					if (serverCert.isEmpty()) {
						serverCertText = "";
					}
				} catch (Exception e) {
					serverCert = "";
					serverCertText = "";
				}
			} else if (localName.equals("profile")) {
				inProfile = false;
				// A profile without a server is discarded.
				if (!server.isEmpty()) {
					if (!uuid.isEmpty()) {
						// A known uuid reuses the cached profile and edits it in place; an unknown
						// uuid is kept for the new profile; with no uuid the constructor's random
						// uuid stays.
						newProfile = SstpProfile.findByUuid(context, uuid);
						if (newProfile == null) {
							newProfile = new SstpProfile();
							newProfile.uuid = uuid;
						}
					} else {
						newProfile = new SstpProfile();
					}
					if (name.isEmpty()) {
						// The server doubles as the name when none was given.
						name = server;
					}
					newProfile.setName(name);
					newProfile.setString(1, server);
					// Each value is written when given and removed otherwise, so reimporting over
					// an existing profile also clears options the XML leaves out; option 75
					// carries the PEM text that toCommandLineArgs passes as ca-cert.
					if (!caCert.isEmpty()) {
						newProfile.setString(76, caCert);
						newProfile.setString(75, caCertText);
					} else {
						newProfile.remove(76);
						newProfile.remove(75);
					}
					if (!serverCert.isEmpty()) {
						newProfile.setString(63, serverCert);
						newProfile.setString(62, serverCertText);
					} else {
						newProfile.remove(63);
						newProfile.remove(62);
					}
					if (mssFix > 0) {
						newProfile.setString(10, Integer.toString(mssFix));
					} else {
						newProfile.remove(10);
					}
					if (dns1.isEmpty()) {
						newProfile.remove(29);
					} else {
						newProfile.setString(29, dns1);
					}
					if (dns2.isEmpty()) {
						newProfile.remove(77);
					} else {
						newProfile.setString(77, dns2);
					}
					if (ignoreDns) {
						newProfile.setEmpty(78);
					} else {
						newProfile.remove(78);
					}
					if (port > 0) {
						newProfile.setString(2, Integer.toString(port));
					} else {
						// A missing or non-positive port becomes 443.
						newProfile.setString(2, "443");
					}
					if (localPort > 0) {
						newProfile.setString(8, Integer.toString(localPort));
					} else {
						newProfile.remove(8);
					}
					if (enableIPv6) {
						newProfile.setEmpty(79);
					} else {
						newProfile.remove(79);
					}
					profiles.add(newProfile);
				}
			}
		}
	}

	@Override
	public void endPrefixMapping(String prefix) {}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {}

	@Override
	public void processingInstruction(String target, String data) {}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void skippedEntity(String name) {}

	@Override
	public void startDocument() {
		inRoot = false;
		resetState();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (!inRoot) {
			// Only an sstpcfg element opens the root, and inRoot stays true until the next
			// startDocument.
			if (localName.equals("sstpcfg")) {
				inRoot = true;
			}
		} else if (localName.equals("profile")) {
			resetState();
			inProfile = true;
		} else if (inProfile) {
			if (localName.equals("uuid")) {
				currentTag = XmlTag.Uuid;
			} else if (localName.equals("name")) {
				currentTag = XmlTag.Name;
			} else if (localName.equals("server")) {
				currentTag = XmlTag.Server;
			} else if (localName.equals("ca-cert")) {
				currentTag = XmlTag.CaCert;
			} else if (localName.equals("server-cert")) {
				currentTag = XmlTag.ServerCert;
			} else if (localName.equals("mssfix")) {
				currentTag = XmlTag.MssFix;
			} else if (localName.equals("dns1")) {
				currentTag = XmlTag.Dns1;
			} else if (localName.equals("dns2")) {
				currentTag = XmlTag.Dns2;
			} else if (localName.equals("ignore-dns")) {
				currentTag = XmlTag.IgnoreDns;
			} else if (localName.equals("port")) {
				currentTag = XmlTag.Port;
			} else if (localName.equals("local-port")) {
				currentTag = XmlTag.LocalPort;
			} else if (localName.equals("enable-ipv6")) {
				currentTag = XmlTag.EnableIPv6;
			}
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {}
}
