/*
 * Names the profile child element whose text the XML handler is collecting; None means none.
 */
package it.valrevan.sstpvpnclient;

enum XmlTag {
	None,
	Uuid,
	Name,
	Server,
	CaCert,
	ServerCert,
	MssFix,
	Dns1,
	Dns2,
	IgnoreDns,
	Port,
	LocalPort,
	EnableIPv6;
}
