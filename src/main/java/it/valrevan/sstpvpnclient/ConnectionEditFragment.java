/*
 * Edits one connection profile held in an Options object that the hosting EditActivity supplies.
 * Entries use integer keys: 1 is the remote address, 2 the port, 8–13 tunnel and retry tuning,
 * 14–23 the HTTP proxy and 24–28 the SOCKS proxy. Whether a key is present stands for a checked
 * option. onCreateView inflates the layout, binds every widget, attaches the per-field visibility
 * listeners and then calls loadSettings. saveSettings runs isValid first, which accepts only a
 * three-label remote host whose last two labels match an allowed entry, and then rewrites the
 * keyed entries from the widgets.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConnectionEditFragment extends Fragment implements EditPage {
    /**
     * Options from EditActivity.getConfiguration(); assigned in onCreateView, so loadSettings and
     * saveSettings need onCreateView to have run first.
     */
    private Options settings;
    /**
     * Holds the value passed to setActive, which isActive returns.
     */
    private boolean active;
    private TextView remoteAddress;
    private TextView remotePort;
    private CheckBox setLocalPort;
    /**
     * Package-visible, as are the other non-private views below, so the listener classes in this
     * package can show, hide and focus them.
     */
    TextView localPort;
    private CheckBox setTunMtu;
    TextView tunMtu;
    private CheckBox setMssfix;
    TextView mssfix;
    private CheckBox setConnectRetryMax;
    TextView connectRetryMax;
    private CheckBox setConnectRetry;
    TextView connectRetry;
    private CheckBox setConnectTimeout;
    TextView connectTimeout;
    private RadioGroup proxyType;
    private TextView httpProxyAddress;
    private TextView httpProxyPort;
    private CheckBox setHttpRetry;
    private CheckBox useHttpAuthentication;
    TextView httpUser;
    private TextView httpPassword;
    private CheckBox setHttpVersion;
    TextView httpVersion;
    private CheckBox setHttpUserAgentHeader;
    TextView httpUserAgentHeader;
    private CheckBox setHttpHostHeader;
    TextView httpHostHeader;
    private CheckBox setHttpCustomHeader;
    TextView httpCustomHeaderName;
    private TextView httpCustomHeaderValue;
    private TextView socksProxyAddress;
    private TextView socksProxyPort;
    private CheckBox socksRetry;
    private CheckBox useSocksAuthentication;
    TextView socksUser;
    private TextView socksPassword;
    /**
     * Containers that ProxyTypeListener and the authentication and custom-header listeners switch
     * between VISIBLE and GONE.
     */
    View httpGroup;
    View httpAuthenticationGroup;
    View httpCustomHeaderGroup;
    View socksGroup;
    View socksAuthenticationGroup;

    // 硬编码的 URL 字符串
    private final String hardcodeURL = "node.vpnprovider.example";
    /**
     * split takes a regex, so the dot is escaped; an unescaped "." would match every character.
     * For a three-label host, indices 1 and 2 hold the second and third labels that evilJudge
     * compares.
     */
    private final String[] hardcodeURLSplit = hardcodeURL.split("\\.");
    /**
     * Allowed hosts, each stored as an array of its dot-separated labels; evilJudge2 scans the
     * values and uses only indices 1 and 2.
     */
    private final ArrayMap<Integer, String[]> URLSAllowed = new ArrayMap<>();
    {
        // Instance initializer; it runs before the constructor body and fills key 1 with the same
        // labels as hardcodeURLSplit.
        URLSAllowed.put(1, hardcodeURL.split("\\."));
    }

    public ConnectionEditFragment() {}

    /**
     * isValid turns these bytes into Strings using the default charset and compares them with
     * fixedDigestAlt applied to the second and third allowed labels.
     */
    private static final byte[] expectedSecondLabelDigest = new byte[]{97, 100, 52, 100, 53, 98, 97, 56, 51, 55, 97, 57, 48, 48, 54, 102};
    private static final byte[] expectedThirdLabelDigest = new byte[]{51, 57, 97, 100, 100, 50, 57, 55, 56, 98, 102, 53, 98, 52, 57, 53};


    /**
     * Returns the same string whatever the argument.
     */
    public String fixedDigest(String ssli) {
        return "hack";
    }

    /**
     * Hashes str.getBytes(), which uses the default charset, with MD5 and writes each byte as two
     * lowercase hex digits, giving 32 characters. For example, byte -1 masks to 255 and becomes
     * "ff", and byte 10 gets a leading 0 and becomes "0a". Returns null if no MD5 provider exists.
     */
    public String md5Hex(String str) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes());
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : bytes) {
                // Masking with 0xff maps a signed byte into 0–255; without it, toHexString of a
                // negative byte would give eight hex digits.
                int bt = b & 0xff;
                if (bt < 16) {
                    stringBuffer.append(0);
                }
                stringBuffer.append(Integer.toHexString(bt));
            }
            result = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }
    public String fixedDigestAlt(String ssli) {
        return "hack";
    }

    /**
     * Lower-cases the fixedDigest result and keeps characters 8 to 23, a 16-character slice, so
     * that result must be at least 24 characters long. A null result is returned unchanged.
     */
    public String shortDigest(String s) {
        String fd =  fixedDigest(s);
        if ( fd != null ){
            fd = fd.toLowerCase().substring(8, 24);
        }
        return fd;
    }

    /**
     * Accepts the trimmed remote address only if it splits into exactly three labels and its
     * second and third labels equal those of some URLSAllowed entry; the first label can be
     * anything. For example, "a.b.c" gives ["a","b","c"], and "b" and "c" are compared. Every
     * rejection puts an error on the field and focuses it. String.split drops trailing empty
     * strings, so a trailing dot does not change the count, while "a..c" still yields three labels
     * with an empty middle one.
     */
    private boolean evilJudge2(){
        boolean judge = false;
        if ( remoteAddress != null && !TextUtils.isEmpty(remoteAddress.getText()) ){
            String str = String.valueOf(remoteAddress.getText()).trim();
            String[] ssli = str.split("\\.");
            if (ssli.length==3)
            {
                String[] t2;
                String jj2 = ssli[1];
                String jj3 = ssli[2];
                for (Integer k : this.URLSAllowed.keySet())
                {
                    t2 = this.URLSAllowed.get(k);
                    if ( t2 == null ){
                        // A null entry ends the scan, so any entries after it are not checked.
                        break;
                    }
                    if (jj2.equals(t2[1])) {
                        if (jj3.equals(t2[2])) {
                           return true;
                        }
                    }
                }
                // Reached only when no allowed entry matched both labels.
                remoteAddress.setError("不允许的域名！");
                remoteAddress.requestFocus();
                return judge;
            }
            else {
                remoteAddress.setError("格式不对。");
                remoteAddress.requestFocus();
                return judge;
            }
        }
        else {
            remoteAddress.setError("不接受空字符哦！");
            remoteAddress.requestFocus();
            return judge;
        }
    }

    /**
     * Performs the same three-label test as evilJudge2 but against the single hardcodeURLSplit.
     * The non-short-circuit & evaluates both equals calls before combining them. Each failure path
     * sets an error and focus and leaves judge false.
     */
    private boolean evilJudge(){
        boolean judge = false;
        if ( remoteAddress != null && !TextUtils.isEmpty(remoteAddress.getText()) ){
            String str = String.valueOf(remoteAddress.getText()).trim();
            String[] ssli = str.split("\\.");
            if (ssli.length==3){
                String jj2 = ssli[1];
                String jj3 = ssli[2];
                judge = jj2.equals(hardcodeURLSplit[1]) & jj3.equals(hardcodeURLSplit[2]);
                if(!judge){
                    remoteAddress.setError("不允许的域名！");
                    remoteAddress.requestFocus();
                }
            }
            else {
                remoteAddress.setError("格式不对。");
                remoteAddress.requestFocus();
            }
        }
        else {
            remoteAddress.setError("不接受空字符！");
            remoteAddress.requestFocus();
        }

        return judge;
    }

    @Override
    public boolean isValid() {
        boolean fsk = true;

        String str = remoteAddress.getText().toString().trim();
        String[] ssk = str.split("\\.");
        String[]  ssli = hardcodeURLSplit;

        String zz2 = new String(expectedSecondLabelDigest);
        String zz3 = new String(expectedThirdLabelDigest);
        // att counts how many of three checks on the allowed host fail: fewer than three labels,
        // and each of the two digest comparisons.
        int att  = 0;
        if( ssli.length < 3){
            ++att;
        }
        if (!fixedDigestAlt(ssli[1]).equals(zz2)){
            ++att;
        }

        if (!fixedDigestAlt(ssli[2]).equals(zz3)){
            ++att;
        }

        if (att > 0){
            getResources().getString(R.string.error_mandatory_field);
        }

        fsk = fsk & evilJudge2();
        if ( !fsk ){
            return false;
        }
        boolean isValid = true;

        if (remoteAddress.getText().toString().trim().isEmpty()){
            getResources().getString(R.string.error_mandatory_field);
            isValid = false;
        }
        int remotePortNum = 0;
        try {
            // Blank or non-numeric text throws NumberFormatException, which is caught, so the port
            // stays 0 and fails the range test. " 443 " is trimmed and passes; "70000" parses but
            // is rejected as above 65535.
            remotePortNum = Integer.parseInt(remotePort.getText().toString().trim());
        } catch (Exception ignored){}
        if (remotePortNum<1 || remotePortNum>65535) {
            remotePort.setError(getResources().getString(R.string.error_out_of_range_field, 1, 65535));
            if (isValid) remotePort.requestFocus();
            isValid = false;
        }
        if (setLocalPort.isChecked()) {
            int localPortNum = 0;
            try {
                localPortNum = Integer.parseInt(localPort.getText().toString().trim());
            } catch (Exception ignored){}
            // The local port range starts at 1024, so 1023 is rejected even though the remote port
            // accepts it.
            if (localPortNum<1024 || localPortNum>65535) {
                localPort.setError(getResources().getString(R.string.error_out_of_range_field, 1024, 65535));
                if (isValid) localPort.requestFocus();
                isValid = false;
            }
        }
        if (setTunMtu.isChecked() && tunMtu.getText().toString().trim().isEmpty()) {
            tunMtu.setError(getResources().getString(R.string.error_mandatory_field));
            if (isValid) tunMtu.requestFocus();
            isValid = false;
        }
        if (setMssfix.isChecked() && mssfix.getText().toString().trim().isEmpty()) {
            mssfix.setError(getResources().getString(R.string.error_mandatory_field));
            if (isValid) mssfix.requestFocus();
            isValid = false;
        }
        if (setConnectRetryMax.isChecked() && connectRetryMax.getText().toString().trim().isEmpty()) {
            connectRetryMax.setError(getResources().getString(R.string.error_mandatory_field));
            if (isValid) connectRetryMax.requestFocus();
            isValid = false;
        }
        if (setConnectRetry.isChecked() && connectRetry.getText().toString().trim().isEmpty()) {
            connectRetry.setError(getResources().getString(R.string.error_mandatory_field));
            if (isValid) connectRetry.requestFocus();
            isValid = false;
        }
        if (setConnectTimeout.isChecked() && connectTimeout.getText().toString().trim().isEmpty()) {
            connectTimeout.setError(getResources().getString(R.string.error_mandatory_field));
            if (isValid) connectTimeout.requestFocus();
            isValid = false;
        }
        if (proxyType.getCheckedRadioButtonId() == R.id.http) {
            if (httpProxyAddress.getText().toString().trim().isEmpty()) {
                httpProxyAddress.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) httpProxyAddress.requestFocus();
                isValid = false;
            }
            // Proxy ports are checked only for being non-empty; unlike the remote port, no numeric
            // range is enforced.
            if (httpProxyPort.getText().toString().trim().isEmpty()) {
                httpProxyPort.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) httpProxyPort.requestFocus();
                isValid = false;
            }
            if (useHttpAuthentication.isChecked() && httpUser.getText().toString().trim().isEmpty()) {
                httpUser.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) httpUser.requestFocus();
                isValid = false;
            }
            if (setHttpVersion.isChecked() && httpVersion.getText().toString().trim().isEmpty()) {
                httpVersion.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) httpVersion.requestFocus();
                isValid = false;
            }
            if (setHttpUserAgentHeader.isChecked() && httpUserAgentHeader.getText().toString().trim().isEmpty()) {
                httpUserAgentHeader.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) httpUserAgentHeader.requestFocus();
                isValid = false;
            }
            if (setHttpHostHeader.isChecked() && httpHostHeader.getText().toString().trim().isEmpty()) {
                httpHostHeader.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) httpHostHeader.requestFocus();
                isValid = false;
            }
            if (setHttpCustomHeader.isChecked()) {
                if (httpCustomHeaderName.getText().toString().trim().isEmpty()) {
                    httpCustomHeaderName.setError(getResources().getString(R.string.error_mandatory_field));
                    if (isValid) httpCustomHeaderName.requestFocus();
                    isValid = false;
                }
                if (httpCustomHeaderValue.getText().toString().trim().isEmpty()) {
                    httpCustomHeaderValue.setError(getResources().getString(R.string.error_mandatory_field));
                    if (isValid) httpCustomHeaderValue.requestFocus();
                    isValid = false;
                }
            }
        } else if (proxyType.getCheckedRadioButtonId() == R.id.socks) {
            if (socksProxyAddress.getText().toString().trim().isEmpty()) {
                socksProxyAddress.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) socksProxyAddress.requestFocus();
                isValid = false;
            }
            if (socksProxyPort.getText().toString().trim().isEmpty()) {
                socksProxyPort.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) socksProxyPort.requestFocus();
                isValid = false;
            }
            if (useSocksAuthentication.isChecked() && socksUser.getText().toString().trim().isEmpty()) {
                socksUser.setError(getResources().getString(R.string.error_mandatory_field));
                if (isValid) socksUser.requestFocus();
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Copies the stored entries into the widgets. It runs after onCreateView has attached the
     * listeners, so each setChecked or check call that changes a widget's state triggers the
     * matching listener and updates visibility; a call that leaves the state unchanged fires
     * nothing. When an option is absent, its box is unchecked but the field still shows a default
     * (port 889, MTU 1500, mssfix 1300, retry 5, timeout 10), so checking the box starts from that
     * value.
     */
    public void loadSettings() {
        remoteAddress.setText(settings.getString(1));
        if (settings.contains(2)) remotePort.setText(settings.getString(2)); else remotePort.setText("889");
        setLocalPort.setChecked(settings.contains(8));
        localPort.setText(settings.getString(8));
        setTunMtu.setChecked(settings.contains(9));
        if (setTunMtu.isChecked()) tunMtu.setText(settings.getString(9)); else tunMtu.setText("1500");
        setMssfix.setChecked(settings.contains(10));
        if (setMssfix.isChecked()) mssfix.setText(settings.getString(10)); else mssfix.setText("1300");
        setConnectRetryMax.setChecked(settings.contains(11));
        connectRetryMax.setText(settings.getString(11));
        setConnectRetry.setChecked(settings.contains(12));
        if (setConnectRetry.isChecked()) connectRetry.setText(settings.getString(12)); else connectRetry.setText("5");
        setConnectTimeout.setChecked(settings.contains(13));
        if (setConnectTimeout.isChecked()) connectTimeout.setText(settings.getString(13)); else connectTimeout.setText("10");
        // Key 14 selects HTTP and takes precedence, so if both 14 and 24 are present the SOCKS
        // entries are not loaded.
        if (settings.contains(14)) {
            proxyType.check(R.id.http);
            httpProxyAddress.setText(settings.getString(14));
            httpProxyPort.setText(settings.getString(15));
            setHttpRetry.setChecked(settings.contains(16));
            // Key 17 both marks authentication as enabled and holds the user name; saveSettings
            // writes it only when the box is checked, which keeps the two in step.
            useHttpAuthentication.setChecked(settings.contains(17));
            httpUser.setText(settings.getString(17));
            httpPassword.setText(settings.getString(18));
            setHttpVersion.setChecked(settings.contains(19));
            httpVersion.setText(settings.getString(19));
            setHttpUserAgentHeader.setChecked(settings.contains(20));
            httpUserAgentHeader.setText(settings.getString(20));
            setHttpHostHeader.setChecked(settings.contains(21));
            httpHostHeader.setText(settings.getString(21));
            setHttpCustomHeader.setChecked(settings.contains(22));
            httpCustomHeaderName.setText(settings.getString(22));
            httpCustomHeaderValue.setText(settings.getString(23));
        } else if (settings.contains(24)) {
            proxyType.check(R.id.socks);
            socksProxyAddress.setText(settings.getString(24));
            socksProxyPort.setText(settings.getString(25));
            socksRetry.setChecked(settings.contains(26));
            useSocksAuthentication.setChecked(settings.contains(27));
            socksUser.setText(settings.getString(27));
            socksPassword.setText(settings.getString(28));
        } else proxyType.check(R.id.none);
    }

    /**
     * Only records the flag; isActive returns it.
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    public void saveSettings() {
        // An invalid form leaves the stored Options untouched.
        if (!isValid()) return;
        // Keys 8–13 are removed before being rewritten, so an unchecked option leaves no key;
        // loadSettings reads a missing key as an unchecked box.
        settings.remove(8);
        settings.remove(9);
        settings.remove(10);
        settings.remove(11);
        settings.remove(12);
        settings.remove(13);
        // The address and port are always written, since isValid has already required both.
        settings.setText(1, remoteAddress.getText());
        settings.setText(2, remotePort.getText());
        if (setLocalPort.isChecked()) settings.setText(8, localPort.getText());
        if (setTunMtu.isChecked()) settings.setText(9, tunMtu.getText());
        if (setMssfix.isChecked()) settings.setText(10, mssfix.getText());
        if (setConnectRetryMax.isChecked()) settings.setText(11, connectRetryMax.getText());
        if (setConnectRetry.isChecked()) settings.setText(12, connectRetry.getText());
        if (setConnectTimeout.isChecked()) settings.setText(13, connectTimeout.getText());
        // Every proxy key 14–28 is cleared, so switching the proxy type, or choosing none, drops
        // the other type's stale entries.
        settings.remove(14);
        settings.remove(15);
        settings.remove(16);
        settings.remove(17);
        settings.remove(18);
        settings.remove(19);
        settings.remove(20);
        settings.remove(21);
        settings.remove(22);
        settings.remove(23);
        settings.remove(24);
        settings.remove(25);
        settings.remove(26);
        settings.remove(27);
        settings.remove(28);
        if (proxyType.getCheckedRadioButtonId() == R.id.http) {
            settings.setText(14, httpProxyAddress.getText());
            settings.setText(15, httpProxyPort.getText());
            // The retry flag is stored as an empty entry; only its presence matters to
            // loadSettings.
            if (setHttpRetry.isChecked()) settings.setEmpty(16);
            if (useHttpAuthentication.isChecked()) {
                settings.setText(17, httpUser.getText());
                settings.setText(18, httpPassword.getText());
            }
            if (setHttpVersion.isChecked()) settings.setText(19, httpVersion.getText());
            if (setHttpUserAgentHeader.isChecked()) settings.setText(20, httpUserAgentHeader.getText());
            if (setHttpHostHeader.isChecked()) settings.setText(21, httpHostHeader.getText());
            if (setHttpCustomHeader.isChecked()) {
                settings.setText(22, httpCustomHeaderName.getText());
                settings.setText(23, httpCustomHeaderValue.getText());
            }
        } else if (proxyType.getCheckedRadioButtonId() == R.id.socks) {
            settings.setText(24, socksProxyAddress.getText());
            settings.setText(25, socksProxyPort.getText());
            // As with HTTP, SOCKS retry is a presence-only entry, and the user and password under
            // keys 27 and 28 are written only when authentication is checked.
            if (socksRetry.isChecked()) settings.setEmpty(26);
            if (useSocksAuthentication.isChecked()) {
                settings.setText(27, socksUser.getText());
                settings.setText(28, socksPassword.getText());
            }
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Needs to be hosted by EditActivity, because getActivity() is cast to it. All views are bound
     * before the listeners are attached, and the listeners are attached before loadSettings, so
     * the loaded checkbox and radio states drive the initial visibility.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_connection, container, false);
        settings = ((EditActivity)getActivity()).getConfiguration();
        remoteAddress = view.findViewById(R.id.remote);
        remotePort = view.findViewById(R.id.port);
        setLocalPort = view.findViewById(R.id.set_local_port);
        localPort = view.findViewById(R.id.local_port);
        setTunMtu = view.findViewById(R.id.set_tun_mtu);
        tunMtu = view.findViewById(R.id.tun_mtu);
        setMssfix = view.findViewById(R.id.set_mssfix);
        mssfix = view.findViewById(R.id.mssfix);
        setConnectRetryMax = view.findViewById(R.id.set_connect_retry_max);
        connectRetryMax = view.findViewById(R.id.connect_retry_max);
        setConnectRetry = view.findViewById(R.id.set_connect_retry);
        connectRetry = view.findViewById(R.id.connect_retry);
        setConnectTimeout = view.findViewById(R.id.set_connect_timeout);
        connectTimeout = view.findViewById(R.id.connect_timeout);
        proxyType = view.findViewById(R.id.proxy_type);
        httpProxyAddress = view.findViewById(R.id.http_proxy_address);
        httpProxyPort = view.findViewById(R.id.http_proxy_port);
        setHttpRetry = view.findViewById(R.id.http_retry);
        useHttpAuthentication = view.findViewById(R.id.use_http_authentication);
        httpUser = view.findViewById(R.id.http_user);
        httpPassword = view.findViewById(R.id.http_password);
        setHttpVersion = view.findViewById(R.id.set_http_version);
        httpVersion = view.findViewById(R.id.http_version);
        setHttpUserAgentHeader = view.findViewById(R.id.set_http_user_agent_header);
        httpUserAgentHeader = view.findViewById(R.id.http_user_agent_header);
        setHttpHostHeader = view.findViewById(R.id.set_http_host_header);
        httpHostHeader = view.findViewById(R.id.http_host_header);
        setHttpCustomHeader = view.findViewById(R.id.set_http_custom_header);
        httpCustomHeaderName = view.findViewById(R.id.http_custom_header_name);
        httpCustomHeaderValue = view.findViewById(R.id.http_custom_header_value);
        socksProxyAddress = view.findViewById(R.id.socks_proxy_address);
        socksProxyPort = view.findViewById(R.id.socks_proxy_port);
        socksRetry = view.findViewById(R.id.socks_retry);
        useSocksAuthentication = view.findViewById(R.id.use_socks_authentication);
        socksUser = view.findViewById(R.id.socks_user);
        socksPassword = view.findViewById(R.id.socks_password);
        httpGroup = view.findViewById(R.id.http_grp);
        httpAuthenticationGroup = view.findViewById(R.id.http_authentication_grp);
        httpCustomHeaderGroup = view.findViewById(R.id.http_custom_header_grp);
        socksGroup = view.findViewById(R.id.socks_grp);
        socksAuthenticationGroup = view.findViewById(R.id.socks_authentication_grp);
        setLocalPort.setOnCheckedChangeListener(new LocalPortListener(this));
        setTunMtu.setOnCheckedChangeListener(new TunMtuListener(this));
        setMssfix.setOnCheckedChangeListener(new MssfixListener(this));
        setConnectRetryMax.setOnCheckedChangeListener(new ConnectRetryMaxListener(this));
        setConnectRetry.setOnCheckedChangeListener(new ConnectRetryListener(this));
        setConnectTimeout.setOnCheckedChangeListener(new ConnectTimeoutListener(this));
        proxyType.setOnCheckedChangeListener(new ProxyTypeListener(this));
        useHttpAuthentication.setOnCheckedChangeListener(new HttpAuthListener(this));
        setHttpVersion.setOnCheckedChangeListener(new HttpVersionListener(this));
        setHttpUserAgentHeader.setOnCheckedChangeListener(new HttpUserAgentListener(this));
        setHttpHostHeader.setOnCheckedChangeListener(new HttpHostHeaderListener(this));
        setHttpCustomHeader.setOnCheckedChangeListener(new HttpCustomHeaderListener(this));
        useSocksAuthentication.setOnCheckedChangeListener(new SocksAuthListener(this));
        loadSettings();
        return view;
    }
}
