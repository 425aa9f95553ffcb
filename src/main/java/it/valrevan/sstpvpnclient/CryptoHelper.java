/*
 * Turns a string into another string under a key and back; decrypt can fail with VpnException.
 */
package it.valrevan.sstpvpnclient;

/**
 * Obscures values stored by ConnectionState; PasswordCipher implements it.
 */
public interface CryptoHelper {
	String encrypt(String original, String key);
	String decrypt(String encoded, String key) throws VpnException;
}
