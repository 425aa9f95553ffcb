package it.valrevan.sstpvpnclient;

/**
 * Holds the same name, address and prefixLength fields as SSTPClient.Ifconfig.
 */
public class SSTPClient$Ifcon_fixfig {
    public String name;
    public int address;
    public int prefixLength;

    public SSTPClient$Ifcon_fixfig(String name, int address, int prefixLength) {
        this.name = name;
        this.address = address;
        this.prefixLength = prefixLength;
    }
}
