/*
 * Checked exception that carries an optional message and cause through the four standard Exception
 * constructors.
 */
package it.valrevan.sstpvpnclient;

public class PasswordException extends Exception {
    private static final long serialVersionUID = 3151356358712089097L;

    public PasswordException() {
    }

    public PasswordException(String str) {
        super(str);
    }

    public PasswordException(String str, Throwable cause) {
        super(str, cause);
    }

    public PasswordException(Throwable cause) {
        super(cause);
    }

}
