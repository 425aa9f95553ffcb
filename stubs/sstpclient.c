/* Stand-in for the native SSTP engine (libsstpclient): NO TLS, NO SSTP, NO PPP. The "link" is one plain
 * TCP connection to host:port (directly, or through the configured HTTP CONNECT / SOCKS5 proxy) to the
 * server stand-in stubs/sstp_server.py, spoken in its line protocol:
 *   -> HELLO <user> <password>     <- DENY <reason> | ADDR/PEER/ADDR6/PEER6/DNS/ROUTE/DOMAIN/SEARCH..., UP
 *   -> ECHO <n> (every 10 s with send-lcp-echo-packets)   <- ECHO <n>
 * It implements the 18 SSTPClient natives and the session loop. No packets are
 * relayed through the tun descriptor; byte counters count real socket traffic. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define FN(n) Java_it_valrevan_sstpvpnclient_SSTPClient_##n
#define ECHO_MS 10000

/* ---- argument vector (SstpProfile.toCommandLineArgs) ---- */
enum { A_HOST, A_PORT, A_LPORT, A_MTU, A_MSS, A_RMAX, A_RETRY, A_TIMEOUT,
       A_HP_ADDR, A_HP_PORT, A_HP_USER, A_HP_PASS, A_HP_RETRY, A_HP_VER, A_HP_UA, A_HP_HOST, A_HP_CNAME, A_HP_CVAL,
       A_SP_ADDR, A_SP_PORT, A_SP_USER, A_SP_PASS, A_SP_RETRY, A_CA, A_SRVCERT, A_CCERT, A_CKEY, A_LOGLEVEL,
       A_NVALUED, /* bare flags follow */
       A_MSCHAP = A_NVALUED, A_CHAP, A_PAP, A_ECHO, A_IPV6, A_N };
static const char *const KEYS[A_N] = {
    "host", "port", "local-port", "tun-mtu", "mssfix", "connect-retry-max", "connect-retry", "connect-timeout",
    "http-proxy-address", "http-proxy-port", "http-proxy-user", "http-proxy-password", "http-proxy-retry",
    "http-proxy-version", "http-proxy-user-agent", "http-proxy-opt-host", "http-proxy-opt-custom-name",
    "http-proxy-opt-custom-value", "socks-proxy-address", "socks-proxy-port", "socks-proxy-user",
    "socks-proxy-password", "socks-proxy-retry", "ca-cert", "server-cert", "client-cert", "client-key",
    "log-level", "enable-mschapv2", "enable-chap", "enable-pap", "send-lcp-echo-packets", "enable-ipv6" };
typedef struct { int has[A_N]; char *val[A_N]; } cfg_t;
static const char *V(const cfg_t *c, int k) { return c->has[k] && c->val[k] ? c->val[k] : ""; }
static int I(const cfg_t *c, int k, int def) { return c->has[k] && c->val[k] && *c->val[k] ? atoi(c->val[k]) : def; }

/* ---- the one global session slot ---- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;   /* never held across a JNI callback */
static struct {
    jobject owner;              /* global ref to the SSTPClient of the current / last session */
    jweak pending_stop;         /* instance whose disconnect() came before its startSSTP */
    atomic_int running, paused, stop, reconnect_req, state;
    atomic_llong s_rd, s_wr, t_rd, t_wr;
    char v4l[64], v4r[64], v6l[64], v6r[64];
    int sock, tun;
    int wake[2];
} S = { .sock = -1, .tun = -1, .wake = { -1, -1 } };

/* ---- JNI context of the running startSSTP (used only on that thread) ---- */
static struct {
    JNIEnv *env; jobject thiz;
    jmethodID setState, log, protect, addAddr, addDns, addRoute, addSearch, setDomain, setMtu, openTun, closeTun,
        userAuth, passphrase, toString;
} J;

static long long now_ms(void) {
    struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}
static void wake(void) { char c = 1; if (write(S.wake[1], &c, 1) < 0) { /* pipe full: already woken */ } }
static void drain(void) { char b[64]; while (read(S.wake[0], b, sizeof b) > 0) {} }

static int owns(JNIEnv *env, jobject thiz) { return S.owner && (*env)->IsSameObject(env, S.owner, thiz); }

/* Logs a line through onLogMessage; an exception there is only cleared. */
static void logf_(const char *fmt, ...) {
    char buf[1024]; va_list ap; va_start(ap, fmt); vsnprintf(buf, sizeof buf, fmt, ap); va_end(ap);
    JNIEnv *env = J.env;
    jstring s = (*env)->NewStringUTF(env, buf);
    if (s) { (*env)->CallVoidMethod(env, J.thiz, J.log, s); (*env)->DeleteLocalRef(env, s); }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* After every callback: describe, clear and log a pending throwable; returns 1 if there was one. */
static int exc(void) {
    JNIEnv *env = J.env;
    if (!(*env)->ExceptionCheck(env)) return 0;
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    jstring s = t ? (jstring)(*env)->CallObjectMethod(env, t, J.toString) : NULL;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); s = NULL; }
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    logf_("stand-in: callback failed: %s", c ? c : "(unknown throwable)");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    if (s) (*env)->DeleteLocalRef(env, s);
    if (t) (*env)->DeleteLocalRef(env, t);
    return 1;
}

static void set_state(int code) {
    S.state = code;
    (*J.env)->CallVoidMethod(J.env, J.thiz, J.setState, (jint)code);
    exc();
}

/* Calls a void callback taking one string; returns 0 on success. */
static int cb_str(jmethodID m, const char *a) {
    JNIEnv *env = J.env; jstring s = (*env)->NewStringUTF(env, a);
    if (!s) return exc(), -1;
    (*env)->CallVoidMethod(env, J.thiz, m, s); (*env)->DeleteLocalRef(env, s);
    return exc() ? -1 : 0;
}

/* ---- interruptible I/O ---- */
static int c_interrupted(void) { return S.stop || S.paused; }
static int c_resumed(void) { return S.stop || !S.paused; }

/* Waits for ev on fd (fd < 0: just sleep). 1 = ready, 0 = timeout, -1 = cond() became true or error. */
static int wait_io(int fd, short ev, int ms, int (*cond)(void)) {
    long long end = ms < 0 ? -1 : now_ms() + ms;
    for (;;) {
        if (cond && cond()) return -1;
        int t = -1;
        if (end >= 0) { long long d = end - now_ms(); if (d <= 0) return 0; t = (int)d; }
        struct pollfd p[2] = { { S.wake[0], POLLIN, 0 }, { fd, ev, 0 } };
        int r = poll(p, fd >= 0 ? 2 : 1, t);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) return -1;
        if (p[0].revents) drain();
        if (fd >= 0 && p[1].revents) return 1;
    }
}

static int send_all(int fd, const void *buf, size_t n, int ms) {
    const char *p = buf;
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL | MSG_DONTWAIT);
        if (w > 0) { p += w; n -= (size_t)w; S.s_wr += w; S.t_wr += w; continue; }
        if (w < 0 && (errno == EAGAIN || errno == EINTR)) { if (wait_io(fd, POLLOUT, ms, c_interrupted) != 1) return -1; continue; }
        return -1;
    }
    return 0;
}
static ssize_t recv_some(int fd, void *buf, size_t n, int ms) {
    for (;;) {
        ssize_t r = recv(fd, buf, n, MSG_DONTWAIT);
        if (r > 0) { S.s_rd += r; S.t_rd += r; return r; }
        if (r == 0) return 0;
        if (errno != EAGAIN && errno != EINTR) return -1;
        if (wait_io(fd, POLLIN, ms, c_interrupted) != 1) return -1;
    }
}

typedef struct { char b[8192]; size_t n; } lbuf_t;
/* Reads one line (without CR/LF) into out; -1 on EOF, error, timeout or interruption. */
static int read_line(int fd, lbuf_t *lb, char *out, size_t outsz, int ms) {
    for (;;) {
        char *nl = memchr(lb->b, '\n', lb->n);
        if (nl) {
            size_t len = (size_t)(nl - lb->b), k = len < outsz - 1 ? len : outsz - 1;
            memcpy(out, lb->b, k); out[k] = 0;
            if (k && out[k - 1] == '\r') out[k - 1] = 0;
            memmove(lb->b, nl + 1, lb->n - len - 1); lb->n -= len + 1;
            return (int)k;
        }
        if (lb->n == sizeof lb->b) return -1;
        ssize_t r = recv_some(fd, lb->b + lb->n, sizeof lb->b - lb->n, ms);
        if (r <= 0) return -1;
        lb->n += (size_t)r;
    }
}

static void b64(const char *in, char *out) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), i; char *o = out;
    for (i = 0; i + 2 < n; i += 3) {
        unsigned v = (unsigned char)in[i] << 16 | (unsigned char)in[i + 1] << 8 | (unsigned char)in[i + 2];
        *o++ = t[v >> 18]; *o++ = t[v >> 12 & 63]; *o++ = t[v >> 6 & 63]; *o++ = t[v & 63];
    }
    if (i < n) {
        unsigned v = (unsigned char)in[i] << 16 | (i + 1 < n ? (unsigned char)in[i + 1] << 8 : 0);
        *o++ = t[v >> 18]; *o++ = t[v >> 12 & 63]; *o++ = i + 1 < n ? t[v >> 6 & 63] : '='; *o++ = '=';
    }
    *o = 0;
}

static void close_sock(void) {
    pthread_mutex_lock(&mu); int s = S.sock; S.sock = -1; pthread_mutex_unlock(&mu);
    if (s >= 0) close(s);
}
static void close_tun(void) {
    pthread_mutex_lock(&mu); int t = S.tun; S.tun = -1; pthread_mutex_unlock(&mu);
    if (t >= 0) close(t);
}

/* ---- one connect attempt: TCP (+ proxy), returns the socket or -1 with err filled ---- */
static int proxy_http(int fd, const cfg_t *c, const char *host, const char *port, int ms, char *err, size_t el) {
    char req[4096], auth[1024], hp[600];
    snprintf(hp, sizeof hp, strchr(host, ':') ? "[%s]:%s" : "%s:%s", host, port);
    int n = snprintf(req, sizeof req, "CONNECT %s HTTP/%s\r\nHost: %s\r\n", hp,
                     *V(c, A_HP_VER) ? V(c, A_HP_VER) : "1.0", *V(c, A_HP_HOST) ? V(c, A_HP_HOST) : hp);
    if (*V(c, A_HP_UA)) n += snprintf(req + n, sizeof req - n, "User-Agent: %s\r\n", V(c, A_HP_UA));
    if (*V(c, A_HP_CNAME)) n += snprintf(req + n, sizeof req - n, "%s: %s\r\n", V(c, A_HP_CNAME), V(c, A_HP_CVAL));
    if (*V(c, A_HP_USER) && n < (int)sizeof req) {
        char up[700]; snprintf(up, sizeof up, "%s:%s", V(c, A_HP_USER), V(c, A_HP_PASS)); b64(up, auth);
        n += snprintf(req + n, sizeof req - n, "Proxy-Authorization: Basic %s\r\n", auth);
    }
    if (n >= (int)sizeof req - 2) { snprintf(err, el, "HTTP proxy request too long"); return -1; }
    n += snprintf(req + n, sizeof req - n, "\r\n");
    lbuf_t lb = { .n = 0 }; char line[1024];
    if (send_all(fd, req, (size_t)n, ms) < 0 || read_line(fd, &lb, line, sizeof line, ms) < 0) {
        snprintf(err, el, "HTTP proxy: no answer"); return -1;
    }
    int code = 0; sscanf(line, "HTTP/%*s %d", &code);
    if (code != 200) { snprintf(err, el, "HTTP proxy refused CONNECT: %.200s", line); return -1; }
    char h[1024];
    do { if (read_line(fd, &lb, h, sizeof h, ms) < 0) { snprintf(err, el, "HTTP proxy: truncated answer"); return -1; } } while (*h);
    return 0;
}

static int read_n(int fd, unsigned char *b, size_t n, int ms) {
    while (n) { ssize_t r = recv_some(fd, b, n, ms); if (r <= 0) return -1; b += r; n -= (size_t)r; }
    return 0;
}
static int proxy_socks(int fd, const cfg_t *c, const char *host, const char *port, int ms, char *err, size_t el) {
    unsigned char b[600]; const char *u = V(c, A_SP_USER), *pw = V(c, A_SP_PASS);
    size_t hl = strlen(host), ul = strlen(u), pl = strlen(pw);
    if (hl > 255 || ul > 255 || pl > 255) { snprintf(err, el, "SOCKS5: name too long"); return -1; }
    unsigned char hello[4] = { 5, *u ? 2 : 1, *u ? 2 : 0, 0 };
    if (send_all(fd, hello, *u ? 4 : 3, ms) < 0 || read_n(fd, b, 2, ms) < 0 || b[0] != 5) { snprintf(err, el, "SOCKS5: no answer"); return -1; }
    if (b[1] == 2 && *u) {                               /* RFC 1929 user/password */
        size_t k = 0; b[k++] = 1; b[k++] = (unsigned char)ul; memcpy(b + k, u, ul); k += ul;
        b[k++] = (unsigned char)pl; memcpy(b + k, pw, pl); k += pl;
        if (send_all(fd, b, k, ms) < 0 || read_n(fd, b, 2, ms) < 0 || b[1] != 0) { snprintf(err, el, "SOCKS5: authentication failed"); return -1; }
    } else if (b[1] != 0) { snprintf(err, el, "SOCKS5: no acceptable auth method"); return -1; }
    size_t k = 0; int p = atoi(port);
    b[k++] = 5; b[k++] = 1; b[k++] = 0; b[k++] = 3; b[k++] = (unsigned char)hl; memcpy(b + k, host, hl); k += hl;
    b[k++] = (unsigned char)(p >> 8); b[k++] = (unsigned char)p;
    if (send_all(fd, b, k, ms) < 0 || read_n(fd, b, 4, ms) < 0) { snprintf(err, el, "SOCKS5: no answer to CONNECT"); return -1; }
    if (b[1] != 0) { snprintf(err, el, "SOCKS5: CONNECT failed, reply %d", b[1]); return -1; }
    size_t rest = b[3] == 1 ? 4 : b[3] == 4 ? 16 : 0;
    if (b[3] == 3) { if (read_n(fd, b, 1, ms) < 0) return -1; rest = b[0]; }
    if (read_n(fd, b, rest + 2, ms) < 0) { snprintf(err, el, "SOCKS5: truncated reply"); return -1; }
    return 0;
}

static int do_connect(const cfg_t *c, char *err, size_t el) {
    const char *host = V(c, A_HOST), *port = *V(c, A_PORT) ? V(c, A_PORT) : "443";
    int socks = c->has[A_SP_ADDR] && *V(c, A_SP_ADDR), http = !socks && c->has[A_HP_ADDR] && *V(c, A_HP_ADDR);
    const char *dial_host = socks ? V(c, A_SP_ADDR) : http ? V(c, A_HP_ADDR) : host;
    const char *dial_port = socks ? (*V(c, A_SP_PORT) ? V(c, A_SP_PORT) : "1080") : http ? (*V(c, A_HP_PORT) ? V(c, A_HP_PORT) : "8080") : port;
    int ms = I(c, A_TIMEOUT, 10) * 1000; if (ms <= 0) ms = 10000;
    logf_("stand-in: connecting to %s:%s%s%s", dial_host, dial_port, socks ? " (SOCKS5 proxy for " : http ? " (HTTP proxy for " : "",
          socks || http ? host : "");
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai = NULL, *a;
    int g = getaddrinfo(dial_host, dial_port, &hints, &ai);
    if (g) { snprintf(err, el, "cannot resolve %s: %s", dial_host, gai_strerror(g)); return -1; }
    int fd = -1;
    snprintf(err, el, "no address for %s", dial_host);
    for (a = ai; a && !S.stop && !S.paused; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC | SOCK_NONBLOCK, a->ai_protocol);
        if (fd < 0) { snprintf(err, el, "socket: %s", strerror(errno)); continue; }
        (*J.env)->CallVoidMethod(J.env, J.thiz, J.protect, (jint)fd);
        if (exc()) { close(fd); fd = -1; snprintf(err, el, "protectSocketFd failed"); break; }
        pthread_mutex_lock(&mu); S.sock = fd; pthread_mutex_unlock(&mu);   /* disconnect() may shut it down */
        int ok = 0;
        if (c->has[A_LPORT] && I(c, A_LPORT, 0) > 0) {
            struct sockaddr_storage ss = { .ss_family = (sa_family_t)a->ai_family };
            int one = 1; setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
            if (a->ai_family == AF_INET6) ((struct sockaddr_in6 *)&ss)->sin6_port = htons((uint16_t)I(c, A_LPORT, 0));
            else ((struct sockaddr_in *)&ss)->sin_port = htons((uint16_t)I(c, A_LPORT, 0));
            if (bind(fd, (struct sockaddr *)&ss, a->ai_family == AF_INET6 ? sizeof(struct sockaddr_in6) : sizeof(struct sockaddr_in)) < 0) {
                snprintf(err, el, "bind local-port %s: %s", V(c, A_LPORT), strerror(errno)); goto fail;
            }
        }
        if (connect(fd, a->ai_addr, a->ai_addrlen) < 0) {
            if (errno != EINPROGRESS) { snprintf(err, el, "connect %s:%s: %s", dial_host, dial_port, strerror(errno)); goto fail; }
            int w = wait_io(fd, POLLOUT, ms, c_interrupted);
            if (w == 0) { snprintf(err, el, "connect %s:%s: timed out after %d s", dial_host, dial_port, ms / 1000); goto fail; }
            if (w < 0) { snprintf(err, el, "connect %s:%s: interrupted", dial_host, dial_port); goto fail; }
            int e = 0; socklen_t l = sizeof e; getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &l);
            if (e) { snprintf(err, el, "connect %s:%s: %s", dial_host, dial_port, strerror(e)); goto fail; }
        }
        ok = socks ? proxy_socks(fd, c, host, port, ms, err, el) == 0 : http ? proxy_http(fd, c, host, port, ms, err, el) == 0 : 1;
        if (ok) break;
    fail:
        close_sock(); fd = -1;
        if (socks || http) break;          /* the proxy answered (or not): no other address would help */
    }
    freeaddrinfo(ai);
    return fd;
}

/* ---- handshake; 0 ok, 1 denied/fatal, -1 link failure ---- */
static int handshake(int fd, const cfg_t *c, const char *user, const char *pass) {
    int ms = I(c, A_TIMEOUT, 10) * 1000; if (ms <= 0) ms = 10000;
    char line[1200], a[256], g[256]; int p, m;
    snprintf(line, sizeof line, "HELLO %s %s\n", user, pass);
    if (send_all(fd, line, strlen(line), ms) < 0) return -1;
    lbuf_t *lb = calloc(1, sizeof *lb);
    if (!lb) return -1;
    int rc = -1, v6 = c->has[A_IPV6];
    pthread_mutex_lock(&mu); S.v4l[0] = S.v4r[0] = S.v6l[0] = S.v6r[0] = 0; pthread_mutex_unlock(&mu);
    while (read_line(fd, lb, line, sizeof line, ms) >= 0) {
        JNIEnv *env = J.env; int bad = 0;
        char kw[16] = ""; int is6;
        sscanf(line, "%15s", kw);
        is6 = kw[4] == '6';
        if (!strcmp(kw, "DENY")) { logf_("stand-in: server denied access:%s", line + 4); rc = 1; break; }
        if (!strcmp(kw, "UP")) { rc = 0; break; }
        if ((!strcmp(kw, "ADDR") || (v6 && !strcmp(kw, "ADDR6"))) && sscanf(line, "%*s %255s %d", a, &p) == 2) {
            jstring s = (*env)->NewStringUTF(env, a);
            if (s) { (*env)->CallVoidMethod(env, J.thiz, J.addAddr, s, (jint)p); (*env)->DeleteLocalRef(env, s); }
            bad = exc();
            pthread_mutex_lock(&mu); snprintf(is6 ? S.v6l : S.v4l, sizeof S.v4l, "%.63s", a); pthread_mutex_unlock(&mu);
        } else if ((!strcmp(kw, "PEER") || (v6 && !strcmp(kw, "PEER6"))) && sscanf(line, "%*s %255s", a) == 1) {
            pthread_mutex_lock(&mu); snprintf(is6 ? S.v6r : S.v4r, sizeof S.v4r, "%.63s", a); pthread_mutex_unlock(&mu);
        } else if (!strcmp(kw, "DNS") && sscanf(line, "%*s %255s", a) == 1) bad = cb_str(J.addDns, a);
        else if (!strcmp(kw, "ROUTE") && sscanf(line, "%*s %255s %d %255s %d", a, &p, g, &m) == 4) {
            jstring s = (*env)->NewStringUTF(env, a), t = (*env)->NewStringUTF(env, g);
            if (s && t) (*env)->CallVoidMethod(env, J.thiz, J.addRoute, s, (jint)p, t, (jint)m);
            if (s) (*env)->DeleteLocalRef(env, s);
            if (t) (*env)->DeleteLocalRef(env, t);
            bad = exc();
        } else if (!strcmp(kw, "DOMAIN") && line[6] == ' ') bad = cb_str(J.setDomain, line + 7);
        else if (!strcmp(kw, "SEARCH") && line[6] == ' ') bad = cb_str(J.addSearch, line + 7);
        else if (!strcmp(kw, "ADDR6") || !strcmp(kw, "PEER6")) logf_("stand-in: ignoring %.200s (enable-ipv6 not set)", line);
        else if (strcmp(kw, "ECHO")) logf_("stand-in: ignoring unknown server line: %.200s", line);
        if (bad) { rc = 1; break; }
    }
    free(lb);
    if (rc < 0) logf_("stand-in: link lost during handshake");
    return rc;
}

/* ---- startSSTP ---- */
static int parse_args(JNIEnv *env, jobjectArray args, cfg_t *c) {
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *k = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        int idx = -1;
        for (int j = 0; k && j < A_N; j++) if (!strcmp(k, KEYS[j])) { idx = j; break; }
        if (idx < 0) logf_("stand-in: unknown argument '%.100s'", k ? k : "(null)");
        if (k) (*env)->ReleaseStringUTFChars(env, s, k);
        if (s) (*env)->DeleteLocalRef(env, s);
        if (idx < 0) return -1;
        c->has[idx] = 1;
        if (idx >= A_NVALUED) continue;
        if (++i >= n) { logf_("stand-in: argument '%s' has no value", KEYS[idx]); return -1; }
        s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *v = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        free(c->val[idx]); c->val[idx] = v ? strdup(v) : NULL;
        if (v) (*env)->ReleaseStringUTFChars(env, s, v);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    if (!*V(c, A_HOST)) { logf_("stand-in: no host given"); return -1; }
    return 0;
}

/* Calls getUserAuth/getPassphrase-style callbacks with fresh 256-byte arrays; copies up to the first NUL. */
static int ask(jmethodID m, char *u, char *p) {
    JNIEnv *env = J.env;
    jbyteArray a = (*env)->NewByteArray(env, 256), b = p ? (*env)->NewByteArray(env, 256) : NULL;
    if (!a || (p && !b)) return exc(), -1;
    if (p) (*env)->CallVoidMethod(env, J.thiz, m, a, b); else (*env)->CallVoidMethod(env, J.thiz, m, a);
    int bad = exc();
    jbyte tmp[257] = { 0 };
    (*env)->GetByteArrayRegion(env, a, 0, 256, tmp); memcpy(u, tmp, 256); u[256] = 0;
    if (p) { memset(tmp, 0, sizeof tmp); (*env)->GetByteArrayRegion(env, b, 0, 256, tmp); memcpy(p, tmp, 256); p[256] = 0; }
    (*env)->DeleteLocalRef(env, a); if (b) (*env)->DeleteLocalRef(env, b);
    for (char *q = u; *q; q++) if (*q == '\n' || *q == '\r') *q = ' ';
    for (char *q = p; q && *q; q++) if (*q == '\n' || *q == '\r') *q = ' ';
    return bad ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(startSSTP)(JNIEnv *env, jobject thiz, jobjectArray args) {
    jclass cls = (*env)->GetObjectClass(env, thiz), tc = (*env)->FindClass(env, "java/lang/Throwable");
    J.env = env; J.thiz = thiz;
#define M(f, n, d) if (!(J.f = (*env)->GetMethodID(env, cls, n, d))) return -1;
    M(setState, "onSetState", "(I)V") M(log, "onLogMessage", "(Ljava/lang/String;)V") M(protect, "protectSocketFd", "(I)V")
    M(addAddr, "addTunAddress", "(Ljava/lang/String;I)V") M(addDns, "addTunDns", "(Ljava/lang/String;)V")
    M(addRoute, "addTunRoute", "(Ljava/lang/String;ILjava/lang/String;I)V") M(addSearch, "addTunDomainSearch", "(Ljava/lang/String;)V")
    M(setDomain, "setTunDomain", "(Ljava/lang/String;)V") M(setMtu, "setTunMtu", "(I)V") M(openTun, "openTun", "()I")
    M(closeTun, "closeTun", "()V") M(userAuth, "getUserAuth", "([B[B)V") M(passphrase, "getPassphrase", "([B)V")
#undef M
    if (!tc || !(J.toString = (*env)->GetMethodID(env, tc, "toString", "()Ljava/lang/String;"))) return -1;

    /* claim the slot */
    pthread_mutex_lock(&mu);
    if (S.running) { pthread_mutex_unlock(&mu); logf_("stand-in: another session is running"); return -1; }
    if (S.owner) (*env)->DeleteGlobalRef(env, S.owner);
    S.owner = (*env)->NewGlobalRef(env, thiz);
    S.running = 1; S.paused = 0; S.reconnect_req = 0; S.state = 0; S.stop = 0;
    S.s_rd = S.s_wr = S.t_rd = S.t_wr = 0; S.sock = -1; S.tun = -1;
    S.v4l[0] = S.v4r[0] = S.v6l[0] = S.v6r[0] = 0;
    if (S.pending_stop && (*env)->IsSameObject(env, S.pending_stop, thiz)) S.stop = 1;
    if (S.pending_stop) { (*env)->DeleteWeakGlobalRef(env, S.pending_stop); S.pending_stop = NULL; }
    drain();
    pthread_mutex_unlock(&mu);

    cfg_t *c = calloc(1, sizeof *c);
    int rc = 1, attempt = 0, code;
    char err[512], user[257], pass[257];
    long long next_echo = 0;
    if (!c) goto teardown;
    if (S.stop) { rc = 0; goto teardown; }
    if (parse_args(env, args, c) < 0) { set_state(1); rc = -1; goto teardown; }

    set_state(1);
    logf_("stand-in: plain TCP to %s:%s (no TLS/SSTP/PPP)", V(c, A_HOST), *V(c, A_PORT) ? V(c, A_PORT) : "443");
    if (c->has[A_CA] || c->has[A_SRVCERT] || c->has[A_CCERT]) logf_("stand-in: certificate arguments are ignored");
    if (c->has[A_SP_ADDR] && c->has[A_HP_ADDR]) logf_("stand-in: both HTTP and SOCKS proxy given; using SOCKS");

connect:                                             /* connect attempt with retries */
    for (;;) {
        if (S.stop) { rc = 0; goto teardown; }
        if (S.paused) goto pause;
        int fd = do_connect(c, err, sizeof err);
        if (fd >= 0) {
            /* passphrase */
            if (c->has[A_CKEY] && strstr(V(c, A_CKEY), "ENCRYPTED")) {
                if (ask(J.passphrase, pass, NULL) < 0) goto teardown;
                if (S.stop) { rc = 0; goto teardown; }
                logf_("stand-in: key passphrase received (the stand-in does no TLS and does not use it)");
            }
            /* credentials */
            user[0] = pass[0] = 0;
            if (c->has[A_MSCHAP] || c->has[A_CHAP] || c->has[A_PAP]) {
                if (ask(J.userAuth, user, pass) < 0) goto teardown;
                if (S.stop) { rc = 0; goto teardown; }
                if (!*user) { logf_("stand-in: no credentials"); goto teardown; }
            }
            if (S.paused) goto pause;
            /* handshake */
            int h = handshake(fd, c, user, pass);
            memset(pass, 0, sizeof pass);
            if (h > 0) goto teardown;
            if (h == 0) break;
            snprintf(err, sizeof err, "server closed the link during the handshake");
            close_sock();
        }
        if (S.stop) { rc = 0; goto teardown; }
        if (S.paused) goto pause;
        logf_("stand-in: %s", err);
        if (attempt >= I(c, A_RMAX, 0)) goto teardown;
        attempt++;
        set_state(4);
        int delay = I(c, A_RETRY, 5);
        logf_("stand-in: retry %d of %d in %d s", attempt, I(c, A_RMAX, 0), delay);
        wait_io(-1, 0, (delay < 0 ? 0 : delay) * 1000, c_interrupted);
    }
    if (c->has[A_MTU]) { (*env)->CallVoidMethod(env, thiz, J.setMtu, (jint)I(c, A_MTU, 0)); if (exc()) goto teardown; }

    /* open the tunnel */
    {
        jint t = (*env)->CallIntMethod(env, thiz, J.openTun);
        if (exc()) t = -1;
        if (t < 0) { logf_("stand-in: openTun failed"); goto teardown; }
        pthread_mutex_lock(&mu); S.tun = t; pthread_mutex_unlock(&mu);
    }
    /* connected */
    attempt = 0; S.reconnect_req = 0;
    S.s_rd = 0; S.s_wr = 0;
    set_state(2);
    next_echo = now_ms() + ECHO_MS;

    /* connected loop */
    for (;;) {
        if (S.stop) { rc = 0; goto teardown; }
        if (S.paused) goto pause;
        if (S.reconnect_req) { logf_("stand-in: reconnect requested"); code = 4; goto restart; }
        int fd = S.sock, t = -1;
        if (c->has[A_ECHO]) { long long d = next_echo - now_ms(); t = d < 0 ? 0 : (int)d; }
        struct pollfd p[2] = { { S.wake[0], POLLIN, 0 }, { fd, POLLIN, 0 } };
        int r = poll(p, 2, t);
        if (r < 0 && errno != EINTR) { logf_("stand-in: poll: %s", strerror(errno)); goto teardown; }
        if (r > 0 && p[0].revents) drain();
        if (r > 0 && p[1].revents) {
            char buf[4096];
            ssize_t n = recv(fd, buf, sizeof buf, MSG_DONTWAIT);
            if (n > 0) { S.s_rd += n; S.t_rd += n; }
            else if (n == 0 || (errno != EAGAIN && errno != EINTR)) {
                if (S.stop) { rc = 0; goto teardown; }
                logf_("stand-in: link lost (%s)", n == 0 ? "closed by server" : strerror(errno));
                if (I(c, A_RMAX, 0) > 0) { code = 4; goto restart; }
                goto teardown;
            }
        }
        if (c->has[A_ECHO] && now_ms() >= next_echo) {
            static unsigned seq;
            char e[32]; snprintf(e, sizeof e, "ECHO %u\n", ++seq);
            send_all(fd, e, strlen(e), 1000);
            next_echo = now_ms() + ECHO_MS;
        }
    }

pause:
    set_state(5);
    close_sock();
    close_tun();
    (*env)->CallVoidMethod(env, thiz, J.closeTun); exc();
    set_state(6);
    wait_io(-1, 0, -1, c_resumed);
    if (S.stop) { rc = 0; goto teardown; }
    set_state(1);
    attempt = 0;
    goto connect;

restart:
    set_state(code);
    close_sock();
    close_tun();
    (*env)->CallVoidMethod(env, thiz, J.closeTun); exc();
    S.reconnect_req = 0; attempt = 0;
    goto connect;

teardown:                                            /* the held tun fd is left for run()/closeFd */
    if (S.state != 3) set_state(3);
    close_sock();
    set_state(0);
    if (c) { for (int i = 0; i < A_N; i++) free(c->val[i]); free(c); }
    pthread_mutex_lock(&mu);
    S.paused = 0;
    S.running = 0;
    pthread_mutex_unlock(&mu);
    return rc;
}

/* ---- control calls (any thread; never block, never call back) ---- */
JNIEXPORT void JNICALL FN(disconnect)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mu);
    if (S.running && owns(env, thiz)) {
        S.stop = 1; S.paused = 0;
        if (S.sock >= 0) shutdown(S.sock, SHUT_RDWR);
        wake();
    } else {
        if (S.pending_stop) (*env)->DeleteWeakGlobalRef(env, S.pending_stop);
        S.pending_stop = (*env)->NewWeakGlobalRef(env, thiz);
    }
    pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mu);
    if (S.running && owns(env, thiz) && !S.paused && !S.stop) { S.paused = 1; wake(); }
    pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mu);
    if (S.running && owns(env, thiz) && S.paused) { S.paused = 0; wake(); }
    pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL FN(reconnect)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&mu);
    if (S.running && owns(env, thiz) && S.state == 2) { S.reconnect_req = 1; wake(); }
    pthread_mutex_unlock(&mu);
}
JNIEXPORT void JNICALL FN(closeFd)(JNIEnv *env, jobject thiz, jint fd) {
    int t = -1;
    pthread_mutex_lock(&mu);
    if (fd >= 0 && owns(env, thiz) && S.tun == fd) { t = S.tun; S.tun = -1; }
    pthread_mutex_unlock(&mu);
    if (t >= 0) close(t);
}

#define GETTER(name, jt, expr, idle) \
    JNIEXPORT jt JNICALL FN(name)(JNIEnv *env, jobject thiz) { \
        pthread_mutex_lock(&mu); jt r = owns(env, thiz) ? (jt)(expr) : (idle); pthread_mutex_unlock(&mu); return r; }
GETTER(running, jboolean, S.running != 0, JNI_FALSE)
GETTER(paused, jboolean, S.paused != 0, JNI_FALSE)
GETTER(state, jint, S.state, 0)
GETTER(linkSessionReadBytes, jlong, S.s_rd, 0)
GETTER(linkSessionWriteBytes, jlong, S.s_wr, 0)
GETTER(linkTotalReadBytes, jlong, S.t_rd, 0)
GETTER(linkTotalWriteBytes, jlong, S.t_wr, 0)

static jstring addr(JNIEnv *env, jobject thiz, const char *v) {
    char b[64] = "";
    pthread_mutex_lock(&mu); if (owns(env, thiz)) snprintf(b, sizeof b, "%s", v); pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, b);
}
JNIEXPORT jstring JNICALL FN(ipv4LocalAddress)(JNIEnv *env, jobject thiz) { return addr(env, thiz, S.v4l); }
JNIEXPORT jstring JNICALL FN(ipv4RemoteAddress)(JNIEnv *env, jobject thiz) { return addr(env, thiz, S.v4r); }
JNIEXPORT jstring JNICALL FN(ipv6LocalAddress)(JNIEnv *env, jobject thiz) { return addr(env, thiz, S.v6l); }
JNIEXPORT jstring JNICALL FN(ipv6RemoteAddress)(JNIEnv *env, jobject thiz) { return addr(env, thiz, S.v6r); }

/* Local IPv4 interfaces (lo, tun*, rmnet* skipped) as objects of the class passed in. */
JNIEXPORT jobjectArray JNICALL FN(getIfconfig)(JNIEnv *env, jobject thiz, jclass cls) {
    (void)thiz;
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;II)V");
    if (!ctor) return NULL;
    struct ifaddrs *ifs = NULL, *i;
    if (getifaddrs(&ifs) < 0) return (*env)->NewObjectArray(env, 0, cls, NULL);
    int n = 0;
    for (int pass = 0; pass < 2; pass++) {
        jobjectArray arr = pass ? (*env)->NewObjectArray(env, n, cls, NULL) : NULL;
        if (pass && !arr) break;
        int k = 0;
        for (i = ifs; i; i = i->ifa_next) {
            if (!i->ifa_addr || i->ifa_addr->sa_family != AF_INET || !i->ifa_name) continue;
            if (!strcmp(i->ifa_name, "lo") || !strncmp(i->ifa_name, "tun", 3) || !strncmp(i->ifa_name, "rmnet", 5)) continue;
            if (!pass) { n++; continue; }
            uint32_t a = ntohl(((struct sockaddr_in *)i->ifa_addr)->sin_addr.s_addr);
            uint32_t m = i->ifa_netmask ? ntohl(((struct sockaddr_in *)i->ifa_netmask)->sin_addr.s_addr) : 0xffffffffu;
            jstring name = (*env)->NewStringUTF(env, i->ifa_name);
            jobject o = name ? (*env)->NewObject(env, cls, ctor, name, (jint)a, (jint)__builtin_popcount(m)) : NULL;
            if (!o) { freeifaddrs(ifs); return NULL; }             /* exception pending for the caller */
            (*env)->SetObjectArrayElement(env, arr, k++, o);
            (*env)->DeleteLocalRef(env, o); (*env)->DeleteLocalRef(env, name);
        }
        if (pass) { freeifaddrs(ifs); return arr; }
    }
    freeifaddrs(ifs);
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    if (S.wake[0] < 0 && pipe2(S.wake, O_NONBLOCK | O_CLOEXEC) < 0) return JNI_ERR;
    return JNI_VERSION_1_6;
}
