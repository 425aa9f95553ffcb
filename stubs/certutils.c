/* Stand-in for the app's native libcertutils (CertUtils natives): certificate and key conversion done
 * with the system OpenSSL libcrypto. a(byte[]) is the app's hidden-string decoder; this stand-in decodes
 * nothing and returns its input unchanged. */
#include <jni.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/provider.h>
#include <openssl/x509.h>

#define FN(n) Java_it_valrevan_sstpvpnclient_CertUtils_##n

/* Copies a Java byte[] into a memory BIO (NULL if the array is null). */
static BIO *bio_from(JNIEnv *env, jbyteArray a) {
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    if (!p) return NULL;
    BIO *b = BIO_new(BIO_s_mem());
    if (b && n > 0) BIO_write(b, p, n);
    if (b) BIO_set_flags(b, BIO_FLAGS_NONCLEAR_RST);   /* BIO_reset rewinds instead of emptying */
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
    return b;
}

/* Turns the contents of a memory BIO into a Java String and frees it. */
static jstring bio_string(JNIEnv *env, BIO *b) {
    char *p; long n = BIO_get_mem_data(b, &p);
    char *s = OPENSSL_malloc(n + 1);
    jstring r = NULL;
    if (s) { memcpy(s, p, n); s[n] = 0; r = (*env)->NewStringUTF(env, s); OPENSSL_free(s); }
    BIO_free(b);
    return r;
}

static char *dup_jstr(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = OPENSSL_strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Password callback: never prompts on a terminal, hands over the supplied password (maybe ""). */
static int pw_cb(char *buf, int size, int rw, void *u) {
    (void)rw;
    int n = u ? (int)strlen(u) : 0;
    if (n > size) n = size;
    if (n) memcpy(buf, u, n);
    return n;
}

static void providers(void) {
    static int done;
    if (!done) { done = 1; OSSL_PROVIDER_load(NULL, "legacy"); OSSL_PROVIDER_load(NULL, "default"); }
}

JNIEXPORT jstring JNICALL FN(_1x509ToPem)(JNIEnv *env, jclass c, jbyteArray der) {
    (void)c;
    BIO *in = bio_from(env, der);
    if (!in) return NULL;
    X509 *x = d2i_X509_bio(in, NULL);
    BIO_free(in);
    if (!x) { ERR_clear_error(); return NULL; }
    BIO *out = BIO_new(BIO_s_mem());
    PEM_write_bio_X509(out, x);
    X509_free(x);
    return bio_string(env, out);
}

JNIEXPORT jstring JNICALL FN(_1pkcs12ToPem)(JNIEnv *env, jclass c, jbyteArray data, jstring pwd) {
    (void)c;
    providers();
    BIO *in = bio_from(env, data);
    if (!in) return NULL;
    PKCS12 *p12 = d2i_PKCS12_bio(in, NULL);
    BIO_free(in);
    if (!p12) { ERR_clear_error(); return NULL; }
    char *pw = dup_jstr(env, pwd);
    EVP_PKEY *key = NULL; X509 *cert = NULL; STACK_OF(X509) *ca = NULL;
    int ok = PKCS12_parse(p12, pw, &key, &cert, &ca);
    PKCS12_free(p12); OPENSSL_free(pw);
    if (!ok) { ERR_clear_error(); return NULL; }
    BIO *out = BIO_new(BIO_s_mem());
    if (cert) PEM_write_bio_X509(out, cert);                     /* certificates first ... */
    for (int i = 0; ca && i < sk_X509_num(ca); i++) PEM_write_bio_X509(out, sk_X509_value(ca, i));
    if (key) PEM_write_bio_PrivateKey(out, key, NULL, NULL, 0, NULL, NULL); /* ... then the key */
    X509_free(cert); EVP_PKEY_free(key); sk_X509_pop_free(ca, X509_free);
    return bio_string(env, out);
}

JNIEXPORT jstring JNICALL FN(_1getPemX509DN)(JNIEnv *env, jclass c, jbyteArray data) {
    (void)c;
    BIO *in = bio_from(env, data);
    if (!in) return NULL;
    X509 *x = PEM_read_bio_X509(in, NULL, pw_cb, NULL);
    if (!x) { BIO_reset(in); x = d2i_X509_bio(in, NULL); }
    BIO_free(in);
    if (!x) { ERR_clear_error(); return NULL; }
    char *s = X509_NAME_oneline(X509_get_subject_name(x), NULL, 0);   /* "/C=../O=../CN=.." */
    X509_free(x);
    jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
    OPENSSL_free(s);
    return r;
}

/* Reads a private key given as PEM (plain or encrypted, any form) or DER (PKCS#1/#8, plain or encrypted). */
static EVP_PKEY *read_key(JNIEnv *env, jbyteArray data, jstring pwd) {
    providers();
    BIO *in = bio_from(env, data);
    if (!in) return NULL;
    char *pw = dup_jstr(env, pwd);
    EVP_PKEY *k = PEM_read_bio_PrivateKey(in, NULL, pw_cb, pw);
    if (!k) { BIO_reset(in); k = d2i_PrivateKey_bio(in, NULL); }
    if (!k) {
        BIO_reset(in);
        X509_SIG *p8 = d2i_PKCS8_bio(in, NULL);
        if (p8) {
            PKCS8_PRIV_KEY_INFO *inf = PKCS8_decrypt(p8, pw, (int)strlen(pw));
            if (inf) { k = EVP_PKCS82PKEY(inf); PKCS8_PRIV_KEY_INFO_free(inf); }
            X509_SIG_free(p8);
        }
    }
    BIO_free(in); OPENSSL_free(pw);
    ERR_clear_error();
    return k;
}

JNIEXPORT jstring JNICALL FN(_1rsaToPem)(JNIEnv *env, jclass c, jbyteArray data, jstring pwd) {
    (void)c;
    EVP_PKEY *k = read_key(env, data, pwd);
    if (!k) return NULL;
    if (EVP_PKEY_get_base_id(k) != EVP_PKEY_RSA) { EVP_PKEY_free(k); return NULL; }
    BIO *out = BIO_new(BIO_s_mem());
    int ok = PEM_write_bio_PrivateKey_traditional(out, k, NULL, NULL, 0, NULL, NULL); /* RSA PRIVATE KEY */
    EVP_PKEY_free(k);
    if (!ok) { BIO_free(out); ERR_clear_error(); return NULL; }
    return bio_string(env, out);
}

JNIEXPORT jstring JNICALL FN(_1pkcs8ToPem)(JNIEnv *env, jclass c, jbyteArray data, jstring pwd) {
    (void)c;
    EVP_PKEY *k = read_key(env, data, pwd);
    if (!k) return NULL;
    BIO *out = BIO_new(BIO_s_mem());
    int ok = PEM_write_bio_PKCS8PrivateKey(out, k, NULL, NULL, 0, NULL, NULL);          /* PRIVATE KEY */
    EVP_PKEY_free(k);
    if (!ok) { BIO_free(out); ERR_clear_error(); return NULL; }
    return bio_string(env, out);
}

/* The app's hidden-string decoder. Deliberately decodes nothing: returns its input unchanged. */
JNIEXPORT jbyteArray JNICALL FN(a)(JNIEnv *env, jclass c, jbyteArray input) {
    (void)env; (void)c;
    return input;
}
