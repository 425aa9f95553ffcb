/*
 * Hosts the VPN profile list, connect panel and details panel, and routes dialog and listener
 * callbacks between them. On small screens a ViewFlipper switches between the list (child 0) and
 * the profile panels (child 1). On large layouts all panels stay visible, and the connect group is
 * hidden while no profile is chosen. selectedVpnId keeps the chosen profile across recreation, and
 * onStart resolves it again. Backups are object streams holding a header, the version, a password
 * flag, a digest, encrypted profiles and then all preferences. Callbacks with a positive callerId
 * go to the fragment with that id; otherwise requestId picks the activity's own action.
 */
package it.valrevan.sstpvpnclient;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.AppDialogListener;
import it.valrevan.common.dialogs.ConfirmDialogFragment;
import it.valrevan.common.dialogs.ConfirmDialogListener;
import it.valrevan.common.dialogs.MessageDialogFragment;
import it.valrevan.common.dialogs.MessageDialogListener;
import it.valrevan.common.dialogs.SendToDialogFragment;
import it.valrevan.common.dialog.InputDialogFragment;
import it.valrevan.common.dialog.InputDialogListener;
import it.valrevan.common.filepicker.FilePickerActivity;
import it.valrevan.sstpvpnclient.base.ContextBase;
import it.valrevan.sstpvpnclient.base.HookBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements OptionSelectionListener, VpnConnectCallbacks, ExportCallback, VpnSelectionListener, VpnStatusCallback, ProfileActionListener, ConfirmDialogListener,
        MessageDialogListener, InputDialogListener, AppDialogListener {
    /**
     * Read from a resource boolean; when true, every check that drives the ViewFlipper or the up
     * button is skipped.
     */
    private boolean largeLayout;
    private VpnDetailsFragment vpnDetailsFragment;
    private VpnListFragment vpnListFragment;
    private VpnConnectFragment vpnConnectFragment;
    private ViewFlipper viewFlipper;
    private View vpnConnectGroup;
    /**
     * Set when a connection attempt starts and cleared again by both license error callbacks.
     */
    private boolean connecting;
    private final String vpnIdKey = "vpn_id";
    /**
     * UUID of the profile shown on the small-screen detail page. It is saved in
     * onSaveInstanceState, filled from the launch intent's profile when absent, and resolved in
     * onStart to reopen that page.
     */
    private String selectedVpnId = null;
    /**
     * Bound in onResume, unbound in onPause and released in onDestroy, so its lifetime follows the
     * activity's foreground state.
     */
    private HookBase connectionMonitor;

    private void createConnectionMonitor() {
        connectionMonitor = new ContextBase(this);
    }

    /**
     * Writes the header string, version code, password flag, digest length and bytes, profile
     * count, one length-prefixed encrypted blob per profile, and then the preference count with
     * key/object pairs. Any exception only closes the file, so callers get no error signal.
     */
    private void writeBackup(String fileName, boolean silent, String password) {
        FileOutputStream fos = null;
        try {
            int nProfiles = SstpProfile.getAll(this).size();
            // With no profiles nothing is opened or written, so an existing file at fileName, such
            // as the autobackup, is left as it was.
            if (nProfiles == 0) {
                return;
            }

            fos = new FileOutputStream(fileName);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeUTF("it.valrevan.sstpvpnclient.SSTPVPNClient");
            out.writeInt(AppPrefs.getVersionCode(this));
            if (password != null && !password.isEmpty()) {
                out.writeBoolean(true);
            } else {
                // Without a user password the device's ANDROID_ID becomes the password, which is
                // why restoreBackup reports a wrong device for such files.
                password = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                out.writeBoolean(false);
            }
            // Storing the digest lets restoreBackup reject a wrong password before it tries to
            // decrypt any profile.
            byte[] md5 = CertUtils.md5Digest(password);
            out.writeInt(md5.length);
            out.write(md5);
            out.writeInt(nProfiles);
            for (SstpProfile cfg : SstpProfile.getAll(this)) {
                // Each profile is serialized into its own buffer so it can be encrypted as one
                // block; restoreBackup reads back exactly data.length bytes with readFully.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ObjectOutputStream tempOut = new ObjectOutputStream(buffer);
                cfg.writeValues(tempOut);

                byte[] data = buffer.toByteArray();
                // A clone of AppPrefs.secretKey is passed, so hashKey never receives the shared
                // array itself.
                byte[] key = CertUtils.hashKey(AppPrefs.secretKey.clone());
                data = CertUtils.encrypt(data, key, password);

                out.writeInt(data.length);
                out.write(data);
            }
            // Preference values are written as plain objects; on restore only the classes accepted
            // by isPrefValueClass may appear here.
            Map<String, ?> prefs = AppPrefs.getPreferences(this).getAll();
            out.writeInt(prefs.size());
            for (String k : prefs.keySet()) {
                out.writeUTF(k);
                out.writeObject(prefs.get(k));
            }
            // ObjectOutputStream buffers block data, so it must be flushed before fos is closed or
            // the tail of the file would be lost.
            out.flush();
            fos.close();
            // The silent mode serves the autobackup in onDestroy and the share path in
            // onAppDialogResult, where no toast is wanted.
            if (!silent) {
                Toast.makeText(this, R.string.backup_created, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            closeQuietly(fos);
        }
    }

    /**
     * Opens FilePickerActivity limited to .bak files, starting at the last picked path or the
     * SSTPVPNClient folder on external storage. The choice comes back in onActivityResult with
     * request code 4.
     */
    private void openBackupPicker(String tag) {
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".bak");
        Intent intent = new Intent(this, FilePickerActivity.class);
        intent.putExtra("extensions", extensions);
        intent.putExtra("user_def", tag);
        String path = AppPrefs.getPreferences(this).getString("last_backup_path", null);
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SSTPVPNClient";
        }
        intent.putExtra("path", path);
        intent.putExtra("title", getString(R.string.load_backup_file));
        intent.putExtra("theme", AppPrefs.getTheme(this));
        startActivityForResult(intent, 4);
    }

    /**
     * Whitelist checked while preference values are read. java.lang.Number and java.util.HashSet
     * are listed because deserializing Integer, Long, Float or LinkedHashSet also resolves their
     * superclass descriptors.
     */
    private static boolean isPrefValueClass(String className) {
        return Arrays.asList("java.lang.String", "java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
                "java.lang.Float", "java.lang.Number", "java.util.HashSet", "java.util.LinkedHashSet").contains(className);
    }

    /**
     * Before reading, existing .cfg files are renamed to .bak. On success those copies are
     * deleted. On a rejected password or any exception, restoreConfigs puts them back. Profiles
     * are reloaded on every path.
     */
    private void restoreBackup(String fileName, boolean silent, String password) {
        FileInputStream fis = null;
        try {
            renameConfigsForRestore();

            File file = new File(fileName);
            fis = new FileInputStream(file);
            // A one-element array lets the anonymous stream subclass see the flag change once
            // reading reaches the preference section; profile data is never filtered.
            final boolean[] readingPrefs = {false};
            ObjectInputStream in = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (readingPrefs[0] && !isPrefValueClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected preference value type");
                    }
                    return super.resolveClass(desc);
                }
            };

            String tag = in.readUTF();
            if (tag.equals("it.valrevan.sstpvpnclient.SSTPVPNClient")) {
                int version = in.readInt();

                boolean isPasswordProtected = in.readBoolean();
                boolean bad = false;
                // Mirrors writeBackup: an unprotected file was keyed with this device's
                // ANDROID_ID.
                if (!isPasswordProtected) {
                    password = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                byte[] md5 = new byte[in.readInt()];
                in.read(md5);
                // A null password, for example when ANDROID_ID is unavailable, counts as a
                // mismatch.
                if (password != null) {
                    if (!Arrays.equals(CertUtils.md5Digest(password), md5)) {
                        bad = true;
                    }
                } else {
                    bad = true;
                }

                // Only files from version 250 on stop at a mismatch. Older files still load, but
                // with bad set each profile gets clearOverrides; a version 200 file from another
                // device therefore restores its profiles without overrides.
                if (version >= 250 && bad) {
                    if (!silent) {
                        if (isPasswordProtected) {
                            MessageDialogFragment.newInstance(-1, getString(R.string.error_title),
                                    getString(R.string.error_backup_restore_bad_password)).show(getFragmentManager(), "MDF");
                        } else {
                            MessageDialogFragment.newInstance(-1, getString(R.string.error_title),
                                    getString(R.string.error_backup_restore_bad_device)).show(getFragmentManager(), "MDF");
                        }
                    }
                    // Stops here: closes the stream, moves the .bak copies back over any .cfg
                    // files and reloads the old profiles.
                    in.close();

                    restoreConfigs();
                    SstpProfile.loadAll(this, true);
                    return;
                }

                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    SstpProfile cfg;
                    // From version 250 each profile is an encrypted, length-prefixed blob
                    // decrypted with the same key derivation as writeBackup; older files hold
                    // profiles directly in the stream.
                    if (version >= 250) {
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        byte[] key = CertUtils.hashKey(AppPrefs.secretKey.clone());
                        data = CertUtils.decrypt(data, key, password);

                        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                        ObjectInputStream tempIn = new ObjectInputStream(buffer);
                        cfg = new SstpProfile(tempIn);
                    } else {
                        cfg = new SstpProfile(in);
                        if (bad) {
                            cfg.clearOverrides();
                        }
                    }
                    cfg.save(this);
                }

                // From here on, resolveClass rejects any class outside the preference whitelist.
                readingPrefs[0] = true;
                count = in.readInt();
                SharedPreferences.Editor editor = AppPrefs.getPreferences(this).edit();
                // The stored preferences are replaced as a whole, not merged with the backup's
                // values.
                editor.clear();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    Object value = in.readObject();
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else //noinspection unchecked
                        if (value instanceof Set) {
                            // The unchecked cast assumes the set holds strings, as writeBackup
                            // stores them from SharedPreferences.
                            editor.putStringSet(key, (Set<String>) value);
                        }
                }
                // Marks the app initialized so onCreate does not try the autobackup restore again.
                editor.putBoolean("initialized", true);
                editor.commit();
            }
            in.close();

            deleteBackupFiles();
            SstpProfile.loadAll(this, true);
            if (!silent) {
                Toast.makeText(this, R.string.backup_restored, Toast.LENGTH_SHORT).show();
            }
            // On small screens the detail page returns to the list, because the profile it showed
            // may have been replaced.
            if (!largeLayout && viewFlipper.getDisplayedChild() > 0) {
                onBackPressed();
            }
            // Runs after loadAll so logs of profiles that survived the restore are kept.
            deleteStaleLogs();
        } catch (Exception e) {
            // Also reached when the file does not exist, as in the first-run autobackup attempt,
            // which runs silently.
            closeQuietly(fis);
            restoreConfigs();
            SstpProfile.loadAll(this, true);
            if (!silent) {
                MessageDialogFragment.newInstance(-1, getString(R.string.error_title), getString(R.string.error_cant_read_backup))
                        .show(getFragmentManager(), "MDF");
            }
        }
    }

    /**
     * Reads only the header, version and flag. A foreign header or any read error gives false,
     * which leads to the no-password confirmation in onActivityResult.
     */
    private boolean isPasswordProtected(String fileName) {
        FileInputStream fis = null;
        try {
            File file = new File(fileName);
            fis = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fis);

            String tag = in.readUTF();
            if (tag.equals("it.valrevan.sstpvpnclient.SSTPVPNClient")) {
                in.readInt();
                boolean isPasswordProtected = in.readBoolean();
                in.close();
                return isPasswordProtected;
            }
            in.close();
        } catch (Exception e) {
            closeQuietly(fis);
        }

        return false;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Cache files named <uuid>.log are deleted when no profile has that UUID. A null listFiles
     * result or a failed delete is swallowed by the catch.
     */
    private void deleteStaleLogs() {
        try {
            for (File file : getCacheDir().listFiles()) {
                if (file.getName().endsWith(".log") && SstpProfile.findByUuid(this, file.getName().replace(".log", "")) == null) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * fileList() is taken once before the loop, so .bak files created by this pass are not in the
     * array; only .bak files left from earlier passes get deleted.
     */
    private void renameConfigsForRestore() {
        for (String cfg : fileList()) {
            if (cfg.endsWith(".cfg")) {
                String srcFile = AppPrefs.filePath(this, cfg, "");
                String dstFile = AppPrefs.filePath(this, cfg, ".bak");
                File file1 = new File(srcFile);
                File file2 = new File(dstFile);
                file1.renameTo(file2);
            } else if (cfg.endsWith(".bak")) {
                File file = new File(AppPrefs.filePath(this, cfg, ""));
                file.delete();
            }
        }
    }

    /**
     * Deletes the .cfg files written by a partial restore, then removes the trailing .bak (the
     * last four characters) from each saved copy to bring the original back.
     */
    private void restoreConfigs() {
        for (String cfg : fileList()) {
            if (cfg.endsWith(".cfg")) {
                File file = new File(AppPrefs.filePath(this, cfg, ""));
                file.delete();
            } else if (cfg.endsWith(".bak")) {
                String srcFile = AppPrefs.filePath(this, cfg, "");
                String dstFile = srcFile.substring(0, srcFile.length() - ".bak".length());
                File file1 = new File(srcFile);
                File file2 = new File(dstFile);
                file1.renameTo(file2);
            }
        }
    }

    /**
     * Called only after a successful restore, when the saved copies are no longer needed.
     */
    private void deleteBackupFiles() {
        for (String cfg : fileList()) {
            if (cfg.endsWith(".bak")) {
                File file = new File(AppPrefs.filePath(this, cfg, ""));
                file.delete();
            }
        }
    }

    @Override
    public void onConnecting(int attempt) {
        connecting = true;
    }

    @Override
    public void onConnect() {
        // A new session starts with an empty log in the details panel.
        vpnDetailsFragment.clearLog();
    }

    @Override
    public void editProfile(SstpProfile profile) {
        vpnConnectFragment.openEditor(profile);
    }

    @Override
    public void refreshProfile(SstpProfile profile) {
        vpnConnectFragment.setConfiguration(profile);
        vpnDetailsFragment.setConfiguration(profile);
    }

    /**
     * On small screens it flips to the detail page, activates the connect panel and remembers the
     * UUID. On large layouts it only toggles the connect group. Both panels then receive the
     * profile, which may be null.
     */
    @Override
    public void showProfile(SstpProfile profile) {
        if (!largeLayout) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            viewFlipper.setDisplayedChild(1);
            vpnConnectFragment.setActive(true);
            if (profile != null) {
                selectedVpnId = profile.getUuid();
            } else {
                selectedVpnId = null;
            }
        } else {
            if (profile == null) {
                vpnConnectGroup.setVisibility(View.INVISIBLE);
            } else {
                vpnConnectGroup.setVisibility(View.VISIBLE);
            }
        }
        vpnConnectFragment.setConfiguration(profile);
        vpnDetailsFragment.setConfiguration(profile);
    }

    @Override
    public void connectProfile(SstpProfile profile) {
        vpnConnectFragment.setConfiguration(profile);
        // connect and disconnect act on whatever configuration was set just before, so the order
        // of the two calls matters.
        vpnConnectFragment.connect();
    }

    @Override
    public void disconnectProfile(SstpProfile profile) {
        vpnConnectFragment.setConfiguration(profile);
        vpnConnectFragment.disconnect();
    }

    @Override
    public void onPauseRequest() {
    }

    @Override
    public void onPasswordRequest() {
    }

    @Override
    public void onDisconnect() {
        // Status 0 is pushed to the list after a disconnect.
        vpnListFragment.onStatusChanged(0);
    }

    @Override
    public void onLicenseCheckError(int errorCode) {
        connecting = false;
        // runOnUiThread keeps the task on the UI thread whichever thread reports the error.
        runOnUiThread(new CantCheckLicenseTask(this, errorCode));
    }

    @Override
    public void onExportRequested(int callerId, int requestId, Calendar from, Calendar to) {
        // Results with callerId 0 or below are dropped; the other forwarders use the same rule.
        if (callerId > 0) {
            ((ExportCallback) getFragmentManager().findFragmentById(callerId)).onExportRequested(callerId, requestId, from, to);
        }
    }

    @Override
    public void reloadProfiles() {
        // On small screens a reload sends the user back to the list.
        if (!largeLayout && viewFlipper.getDisplayedChild() != 0) {
            onBackPressed();
        }
    }

    @Override
    public void onOptionSelected(int callerId, int requestId, int optionId) {
        if (callerId > 0) {
            ((OptionSelectionListener) getFragmentManager().findFragmentById(callerId)).onOptionSelected(callerId, requestId, optionId);
        }
    }

    @Override
    public void onItemSelected(int callerId, int requestId, SstpProfile profile) {
        if (callerId > 0) {
            ((VpnSelectionListener) getFragmentManager().findFragmentById(callerId)).onItemSelected(callerId, requestId, profile);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 5 is the settings screen; recreating lets changed settings take effect. Code 4 is
        // the backup picker, whose file name travels as the dialog tag into onInputResult (4) or
        // onConfirmResult (5).
        if (requestCode == 5 && resultCode == RESULT_OK) {
            recreate();
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            String fileName = data.getStringExtra("file");

            // The chosen file is stored so the next picker opens from it.
            AppPrefs.getPreferences(this).edit().putString("last_backup_path", fileName).commit();
            if (isPasswordProtected(fileName)) {
                InputDialogFragment.newInstance(-1, 4, getString(R.string.password_request), getString(R.string.backup_password_restore_text), false, true, fileName).show(getFragmentManager(), "IDF");
            } else {
                ConfirmDialogFragment.newInstance(-1, 5, getString(R.string.warning), getString(R.string.backup_no_password_restore_text), fileName).show(getFragmentManager(), "CDF");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request 3 is the create-backup password, passed as the tag of the send-to chooser and used
     * in onAppDialogResult (8). Request 4 restores the picked file with the entered password.
     */
    @Override
    public void onInputResult(int callerId, int requestId, String result, Object tag) {
        if (callerId > 0) {
            ((InputDialogListener) getFragmentManager().findFragmentById(callerId)).onInputResult(callerId, requestId, result, tag);
        } else if (requestId == 3) {
            SendToDialogFragment.newInstance(-1, 8, getString(R.string.send_to), "application/octet-stream", result).show(getFragmentManager(), "STDF");
        } else if (requestId == 4) {
            restoreBackup((String) tag, false, result);
        }
    }

    @Override
    public void onDialogResult(int callerId, int requestId, Object tag) {
        if (callerId > 0) {
            ((MessageDialogListener) getFragmentManager().findFragmentById(callerId)).onDialogResult(callerId, requestId, tag);
        } else if (requestId == 11) {
            finish();
        }
    }

    /**
     * The import prompt from onStart uses callerId 0, so it falls through to request 12 and starts
     * ProfileLoadTask. Request 5 restores with a null password, so the ANDROID_ID path is taken.
     */
    @Override
    public void onConfirmResult(int callerId, int requestId, boolean result, Object tag) {
        if (callerId > 0) {
            ((ConfirmDialogListener) getFragmentManager().findFragmentById(callerId)).onConfirmResult(callerId, requestId, result, tag);
        } else if (requestId == 5 && result) {
            restoreBackup((String) tag, false, null);
        } else if (requestId == 12 && result) {
            new ProfileLoadTask(this).execute((Void) null);
        }
    }

    @Override
    public void deleteProfiles(ArrayList selectedItems) {
        vpnConnectFragment.confirmDelete(selectedItems);
    }

    @Override
    public void onAppDialogResult(int callerId, int requestId, String packageName, String className, Object tag) {
        if (callerId > 0) {
            ((AppDialogListener) getFragmentManager().findFragmentById(callerId)).onAppDialogResult(callerId, requestId, packageName, className,
                    tag);
        } else if (requestId == 8) {
            String backupFileName;
            try {
                String password = (String) tag;
                backupFileName = "SSTPVPNClient_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
                        Locale.getDefault()).format(new Date()) + ".bak";
                File tempDir = new File(getCacheDir(), "backups");
                AppPrefs.clearDirectory(tempDir);
                tempDir.mkdirs();
                String backupPath = new File(tempDir, backupFileName).getAbsolutePath();
                // silent mode hides the toast; the chosen app shows the outcome instead.
                writeBackup(backupPath, true, password);
                Uri uri = new Uri.Builder().scheme("content").authority(getPackageName() + ".fileprovider").appendPath(
                        "backups").appendPath(backupFileName).build();
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setClassName(packageName, className);
                it.setType("application/octet-stream");
                it.putExtra(Intent.EXTRA_STREAM, uri);
                it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(it);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_cannot_start_activity, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResumeRequest() {
    }

    @Override
    public void onLicenseError(int errorCode) {
        connecting = false;
        // Error 18 only resets connecting and shows no dialog.
        if (errorCode != 18) {
            runOnUiThread(new InvalidLicenseTask(this, errorCode));
        }
    }

    @Override
    public void onBackPressed() {
        // The back slide uses reversed animations, then the forward ones are restored for the next
        // showProfile. Both panels are cleared and the selection is forgotten.
        if (!largeLayout && viewFlipper.getDisplayedChild() != 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            viewFlipper.setInAnimation(this, R.anim.slide_in_left);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
            viewFlipper.setDisplayedChild(0);
            viewFlipper.setInAnimation(this, R.anim.slide_in_right);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
            vpnConnectFragment.setActive(false);
            vpnConnectFragment.setConfiguration(null);
            vpnDetailsFragment.setConfiguration(null);
            selectedVpnId = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPrefs.apply(this);
        largeLayout = getResources().getBoolean(R.bool.large_layout);
        setContentView(R.layout.main);

        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        vpnConnectGroup = findViewById(R.id.vpn_connect_grp);

        // After recreation the FragmentManager has already restored the fragments, so they are
        // looked up by id; adding new ones would duplicate them.
        if (savedInstanceState != null) {
            FragmentManager fm = getFragmentManager();
            vpnListFragment = (VpnListFragment) fm.findFragmentById(R.id.vpn_list_fragment);
            vpnConnectFragment = (VpnConnectFragment) fm.findFragmentById(R.id.vpn_connect_fragment);
            vpnDetailsFragment = (VpnDetailsFragment) fm.findFragmentById(R.id.vpn_details_fragment);

            selectedVpnId = savedInstanceState.getString(vpnIdKey);
        } else {
            vpnListFragment = new VpnListFragment();
            vpnConnectFragment = new VpnConnectFragment();
            vpnDetailsFragment = new VpnDetailsFragment();
            getFragmentManager().beginTransaction().add(R.id.vpn_list_fragment, vpnListFragment)
                    .add(R.id.vpn_connect_fragment, vpnConnectFragment).add(R.id.vpn_details_fragment,
                            vpnDetailsFragment).commit();

            if (!AppPrefs.getPreferences(this).contains("android_5_reboot_warning")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    MessageDialogFragment.newInstance(-1, getString(R.string.warning),
                            getString(R.string.android_5_reboot_warning)).show(getFragmentManager(), "MDF");
                }

                // The key is stored even below API 21, so the check runs only once.
                AppPrefs.getPreferences(this).edit().putBoolean("android_5_reboot_warning", false).commit();
            }

            if (!AppPrefs.getPreferences(this).contains("version_code")) {
                AppPrefs.getPreferences(this).edit().putInt("version_code", AppPrefs.getVersionCode(this)).commit();
            }

            if (!AppPrefs.getPreferences(this).getBoolean("initialized", false)) {
                String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SSTPVPNClient";
                // autobackup.bak wins over autobackup_free.bak when both exist.
                File backupFile = new File(directory + "/autobackup.bak");
                if (!backupFile.exists()) {
                    backupFile = new File(directory + "/autobackup_free.bak");
                }
                restoreBackup(backupFile.getAbsolutePath(), true, null);
                // Set here too, because a missing or unreadable file never reaches the line in
                // restoreBackup that sets it; without this the restore would be retried on every
                // launch.
                AppPrefs.getPreferences(this).edit().putBoolean("initialized", true).commit();
            }

            StartupDialog.newInstance().show(getFragmentManager(), "");
        }

        // A profile in the launch intent is preselected only when no saved selection exists.
        SstpProfile conf = (SstpProfile) getIntent().getSerializableExtra("configuration");
        if (selectedVpnId == null && conf != null) {
            selectedVpnId = conf.getUuid();
        }

        createConnectionMonitor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        if (!largeLayout) {
            MenuItem item = menu.findItem(R.id.new_vpn);
            item.setVisible(false);
        }
        // Menu state is computed only when the menu is built, not when the service starts or stops
        // later.
        if (SSTPVPNService.isRunning()) {
            MenuItem item = menu.findItem(R.id.restore_backup);
            item.setEnabled(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        connectionMonitor.onRelease();

        // Create an auto-backup unless the activity is only being recreated for a configuration change
        if (!isChangingConfigurations()) {
            File path = Environment.getExternalStorageDirectory();
            File dir = new File(path.getAbsolutePath() + "/SSTPVPNClient");
            dir.mkdir();
            // This ANDROID_ID-keyed backup is what onCreate restores silently on a fresh install
            // on the same device.
            writeBackup(new File(dir.getAbsolutePath() + "/autobackup.bak").getAbsolutePath(), true, null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivityForResult(i, 5);
                break;
            case R.id.create_backup:
                // Request 3 continues in onInputResult, then in the send-to chooser and
                // onAppDialogResult.
                InputDialogFragment.newInstance(-1, 3, getString(R.string.password_request),
                        getString(R.string.backup_password_create_text), false, true).show(
                        getFragmentManager(), "IDF");
                break;
            case R.id.restore_backup:
                openBackupPicker(null);
                break;
            case android.R.id.home:
                if (!largeLayout && viewFlipper.getDisplayedChild() != 0) {
                    onBackPressed();
                }
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        connectionMonitor.onUnbind();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bind follows super.onResume and unbind comes before super.onPause, pairing the monitor
        // with the foreground state.
        connectionMonitor.onBind();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(vpnIdKey, selectedVpnId);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resolves the remembered UUID to a profile; a UUID whose profile was deleted gives null
        // and the list page.
        SstpProfile configuration = SstpProfile.findByUuid(this, selectedVpnId);

        if (!SSTPVPNService.isRunning() && configuration != null && getIntent().getBooleanExtra("auto_connect", false)) {
            selectedVpnId = configuration.getUuid();
            // The extra is removed once used, so a later onStart for the same intent does not
            // reconnect.
            getIntent().removeExtra("auto_connect");
            connectProfile(configuration);
        }

        String action = getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // Clearing the action makes the import prompt appear only once per intent.
            getIntent().setAction(null);
            ConfirmDialogFragment.newInstance(0, 12, getString(R.string.confirm), getString(R.string.confirm_import)).show(
                    getFragmentManager(), "CDF");
        }

        if (!largeLayout) {
            // Animations are switched off so jumping straight to the remembered page isn't
            // animated, then the forward slides are restored.
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            if (configuration == null) {
                viewFlipper.setDisplayedChild(0);
                vpnConnectFragment.setActive(false);
            } else {
                showProfile(configuration);
            }
            viewFlipper.setInAnimation(this, R.anim.slide_in_right);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
        } else {
            vpnListFragment.selectConfiguration(configuration);
        }
    }
}
