/*
 * Runs one SSTP session as a VPN service. onStartCommand checks the profile and action, builds a
 * VpnRouteConfig from the profile, creates the SSTPClient and starts it on its own thread. The
 * client thread calls back through ServiceCallbacks to add addresses, routes and DNS to
 * tunBuilder, to establish the tunnel in openTun and to report state codes. setState translates
 * those codes into the STATE_ constants, usage records, broadcasts and the foreground
 * notification. Static fields mirror the current session so activities and widgets can read it
 * through the static getters, and onClientStopped tears everything down when the client thread
 * ends.
 */
package it.valrevan.sstpvpnclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.shenlongip.sstp.R;

import it.valrevan.sstpvpnclient.plugin.EditConditionActivity;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs one SSTPClient session and builds its tunnel from what the client reports through
 * ServiceCallbacks.
 */
public class SSTPVPNService extends VpnService implements ServiceCallbacks, ConnectionStateCallback, RouteConfigCallback {
    public static final String STATUS_INTENT = "it.valrevan.sstpvpnclient.SSTPVPNService.status";

    /**
     * Service-side states. setState(int) maps the client's codes onto them; for example client
     * code 2 becomes STATE_CONNECTED and 7 becomes STATE_AUTHENTICATION.
     */
    static public final int STATE_STOPPED = 0;
    static public final int STATE_DISCONNECTING = 1;
    static public final int STATE_PAUSING = 2;
    static public final int STATE_PAUSED = 3;
    static public final int STATE_PROMPT = 4;
    static public final int STATE_RECONNECTING = 5;
    static public final int STATE_CONNECTED = 6;
    static public final int STATE_AUTHENTICATION = 7;

    /**
     * Current receive and transmit rates, shown by updateNotification when showTraffic is on.
     */
    static long rxRate;
    static long txRate;
    /**
     * The session seen by the static getters. It is set in onStartCommand and cleared on stop, and
     * while it is null the getters return STATE_STOPPED, empty strings or 0.
     */
    private static SSTPClient client;
    /**
     * Wall-clock millis when the session last became connected, or 0. It drives the notification's
     * elapsed time and decides whether setState records usage.
     */
    private static long connectedSince;
    private static String configId;
    /**
     * Replaced with new empty lists at each session start.
     */
    static LinkedList rxRateSamples;
    static LinkedList txRateSamples;
    private static String serverAddress;
    private static String proxyUrl;
    private static List ipv4Routes;
    private static List ipv6Routes;

    SstpProfile config;
    private boolean notificationsEnabled;
    boolean showTraffic;
    /**
     * Collects the address, routes, DNS and MTU the client reports for the next openTun; closeTun
     * replaces it with a fresh profile-only configuration.
     */
    private VpnRouteConfig tunBuilder;
    /**
     * The configuration last passed to openTunFd, which openTunnel re-establishes; null until the
     * first openTunFd of a session.
     */
    private VpnRouteConfig pendingTunBuilder;
    private UsageStatsDatabase sessionLog;
    SSTPClient sstpClient;
    private Thread pollThread;
    private boolean timerSuspended;
    boolean pendingReconnect;
    Handler handler;
    /**
     * Posted when a session starts and again after error code 18 in onError.
     */
    private Runnable connectTimer = new ConnectTimerTask(this);
    private int retryCount;
    ConnectionHelper watchdog;
    /**
     * True from the start until the first client code 1, which is then shown as connecting rather
     * than reconnecting.
     */
    private boolean reconnecting;
    /**
     * Tells updateNotification whether to call startForeground or to replace the notification
     * through NotificationManager.
     */
    private boolean foreground;
    /**
     * Tunnel established by the service itself through openTunnel. The descriptor handed to the
     * client is separate, because detachFd takes it out of any ParcelFileDescriptor.
     */
    private ParcelFileDescriptor tunFd;
    private BroadcastReceiver screenReceiver;
    private Thread clientThread;
    private FileWriter logWriter;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Opens only when no writer is open and truncates any earlier file for this profile. On
     * failure logWriter stays null and writeLog drops its lines.
     */
    private void openLogFile() {
        try {
            if (logWriter == null) {
                String path = AppPrefs.logFilePath(this, getConfigId(), ".log");
                logWriter = new FileWriter(path, false);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Notifies in-app listeners on STATUS_INTENT, refreshes the widgets and sends a plugin query
     * broadcast naming EditConditionActivity, so one state change reaches all three.
     */
    private void broadcastStatus() {
        Intent intent = new Intent(STATUS_INTENT);
        intent.setPackage(getPackageName());
        broadcastManager.sendBroadcast(intent);
        updateWidgets(false);
        Intent broadcast = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
        String cls = EditConditionActivity.class.getName();
        broadcast.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", cls);
        sendBroadcast(broadcast);
    }

    private void startPolling() {
        // Starts at most one poller; onClientStopped interrupts it and clears the field.
        if (pollThread != null) return;
        pollThread = new Thread(new TrafficCounterTask(this));
        pollThread.start();
    }

    /**
     * Starts a new DnsResolveThread on each call; a failure to start is ignored.
     */
    private void startDnsResolve() {
        Thread resolveThread = new DnsResolveThread(this);
        try {
            resolveThread.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Posted to the main looper because requests arrive on the client thread, which stays blocked
     * in SSTPClient until credentials are set.
     */
    private void showUserAuthDialog(final boolean enterRequestState) {
        handler.post(new UserAuthDialogTask(this, enterRequestState));
    }

    private void showPassphraseDialog(final boolean enterRequestState) {
        handler.post(new PassphraseDialogTask(this, enterRequestState));
    }

    /**
     * Flag 48 takes priority over 49. Both pass the same app list, once as an allow list and once
     * as a deny list.
     */
    private void applyAppRules(VpnRouteConfig builder) {
        if (config.contains(48)) {
            builder.setAllowedApplications(config.getExcludedApps());
        } else if (config.contains(49)) {
            builder.setDisallowedApplications(config.getExcludedApps());
        }
    }

    /**
     * Builds the profile-only part of the tunnel in this order: DNS servers and search domain, the
     * catch-all routes, the profile's routes, excluded routes when flag 79 is set, and app rules.
     * Values the client reports later are added to the returned object through the tunnel
     * callbacks.
     */
    private VpnRouteConfig buildTunBuilder() {
        VpnRouteConfig route = new VpnRouteConfig(this);
        if (config.contains(29)) {
            route.addDnsServer(config.getString(29));
        }
        if (config.contains(77)) {
            route.addDnsServer(config.getString(77));
        }
        if (config.contains(30)) {
            route.addSearchDomain(config.getString(30));
        }
        if (config.contains(34)) {
            route.addRoute("0.0.0.0", 1, "", 0);
            route.addRoute("128.0.0.0", 1, "", 0);

        }
        for (Route item : (List<Route>) config.getRoutes()) {
            route.addRoute(item.address, item.prefixLength, item.gateway, item.metric);
        }
        if (config.contains(79)) {
            for (Route item : (List<Route>) config.getExcludedRoutes()) {
                route.addRoute(item.address, item.prefixLength, item.gateway, item.metric);
            }
        }
        applyAppRules(route);
        return route;
    }

    private void registerScreenReceiver() {
        // Registers once. onClientStopped and disconnectVpn unregister the receiver and null the field,
        // which allows a later registration.
        if (screenReceiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        screenReceiver = new NetworkChangeReceiver(this);
        registerReceiver(screenReceiver, filter);
    }

    public static boolean isRunning() {
        return client != null ? client.running() : false;
    }

    public static boolean isPaused() {
        return client != null ? client.paused() : false;
    }

    public static String getConfigId() {
        return configId;
    }

    /**
     * The stored state is reported only while a client exists; once onClientStopped clears client,
     * STATE_STOPPED is returned whatever state holds.
     */
    public static int getState() {
        return client != null ? state : STATE_STOPPED;
    }

    static int state = STATE_STOPPED;

    public static boolean isActiveProfile(SstpProfile profile) {
        // configId is set in onStartCommand before client, so it is non-null whenever isRunning
        // can be true.
        return profile != null && isRunning() && configId.equals(profile.getUuid());
    }

    public static String getStateText(Context context) {
        switch (getState()) {
            case STATE_STOPPED:
                return context.getString(R.string.disconnected);
            case STATE_DISCONNECTING:
                return context.getString(R.string.disconnecting);
            case STATE_PAUSING:
                return context.getString(R.string.pausing);
            case STATE_PAUSED:
                return context.getString(R.string.paused);
            case STATE_PROMPT:
                return context.getString(R.string.connecting);
            case STATE_RECONNECTING:
                return context.getString(R.string.reconnecting);
            case STATE_CONNECTED:
                return context.getString(R.string.connected);
            case STATE_AUTHENTICATION:
                return context.getString(R.string.password_request);
            default:
                return context.getString(R.string.unknown);
        }
    }

    public static String getStatusText(Context context) {
        String statusText = getStateText(context);
        int status = getState();
        if (status == STATE_PROMPT || status == STATE_RECONNECTING) {
            client.state();
        }
        return statusText;
    }

    static public String getIpv4LocalAddress() {
        return client != null ? client.ipv4LocalAddress() : "";
    }

    static public String getIpv4RemoteAddress() {
        return client != null ? client.ipv4RemoteAddress() : "";
    }

    static public String getIpv6LocalAddress() {
        return client != null ? client.ipv6LocalAddress() : "";
    }

    static public String getIpv6RemoteAddress() {
        return client != null ? client.ipv6RemoteAddress() : "";
    }

    static public long getConnectTime() {
        return connectedSince;
    }

    static public long getTxBytes() {
        return client != null ? client.linkSessionWriteBytes() : 0;
    }

    static public long getRxBytes() {
        return client != null ? client.linkSessionReadBytes() : 0;
    }

    static public List getIpv4Routes() {
        return ipv4Routes;
    }

    static public List getIpv6Routes() {
        return ipv6Routes;
    }

    static public String getServerAddress() {
        return serverAddress;
    }

    static public String getProxyUrl() {
        return proxyUrl;
    }

    static public List getRxRateSamples() {
        return rxRateSamples;
    }

    static public List getTxRateSamples() {
        return txRateSamples;
    }

    /**
     * Synchronized because it is reached from the client thread through setState as well as from
     * the main thread. It does nothing when the profile turns notifications off or no profile is
     * loaded, and any exception while building is dropped.
     */
    synchronized void updateNotification(boolean showTicker, boolean userIntervention) {
        if (!notificationsEnabled || config == null) return;
        try {
            android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this);
            String notificationText = "";
            int iconId = R.drawable.ic_notify_connecting;
            int alertDefaults = 0;

            switch (getState()) {
                case STATE_RECONNECTING:
                    iconId = R.drawable.ic_notify_connecting;
                    alertDefaults = 0;
                    break;
                case STATE_PROMPT:
                    iconId = R.drawable.ic_notify_connecting;
                    alertDefaults = 0;
                    break;
                case STATE_CONNECTED:
                    // Icon example: rxRate 0 and txRate 5 picks the upload icon; both positive
                    // picks the combined icon; both 0 picks the idle one.
                    if ((showTraffic)) {
                        long elapsed = System.currentTimeMillis() - connectedSince;
                        // Keeps elapsed at 0 when no connection time is recorded, instead of the
                        // time since the epoch.
                        elapsed = (connectedSince > 0) ? elapsed : 0;
                        int units = AppPrefs.getDataUnit(this);
                        String rx = AppPrefs.formatBytes(rxRate, units);
                        String tx = AppPrefs.formatBytes(txRate, units);
                        String time = AppPrefs.formatDuration(elapsed);
                        notificationText = getString(R.string.notification_details_str, rx, tx, time);
                        if (rxRate > 0) {
                            iconId = txRate > 0 ? R.drawable.ic_notify_down_up : R.drawable.ic_notify_down;
                        } else if (txRate > 0) {
                            iconId = rxRate > 0 ? R.drawable.ic_notify_down_up : R.drawable.ic_notify_up;
                        } else {
                            iconId = R.drawable.ic_notify_idle;
                        }
                    } else {
                        iconId = R.drawable.ic_notify_idle;
                    }
                    alertDefaults = 0;
                    // The alert flags 55 to 57 are combined only when the change is marked as
                    // user-facing.
                    if (userIntervention) {
                        if (config.contains(55)) {
                            alertDefaults = Notification.DEFAULT_VIBRATE;
                        }
                        if (config.contains(56)) {
                            alertDefaults |= Notification.DEFAULT_SOUND;
                        }
                        if (config.contains(57)) {
                            alertDefaults |= Notification.DEFAULT_LIGHTS;
                        }
                    }
                    break;
                case STATE_PAUSED:
                    iconId = R.drawable.ic_notify_paused;
                    alertDefaults = 0;
                    break;
                case STATE_AUTHENTICATION:
                    iconId = R.drawable.ic_notify_warning;
                    alertDefaults = 0;
                    if (config.contains(52)) {
                        alertDefaults |= Notification.DEFAULT_VIBRATE;
                    }
                    if (config.contains(53)) {
                        alertDefaults |= Notification.DEFAULT_SOUND;
                    }
                    if (config.contains(54)) {
                        iconId = R.drawable.ic_notify_warning;
                        alertDefaults |= Notification.DEFAULT_LIGHTS;
                    }
                    break;
                default:
                    break;
            }
            String title = getString(R.string.app_name);
            String text = config.getName() + " - " + getStateText(this);
            Intent intent;
            PendingIntent contentIntent;
            // While credentials are awaited, a tap sends pwd_request to this service, which
            // reopens the pending dialog; otherwise the tap opens MainActivity.
            if (getState() == STATE_AUTHENTICATION) {
                intent = new Intent(this, getClass());
                intent.setAction("pwd_request");
                intent.putExtra("configuration", config);
                contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("configuration", config);
                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(iconId);
            builder.setDefaults(alertDefaults);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSubText(notificationText);
            if (showTicker) {
                builder.setTicker(text);
            }
            builder.setOngoing(true);
            builder.setWhen(0L);
            // Request codes 1 and 2 keep pause or resume and disconnect as separate pending
            // intents.
            if (getState() != STATE_DISCONNECTING && getState() != STATE_STOPPED) {
                intent = new Intent(this, getClass());
                intent.putExtra("configuration", config);
                // A paused session offers resume, and an active one offers pause except during
                // authentication, which offers neither. Disconnect is always offered.
                if (isPaused()) {
                    intent.setAction("resume");
                    contentIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notify_btn_start, getString(R.string.resume), contentIntent);
                } else if (getState() != STATE_AUTHENTICATION) {
                    intent.setAction("pause");
                    contentIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notify_btn_pause, getString(R.string.pause), contentIntent);
                }
                intent.setAction("disconnect");
                contentIntent = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notify_btn_stop, getString(R.string.disconnect), contentIntent);
            } else {
                intent = new Intent(this, getClass());
                contentIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentIntent.cancel();
                contentIntent = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentIntent.cancel();
            }

            // The first notification of a session promotes the service to the foreground with id
            // 1; later ones replace it under the same id.
            if (!foreground) {
                Notification notification = builder.build();
                startForeground(1, notification);
                foreground = true;
            } else {
                // On stop, when any of flags 58 to 60 is set, the final notification gets those
                // alerts and becomes dismissible. It leaves the foreground and is then posted as a
                // plain notification.
                if (getState() == STATE_STOPPED && (config.contains(58) || config.contains(59) || config.contains(60))) {
                    int defaults = alertDefaults;
                    if (config.contains(58)) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    if (config.contains(59)) {
                        defaults |= Notification.DEFAULT_SOUND;
                    }
                    if (config.contains(60)) {
                        defaults |= Notification.DEFAULT_LIGHTS;
                    }
                    builder.setDefaults(defaults);
                    builder.setOngoing(false);
                    builder.setAutoCancel(true);
                    stopForeground(true);
                    foreground = false;
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = builder.build();
                notificationManager.notify(1, notification);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the new state, updates connectedSince and writes a usage record when a connection
     * ends, then optionally broadcasts and refreshes the notification.
     */
    private void setState(int state, boolean showAsNotification, boolean userIntervention) {
        SSTPVPNService.state = state;

        // Example: CONNECTED at 1,000 ms and STOPPED at 61,000 ms records a 60,000 ms session with
        // the client's session byte counts, unless flag 33 is set. STATE_PAUSING keeps
        // connectedSince, but a later STATE_PAUSED ends and records the session.
        if (state == STATE_CONNECTED) {
            connectedSince = System.currentTimeMillis();
        } else if (state != STATE_PAUSING) {
            if (connectedSince > 0) {
                try {
                    if (!config.contains(33)) {
                        // The database is opened and closed around each single record.
                        sessionLog.open();
                        long duration = System.currentTimeMillis() - connectedSince;
                        long txBytes = sstpClient.linkSessionWriteBytes();
                        long rxBytes = sstpClient.linkSessionReadBytes();
                        String id = config.getUuid();
                        sessionLog.recordUsage(id, connectedSince, duration, txBytes, rxBytes);
                        sessionLog.close();
                    }
                } catch (Exception ignored) {
                }
            }
            connectedSince = 0;
        }
        if (showAsNotification) {
            broadcastStatus();
        }
        if (userIntervention) {
            // The second argument is true only for CONNECTED; the flag-driven alert defaults are
            // applied only in that case.
            updateNotification(true, (state == STATE_CONNECTED));
        }
    }

    /**
     * With reset true only the big widget is refreshed.
     */
    private void updateWidgets(boolean reset) {
        try {
            AppWidgetBig.refresh(this, reset);
            if (!reset) {
                AppWidgetSmall.updateAll(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStatus(int code) {
        handler.removeCallbacks(connectTimer);
        timerSuspended = true;

    }

    @Override
    public void onProgress(int msg) {
        handler.removeCallbacks(connectTimer);
        timerSuspended = false;
    }

    @Override
    public void onError(int code) {
        // Cancels any queued connectTimer first, so at most one run stays queued.
        handler.removeCallbacks(connectTimer);
        // Example: code 18 re-posts connectTimer after 60 s while retryCount goes 1 to 4, and a
        // fifth such error leaves it at 5 with nothing posted. onStartCommand resets the count for
        // each session.
        if (code == 18) {
            retryCount++;
            if (retryCount < 5) {
                handler.postDelayed(connectTimer, 60000);
            }
        }
        timerSuspended = false;
    }

    @Override
    public void protectSocket(int fd) {
        protect(fd);
    }

    @Override
    public void setTunAddress(String address, int prefix) {
        tunBuilder.setAddress(address, prefix);
    }

    /**
     * Reached from SSTPClient.run on the client thread once the session ends, and from
     * onStartCommand after a failed start.
     */
    @Override
    public void onClientStopped() {
        handler.removeCallbacks(connectTimer);
        try {
            if (watchdog != null) {
                watchdog.cancel();
            }
        } catch (Exception ignored) {
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // clientThread serves as a once-only guard. The first call clears it and does the
        // teardown, so a repeated call only cancels the timer and watchdog.
        if (clientThread != null) {
            clientThread = null;
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
                pollThread = null;
            }
            // From here on every static getter returns its stopped default.
            client = null;
            configId = "";
            setState(STATE_STOPPED, true, true);
            if (tunFd != null) {
                try {
                    tunFd.close();
                } catch (IOException ignored) {
                }
                tunFd = null;
            }
            if (foreground) {
                stopForeground(true);
            }
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (Exception ignored) {
                }
                logWriter = null;
            }
            stopSelf();
        }
    }

    @Override
    public void addTunRoute(String address, int prefix, String gateway, int metric) {
        tunBuilder.addRoute(address, prefix, gateway, metric);
    }

    @Override
    public void requestUserAuth() {
        // With flag 4 the saved credentials are supplied without a dialog. Either way the work
        // runs on the main thread while the client thread waits in SSTPClient.getUserAuth.
        if (config.contains(4)) {
            handler.post(new SavedCredentialsRunnable(this));
        } else {
            showUserAuthDialog(true);
        }
    }

    @Override
    public void setState(int state) {
        // Translates the client's codes 0 to 7 into STATE_ constants. Each branch passes
        // showAsNotification false because the single broadcastStatus at the end covers it, and
        // any other code only broadcasts.
        switch (state) {
            case 0:
                setState(STATE_STOPPED, false, true); // Disconnected
                break;
            case 1:
                if (reconnecting) {
                    reconnecting = false;
                    setState(STATE_PROMPT, false, true); // Connecting
                } else {
                    setState(STATE_RECONNECTING, false, true); // Reconnecting
                }
                break;
            case 2:
                // A reconnect requested earlier starts once the session is connected; clearing the
                // flag makes it run once.
                if (pendingReconnect) {
                    handler.post(new StartRunnable(this));
                    pendingReconnect = false;
                }
                setState(STATE_CONNECTED, false, true); // Connected
                break;
            case 3:
                setState(STATE_DISCONNECTING, false, true); // Disconnecting
                break;
            case 4:
                setState(STATE_RECONNECTING, false, true);
                break;
            case 5:
                setState(STATE_PAUSING, false, true); // Pausing
                break;
            case 6:
                setState(STATE_PAUSED, false, true); // Paused
                break;
            case 7:
                // No notification update here. SSTPClient reports code 7 just before it calls
                // requestUserAuth or requestPassphrase.
                setState(STATE_AUTHENTICATION, false, false); // Password request
                break;
        }
        broadcastStatus();
    }

    @Override
    public void setTunDomain(String value) {
        tunBuilder.setSearchDomain(value);
    }

    @Override
    public void setTunMtu(int value) {
        tunBuilder.setMtu(value);
    }

    @Override
    public void onClientStarted() {
        startPolling();
    }

    @Override
    public void writeLog(String text) {
        // Lines get a trailing newline and are flushed at once. If the file could not be opened,
        // logWriter is null and the write fails inside the try, so the line is dropped.
        if (text == null) {
            return;
        }
        try {
            if (!text.endsWith("\n")) {
                text += "\n";
            }
            logWriter.write(text);
            logWriter.flush();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void addTunDns(String address) {
        // With flag 78, DNS servers reported by the session are ignored and only the profile's own
        // remain.
        if (!config.contains(78)) {
            tunBuilder.addDnsServer(address);
        }
    }

    @Override
    public void requestPassphrase() {

    }

    @Override
    public void addTunSearchDomain(String value) {
        tunBuilder.addSearchDomain(value);
    }

    @Override
    public void closeTun() {
        // Called by SSTPClient.closeTun before it resets its descriptor. With flag 32 a
        // service-side tunnel is established again; when paused, the previous configuration is
        // re-established only if one exists. tunBuilder then starts over from the profile, so the
        // next openTun does not inherit the old session's reported settings.
        if (config.contains(32)) {
            tunFd = openTunnel(true);
        } else if (isPaused()) {
            tunFd = openTunnel(false);
        }
        tunBuilder = buildTunBuilder();
    }

    @Override
    public int openTun() {
        try {
            // Uses whatever tunBuilder holds at this point and returns the detached descriptor or
            // -1, which SSTPClient keeps for closing.
            tunBuilder.setSession(config.getName());
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("configuration", config);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            tunBuilder.setConfigureIntent(contentIntent);
        } catch (Exception ignored) {
        }
        int rv = -1;
        try {
            rv = openTunFd();
        } catch (Exception ignored) {
        }
        return rv;
    }

    @Override
    public void onRoutesBuilt(VpnRouteConfig builder) {
        // Publishes the route descriptions for getIpv4Routes and getIpv6Routes; a failure keeps
        // the previous lists.
        try {
            ipv4Routes = builder.describeIpv4Routes();
            ipv6Routes = builder.describeIpv6Routes();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (watchdog != null) {
                watchdog.cancel();
            }
        } catch (Exception ignored) {
        }
        // Ends a running session; its client thread then runs the onClientStopped teardown.
        disconnectVpn();

        client = null;
        configId = "";
        // Broadcasts the stopped state without touching the notification.
        setState(STATE_STOPPED, true, false);
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        try {
            // Set before any return: setState below and onDestroy both broadcast through it.
            broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
            SstpProfile c = null;
            if (intent != null) {
                c = (SstpProfile) intent.getSerializableExtra("configuration");
            }

            // No profile in the intent, including a restart with a null intent, ends here without
            // asking for a restart.
            if (c == null) {
                return START_NOT_STICKY;
            }

            String action = intent.getAction();

            // While a session runs, intents for any other profile are ignored.
            if (this.isRunning()) {
                if (!c.getUuid().equals(getConfigId())) {
                    return START_STICKY;
                }
            }

            if ("disconnect".equals(action) && isRunning()) {
                disconnectVpn();
                return START_STICKY;
            } else if ("pause".equals(action) && isRunning()) {
                pauseVpn();
                return START_STICKY;
            } else if ("resume".equals(action) && this.isRunning()) {
                resumeVpn();
                return START_STICKY;
            } else if ("pwd_request".equals(action) && this.isRunning()) {
                if (sstpClient.isPasswordPending()) {
                    showPassphraseDialog(false);
                } else if (sstpClient.isAuthPending()) {
                    showUserAuthDialog(false);
                }
                return START_STICKY;
            } else if ("connect".equals(action) && this.isRunning()) {
                return START_STICKY;
            } else if (!"connect".equals(action)) {
                return START_NOT_STICKY;
            }

            Intent prepare = VpnService.prepare(SSTPVPNService.this);

            // Non-null means the user has not yet allowed this app as a VPN; the activity asks for
            // consent and receives the profile to retry with.
            if (prepare != null) {
                prepare = new Intent(getApplicationContext(), PrepareVpnServiceActivity.class);
                prepare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                prepare.putExtra("configuration", c);
                getApplicationContext().startActivity(prepare);
                return START_NOT_STICKY;
            }

            // Setup order matters: tunBuilder must exist before the client thread starts because
            // its callbacks write into it, and handler must exist because they post to it.
            config = c;
            sessionLog = new UsageStatsDatabase(this);

            reconnecting = true;
            notificationsEnabled = !config.contains(50);
            showTraffic = !config.contains(51);
            configId = config.getUuid();
            openLogFile();
            setState(STATE_STOPPED, true, false);
            foreground = false;
            tunFd = null;

            // With flag 32 a service-side tunnel is established before the client connects.
            if (this.config.contains(32)) {
                tunFd = openTunnel(true);
            }

            tunBuilder = buildTunBuilder();
            pendingTunBuilder = null;
            sstpClient = new SSTPClient(SSTPVPNService.this, SSTPVPNService.this, config.toCommandLineArgs());
            client = sstpClient;
            rxRateSamples = new LinkedList<Long>();
            txRateSamples = new LinkedList<Long>();
            serverAddress = config.getAddress();
            proxyUrl = config.getProxyUrl();
            ipv4Routes = new ArrayList();
            ipv6Routes = new ArrayList();
            sstpClient.setClearCredentials(config.contains(5));
            clientThread = new Thread(sstpClient);
            handler = new Handler(this.getMainLooper());
            pendingReconnect = false;
            clientThread.start();
            registerScreenReceiver();
            retryCount = 0;
            // Runs connectTimer on the main thread right away.
            handler.post(connectTimer);
            return START_STICKY;
        } catch (Exception e) {
            // On failure, logs to the file and runs the onClientStopped teardown. That teardown does
            // its main work only if clientThread was already set.
            openLogFile();
            writeLog("Can't start the service!");
            writeLog(e.toString());
            onClientStopped();
        }

        return START_NOT_STICKY;
    }

    /**
     * Establishes a tunnel on the service side. A configuration already used by openTunFd is
     * re-established as it is. Otherwise, only when isBooting, it builds one from the profile with
     * a link-local /32 address, routes covering all IPv4 addresses and local interface ranges. It
     * returns null when neither case applies or establishing fails, and a failure is logged.
     */
    private ParcelFileDescriptor openTunnel(boolean isBooting) {
        ParcelFileDescriptor tun = null;
        startDnsResolve();
        if (pendingTunBuilder != null) {
            try {
                tun = pendingTunBuilder.apply(new Builder(), false).establish();
            } catch (Exception e) {
                writeLog(getString(R.string.error_drop_tun, e.toString()));
            }
        } else if (isBooting) {
            VpnRouteConfig builder = buildTunBuilder();
            builder.setAddress("169.254.1.111", 32);
            builder.addRoute("0.0.0.0", 1, "", 0);
            builder.addRoute("128.0.0.0", 1, "", 0);
            addInterfaceRoutes(builder);

            try {
                tun = builder.apply(new Builder(), false).establish();
            } catch (Exception e) {
                writeLog(getString(R.string.error_drop_tun, e.toString()));
            }
        }
        return tun;
    }

    /**
     * With flag 35 each interface range the native side reports is added as excluded, skipping lo
     * and names starting with tun or rmnet. The array is read up to its first null entry, and any
     * exception quietly ends the loop.
     */
    private void addInterfaceRoutes(VpnRouteConfig builder) {
        boolean inject_local_subnets = config.contains(35);
        try {
            if (inject_local_subnets) {
                for (SSTPClient.Ifconfig ifc : sstpClient.getIfconfig(SSTPClient.Ifconfig.class)) {
                    if (ifc == null) {
                        break;
                    }
                    if (!ifc.name.equals("lo") && !ifc.name.startsWith("tun") &&
                            !ifc.name.startsWith("rmnet")) {
                        builder.addExcludedRange(ifc.address, ifc.prefixLength);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unregisters the network receiver at once; the rest of the teardown happens in
     * onClientStopped when the client thread ends. cancelAuth also wakes a thread waiting for
     * credentials, so the session can end during a prompt.
     */
    public void disconnectVpn() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (clientThread != null) {
            if (clientThread.isAlive()) {
                setState(STATE_DISCONNECTING, true, true);
                sstpClient.cancelAuth();
            }
        }
    }

    public void pauseVpn() {
        // Skipped while already paused or disconnecting, and when no client was created.
        if (!isPaused() && state != STATE_DISCONNECTING) {
            if (sstpClient != null) {
                sstpClient.pause();
            }
        }
    }

    public void resumeVpn() {
        if (this.isPaused()) {
            if (sstpClient != null) {
                sstpClient.resume();
            }
        }
    }

    /**
     * Saves the configuration in pendingTunBuilder so openTunnel can restore it, closes the
     * service's own tunnel, then establishes the new one. detachFd hands the descriptor to the
     * caller without the ParcelFileDescriptor closing it, and SSTPClient.run later closes it
     * through closeFd.
     */
    public int openTunFd() {
        int rv = -1;
        pendingTunBuilder = tunBuilder;
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException ignored) {

            }
            tunFd = null;
        }
        try {
            addInterfaceRoutes(tunBuilder);
            rv = tunBuilder.apply(new Builder(), true).establish().detachFd();
        } catch (Exception e) {
            writeLog(getString(R.string.error_open_tun, e.toString()));
            rv = -1;
        }
        return rv;
    }
}
