/*
 * Parses certificate and private-key material into PEM strings and encrypts or decrypts byte
 * arrays, handing format conversions to native code loaded in the static initializer.
 * parseCertificate tries each supported input format in turn, starting with parsePemBundle, which
 * splits PEM text into certificates and at most one key. One shared AES cipher and one MD5 digest
 * serve all calls. Every method that touches them is static synchronized, so their internal state
 * never interleaves across threads.
 */
package it.valrevan.sstpvpnclient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CertUtils {
	
	private static Cipher cipher;
	private static MessageDigest digest;
	
	/**
	 * Returns the first slash-separated DN component that starts with "CN=", prefix included:
	 * "/C=IT/CN=vpn" gives "CN=vpn". If no component matches, the whole DN is returned.
	 */
	public static synchronized String getCommonName(String certificate) {
		String subject = _getPemX509DN(certificate.getBytes());
		String[] parts = subject.split("/");
		for (String part : parts)
			if (part.startsWith("CN="))
				return part;
		return subject;
	}
	
	/**
	 * The native conversion returns null on failure. Otherwise its PEM output is parsed like any
	 * other bundle.
	 */
	public static synchronized PemBundle parsePkcs12(byte[] pkcs12data, String pwd) throws CertificateParsingException {
		String pem = _pkcs12ToPem(pkcs12data, pwd);
		if (pem == null)
			throw new CertificateParsingException();
		PemBundle result = parsePemBundle(pem.getBytes());
		if (result == null)
			throw new CertificateParsingException();
		return result;
	}

	public static synchronized String x509ToPem(byte[] derData) throws CertificateParsingException {
		String pem = _x509ToPem(derData);
		if (pem == null)
			throw new CertificateParsingException();
		return pem;
	}

	public static synchronized byte[] md5Digest(String data) {
		digest.reset();
		digest.update(data.getBytes());
		return digest.digest();
	}

	/**
	 * Tries formats in order: PEM text, PKCS#12 with pwd, a single DER certificate, then a bare
	 * key as RSA and then as PKCS#8. Each step runs only when the previous one threw, so a bundle
	 * that parses as PEM is never read again as another format.
	 */
	public static synchronized PemBundle parseCertificate(byte[] data, String pwd) throws CertificateParsingException {
		// The DER and key fallbacks fill this initial bundle, because the earlier assignments
		// never complete when their calls throw.
		PemBundle result = new PemBundle();
		try {
			result = parsePemBundle(data);
		} catch (CertificateParsingException e) {
			try {
				result = parsePkcs12(data, pwd);
			} catch (CertificateParsingException e2) {
				try {
					String[] certs = new String[1];
					certs[0] = x509ToPem(data);
					result.certificates = certs;
				} catch (CertificateParsingException e3) {
					result.privateKey = _rsaToPem(data, pwd);
					if (result.privateKey == null)
						result.privateKey = _pkcs8ToPem(data, pwd);
				}
			}
		}
		// Only the key fallbacks can leave both fields null, and that case is reported as a parse
		// failure.
		if (result.certificates == null && result.privateKey == null)
			throw new CertificateParsingException();
		return result;
	}

	/**
	 * Works as a line-based state machine: a BEGIN marker opens a block, body lines are appended,
	 * and the END marker closes it, either adding a certificate or setting the key. Nested or
	 * unmatched markers throw, and so does a second key. Lines outside blocks are skipped, and a
	 * block still open at end of input is dropped.
	 */
	public static synchronized PemBundle parsePemBundle(byte[] data) throws CertificateParsingException {
		PemBundle result = new PemBundle();
		boolean parsingCert = false, parsingKey = false;
		StringBuffer pem = null;
		try {
			ArrayList<String> certs = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equals("-----BEGIN CERTIFICATE-----")) {
					if (parsingCert || parsingKey)
						throw new CertificateParsingException();
					parsingCert = true;
					pem = new StringBuffer();
					pem.append(line).append("\n");
				} else if (line.equals("-----END CERTIFICATE-----")) {
					if (!parsingCert || parsingKey)
						throw new CertificateParsingException();
					parsingCert = false;
					pem.append(line).append("\n");
					certs.add(pem.toString());
				} else if (line.matches("-----BEGIN .*PRIVATE KEY-----")) {
					if (parsingCert || parsingKey)
						throw new CertificateParsingException();
					parsingKey = true;
					pem = new StringBuffer();
					pem.append(line).append("\n");
				} else if (line.matches("-----END .*PRIVATE KEY-----")) {
					if (!parsingKey || parsingCert)
						throw new CertificateParsingException();
					parsingKey = false;
					pem.append(line).append("\n");
					if (result.privateKey != null)
						throw new CertificateParsingException();
					result.privateKey = pem.toString();
				} else if (parsingCert || parsingKey) {
					pem.append(line).append("\n");
				}
			}
			// Input with no complete block throws. certificates stays null when only a key was
			// found.
			if (result.privateKey == null && certs.isEmpty())
				throw new CertificateParsingException();
			if (!certs.isEmpty())
				result.certificates = certs.toArray(new String[0]);
			return result;
		} catch (IOException e) {
			throw new CertificateParsingException();
		}
	}

	/**
	 * Returns null on any failure, such as a padding error, because every exception is swallowed.
	 * decrypt behaves the same way.
	 */
	public static synchronized byte[] encrypt(byte[] data, byte[] key, String apiKey) {
		byte[] result = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, apiKey));
			result = cipher.doFinal(data);
		} catch (Exception e) {
		}
		return result;
	}

	public static synchronized byte[] decrypt(byte[] encrypted, byte[] key, String apiKey) {
		byte[] result = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, apiKey));
			result = cipher.doFinal(encrypted);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The AES key is the MD5 of key's bytes (skipped when key is null) followed by apiKey's bytes.
	 * That gives 16 bytes, so AES-128, and equal inputs always give an equal key. reset is needed
	 * because md5Digest shares the digest.
	 */
	public static synchronized SecretKey deriveKey(byte[] key, String apiKey) {
		digest.reset();
		if (key != null)
			digest.update(key);
		digest.update(apiKey.getBytes());
		return new SecretKeySpec(digest.digest(), "AES");
	}

	private static native String _x509ToPem(byte[] derData);
	private static native String _pkcs12ToPem(byte[] pkcs12data, String pwd);
	private static native String _getPemX509DN(byte[] data);
	private static native String _rsaToPem(byte[] data, String pwd);
	private static native String _pkcs8ToPem(byte[] data, String pwd);
	public static native byte[] a(byte[] input);

	/** Plain wrappers of the native a(byte[]); the JNI name must stay "a". */
	public static byte[] decode(byte[] input) {
		return a(input);
	}

	public static byte[] decodeBytes(byte[] input) {
		return a(input);
	}

	public static byte[] hashKey(byte[] input) {
		return a(input);
	}

	static {
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
		}
		// A load failure throws from class initialization, so every later use of CertUtils fails.
		System.loadLibrary("crypto_cw");
		System.loadLibrary("ssl_cw");
		System.loadLibrary("certutils");
	}
	
}
