/*
 * A plain holder with public fields and no checks; callers fill and read it directly.
 */
package it.valrevan.sstpvpnclient;

/**
 * The PEM certificates and PEM private key read from one file; both stay null until assigned.
 */
public class PemBundle {
    public String[] certificates = null;
    public String privateKey = null;
}
