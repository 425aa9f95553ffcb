/*
 * Wraps one native SSTP session. run() reports the start, calls the native startSSTP with the
 * argument array, closes any tunnel descriptor the session still holds and reports the stop,
 * sending any Exception to the log. While the session runs, native code calls the private methods,
 * which pass tunnel settings, log lines and state codes on to the ServiceCallbacks instance. The
 * credential getters block the calling thread on a shared lock until setPassword, setUserAuth or
 * cancelAuth supplies a value or clears the pending flag, so those public methods must be called
 * from another thread.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Runnable that runs one native SSTP session on its own thread. The private methods called from
 * native code forward to ServiceCallbacks.
 */
public class SSTPClient implements Runnable {
    /**
     * Encodes to UTF-16 little-endian with no byte-order mark, two bytes per BMP character; for
     * example "ab" gives 4 bytes.
     */
    private byte[] u8tou16(String str) {
        return str.getBytes(Charset.forName("UTF-16LE"));
    }

    private ServiceCallbacks callback;
    private Context context;
    private String[] args;
    /**
     * Descriptor returned by openTun, or -1 when none is held; run() passes it to closeFd only
     * when it is not -1.
     */
    private int tunFd;
    private String username;
    private String userPassword;
    private String password;
    /**
     * Last state code forwarded by onSetState, used to drop repeats; starts at 0.
     */
    private int state;
    /**
     * Guards the credential fields and both pending flags. The getters wait on it and the setters
     * and cancelAuth notify on it.
     */
    private final Object lock;
    private boolean authPending;
    private boolean passwordPending;
    /**
     * When true, getUserAuth clears userPassword after copying it, so the next request finds it
     * null and prompts again; clearPasswordAfterUse does the same for password in getPassphrase.
     */
    private boolean clearUserAuthAfterUse;
    private boolean clearPasswordAfterUse;

    public SSTPClient(Context context, ServiceCallbacks callback, String[] args) {
        this.context = context;
        this.callback = callback;
        this.args = args;
        tunFd = -1;
        state = 0;
        password = null;
        username = null;
        userPassword = null;
        passwordPending = false;
        authPending = false;
        lock = new Object();
        clearUserAuthAfterUse = false;
        clearPasswordAfterUse = false;
    }

    public static class Ifconfig {
        public String name;
        public int address;
        public int prefixLength;

        public Ifconfig(String name, int address, int prefixLength) {
            this.name = name;
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    static {
        // Loaded once when the class initialises; the native methods below resolve against these
        // libraries, and a failed load makes class initialisation throw.
        System.loadLibrary("crypto_cw");
        System.loadLibrary("ssl_cw");
        System.loadLibrary("sstpclient");
    }

    private native void closeFd(int fd);

    private native void disconnect();

    private native int startSSTP(String[] args);

    /**
     * Lets the service replace or drop the tunnel first, then marks the descriptor as gone so
     * run() does not close it again.
     */
    private void closeTun() {
        callback.closeTun();
        tunFd = -1;
    }

    // Called from native code; blocks until a passphrase is supplied or the request is cancelled.
    private void getPassphrase(byte[] passphrase) {
        synchronized (lock) {
            // A passphrase already stored by setPassword is reused without prompting; otherwise
            // code 7 is reported, which SSTPVPNService.setState maps to STATE_AUTHENTICATION, and
            // the thread waits.
            if (password == null) {
                passwordPending = true;
                callback.setState(7);
                callback.requestPassphrase();
                // Loops so that spurious wake-ups and swallowed interrupts keep waiting; only
                // setPassword or cancelAuth clear the flag.
                while (passwordPending) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                passwordPending = false;
                // Code 1 takes the service out of the authentication state once the wait ends.
                callback.setState(1);
            }

            // Still null after cancelAuth, and the buffer is then left untouched. Otherwise the
            // bytes in the default charset are copied with no terminator, and the buffer must hold
            // at least that many bytes or arraycopy throws.
            if (password != null) {
                byte[] utf8 = password.getBytes();
                System.arraycopy(utf8, 0, passphrase, 0, utf8.length);
            }

            if (clearPasswordAfterUse) {
                password = null;
            }
        }
    }

    private void getUserAuth(byte[] user, byte[] pass) {
        synchronized (lock) {
            // Prompts when either value is missing, for example after a previous use cleared
            // userPassword; a username that was set is still copied afterwards.
            if (username == null || userPassword == null) {
                authPending = true;
                callback.setState(7);
                callback.requestUserAuth();
                while (authPending) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                authPending = false;
                callback.setState(1);
            }
            if (username != null) {
                byte[] utf8 = username.getBytes();
                System.arraycopy(utf8, 0, user, 0, utf8.length);
            }
            if (userPassword != null) {
                byte[] utf8 = userPassword.getBytes();
                System.arraycopy(utf8, 0, pass, 0, utf8.length);
            }
            if (clearUserAuthAfterUse) {
                userPassword = null;
            }
        }
    }

    private void onLogMessage(String text) {
        callback.writeLog(text);
    }

    private void onSetState(int state) {
        // Forwards a code only when it differs from the last one. Because state starts at 0, an
        // initial 0 is not forwarded.
        if (this.state != state) {
            this.state = state;
            callback.setState(state);
        }
    }

    private void onStart() {
        callback.onClientStarted();
    }

    private void onStop() {
        callback.onClientStopped();
    }

    /**
     * Keeps the descriptor from the service, or -1 on failure, so run() can close it after the
     * session.
     */
    private int openTun() {
        tunFd = callback.openTun();
        return tunFd;
    }

    private void protectSocketFd(int fd) {
        callback.protectSocket(fd);
    }

    private native void reconnect();

    private void addTunAddress(String address, int prefix) {
        callback.setTunAddress(address, prefix);
    }

    private void addTunDns(String address) {
        callback.addTunDns(address);
    }

    private void addTunRoute(String address, int prefix, String gateway, int metric) {
        callback.addTunRoute(address, prefix, gateway, metric);
    }

    private void addTunDomainSearch(String domain) {
        callback.addTunSearchDomain(domain);
    }

    private void setTunMtu(int mtu) {
        callback.setTunMtu(mtu);
    }

    private void setTunDomain(String domain) {
        callback.setTunDomain(domain);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Asks native code to disconnect first, then wakes any thread waiting in getPassphrase or
     * getUserAuth. The credentials are not changed, so a woken waiter copies only the values that
     * are non-null.
     */
    public void cancelAuth() {
        disconnect();
        synchronized (lock) {
            if (passwordPending || authPending) {
                passwordPending = false;
                authPending = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Stores the value even when no request is waiting, so a later getPassphrase uses it without
     * prompting.
     */
    public void setPassword(String password) {
        synchronized (lock) {
            this.password = password;
            if (passwordPending) {
                passwordPending = false;
                lock.notifyAll();
            }
        }
    }

    public void setUserAuth(String username, String password) {
        synchronized (lock) {
            this.username = username;
            userPassword = password;
            if (authPending) {
                authPending = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Sets only the user-credential flag; clearPasswordAfterUse keeps its initial false.
     */
    public void setClearCredentials(boolean flag) {
        clearUserAuthAfterUse = flag;
    }

    public native boolean running();

    public native String ipv6LocalAddress();

    public native String ipv6RemoteAddress();

    public native String ipv4LocalAddress();

    public native String ipv4RemoteAddress();

    public void requestReconnect() {
        reconnect();
    }

    public boolean isPasswordPending() {
        synchronized (lock) {
            return passwordPending;
        }
    }

    public boolean isAuthPending() {
        synchronized (lock) {
            return authPending;
        }
    }

    public native long linkSessionWriteBytes();

    public native long linkSessionReadBytes();

    public native long linkTotalWriteBytes();

    public native long linkTotalReadBytes();

    public native int state();

    public native void pause();

    public native void resume();

    public native boolean paused();

    public native Ifconfig[] getIfconfig(Class ifconfigObjectClass);

    /**
     * Runs on the thread the service starts. onStop is reached whether startSSTP returns or throws
     * an Exception, and that is how the service learns the session ended.
     */
    public void run() {
        try {
            onStart();
            startSSTP(args);
        } catch (Exception e) {
            onLogMessage(e.toString());
        }
        // Closes the descriptor the native session received from openTun, unless closeTun already
        // reset it to -1.
        if (tunFd != -1) {
            closeFd(tunFd);
        }
        onStop();
    }
}
