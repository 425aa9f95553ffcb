/*
 * Checked exception with an optional message.
 */
package it.valrevan.sstpvpnclient;

public class VpnException extends Exception {
    public VpnException() {
        super();
    }

    public VpnException(String s) {
        super(s);
    }
}
