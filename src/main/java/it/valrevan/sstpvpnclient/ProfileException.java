/*
 * Checked exception with an optional message and two standard constructors.
 */
package it.valrevan.sstpvpnclient;

public class ProfileException extends Exception {
    public ProfileException() {
        super();
    }

    public ProfileException(String string) {
        super(string);
    }
}
