/*
 * Edits the authentication part of a VPN profile: the saved user name and password, optional CA,
 * server and client certificates with a client key and passphrase, and the MSCHAPv2, CHAP and PAP
 * checkboxes. onCreateView binds the widgets, attaches the listener classes and fills them through
 * loadFromProfile from the profile EditActivity returns. Tapping a certificate or key field starts
 * FilePickerActivity. Its result goes straight to loadCertificate, or for .p12 files first through
 * an InputDialogFragment whose password comes back in onInputResult. Decoded PEM text is held in
 * fields until saveToProfile writes it, after clearing every key this page owns, so an unchecked
 * option leaves no old value behind.
 */
package it.valrevan.sstpvpnclient;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialog.InputDialogFragment;
import it.valrevan.common.dialog.InputDialogListener;
import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;

/**
 * EditPage supplies the setActive, isActive and isValid calls used below; non-private fields are
 * reached directly by the listener classes in this package.
 */
public class AuthenticationFragment
        extends Fragment
        implements InputDialogListener, EditPage {

    private SstpProfile profile;
    /**
     * False until setActive(true); isValid marks empty fields with errors only while this is true.
     */
    private boolean editable;
    private CheckBox saveUserPassword;
    /**
     * Package-private so UserPasswordGroupListener can move focus here.
     */
    TextView userEdit;
    private TextView passwordEdit;
    private CheckBox forgetPasswords;
    private CheckBox setCaCert;
    private TextView caCertAlias;
    private CheckBox setServerCert;
    private TextView serverCertAlias;
    private CheckBox setClientCert;
    private TextView clientCertAlias;
    private TextView clientKeyAlias;
    private CheckBox savePassphrase;
    /**
     * Package-private so PassphraseToggleListener can show, hide and focus it.
     */
    TextView passphraseEdit;
    private CheckBox enableMschapv2;
    private CheckBox enableChap;
    private CheckBox enablePap;
    /**
     * Sections shown or hidden (GONE) by the group listeners when their checkboxes change.
     */
    View userPasswordGroup;
    View caCertGroup;
    View serverCertGroup;
    View clientCertGroup;
    /**
     * PEM text of the imported items; the alias fields only display a name, so these are what
     * saveToProfile stores. Empty until loadFromProfile or loadCertificate fills them.
     */
    private String caCertPem = "", serverCertPem = "", clientCertPem = "", clientKeyPem = "";
    /**
     * One listener serves all four alias fields; it passes the tapped view's id to
     * launchFilePicker, which tells them apart.
     */
    private View.OnClickListener certClickListener = new CertAliasClickListener(this);

    /**
     * Starts the file picker filtered by extension: the three certificate fields accept .p12,
     * .pem, .der, .crt and .cer, the key field .key, .pem and .der. The field id travels as the
     * user_def extra and returns in onActivityResult, which is how the chosen file reaches the
     * right field. The picker opens at the path remembered under last_cert_path.
     */
    void launchFilePicker(int certFieldId) {
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        ArrayList extensions = new ArrayList();
        // For an id outside the four cases the picker gets an empty extension list, a null title
        // and user_def "0".
        int userDef = 0;
        String title = null;
        switch (certFieldId) {
            case R.id.ca_cert_alias:
                extensions.add(".p12");
                extensions.add(".pem");
                extensions.add(".der");
                extensions.add(".crt");
                extensions.add(".cer");
                title = getString(R.string.import_certificate);
                userDef = R.id.ca_cert_alias;
                break;
            case R.id.server_cert_alias:
                extensions.add(".p12");
                extensions.add(".pem");
                extensions.add(".der");
                extensions.add(".crt");
                extensions.add(".cer");
                title = getString(R.string.import_certificate);
                userDef = R.id.server_cert_alias;
                break;
            case R.id.client_cert_alias:
                extensions.add(".p12");
                extensions.add(".pem");
                extensions.add(".der");
                extensions.add(".crt");
                extensions.add(".cer");
                title = getString(R.string.import_certificate);
                userDef = R.id.client_cert_alias;
                break;
            case R.id.client_key_alias:
                extensions.add(".key");
                extensions.add(".pem");
                extensions.add(".der");
                title = getString(R.string.import_private_key);
                userDef = R.id.client_key_alias;
                break;
        }
        String path = AppPrefs.getPreferences(getActivity()).getString("last_cert_path", "");
        intent.putExtra("title", title);
        intent.putExtra("path", path);
        intent.putExtra("extensions", extensions);
        // Sent as a string; onActivityResult turns it back into an int with Integer.parseInt.
        intent.putExtra("user_def", Integer.toString(userDef));
        intent.putExtra("theme", AppPrefs.getTheme(getActivity()));
        // Request code 3 is the value onActivityResult checks for.
        startActivityForResult(intent, 3);
    }

    /**
     * Reads the whole file into a buffer, decodes it with CertUtils.parseCertificate, puts the
     * first certificate into the field named by certFieldId and any private key into the client
     * key field. password is null for non-.p12 files. A decode failure shows the cant-decode toast
     * and changes nothing; any other exception, such as a missing file, shows the cant-read toast.
     */
    private void loadCertificate(String path, int certFieldId, String password) {
        try {
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[(int)file.length()];
            in.read(buf);
            in.close();
            PemBundle result;
            try {
                // A wrong password shows up as a file that cannot be decoded.
                result = CertUtils.parseCertificate(buf, password);
            } catch (CertificateParsingException e) {
                Toast.makeText(getActivity(),
                        R.string.error_cant_decode_cert, Toast.LENGTH_LONG).show();
                return;
            }
            // Only the first certificate is used. When certFieldId is the key field none of the
            // branches match, so a certificate found in a key file is ignored.
            if ((result.certificates != null)
                    && (result.certificates.length > 0)) {
                String certName = CertUtils.getCommonName(result.certificates[0]);
                if (certFieldId == R.id.ca_cert_alias) {
                    this.caCertAlias.setText(certName);
                    // Clears a mandatory-field marker that isValid may have set on this field.
                    this.caCertAlias.setError(null);
                    this.caCertPem = result.certificates[0];
                } else if (certFieldId == R.id.server_cert_alias) {
                    this.serverCertAlias.setText(certName);
                    this.serverCertAlias.setError(null);
                    this.serverCertPem = result.certificates[0];
                } else if (certFieldId == R.id.client_cert_alias) {
                    this.clientCertAlias.setText(certName);
                    this.clientCertAlias.setError(null);
                    this.clientCertPem = result.certificates[0];
                }
            }
            // A key is stored in the client key field whichever field was picked, so one .p12
            // chosen for the client certificate fills both the certificate and the key.
            if (result.privateKey != null) {
                // For a .p12 the key takes the client certificate field's current text as its
                // label, so a bundle whose certificate common name is "vpn-client" shows
                // "vpn-client" in both fields; other files, or an empty certificate field, show
                // the file name.
                if (file.getName().endsWith(".p12")
                        && (clientCertAlias.getText().length() != 0)) {
                    clientKeyAlias.setText(clientCertAlias.getText());
                } else {
                    clientKeyAlias.setText(file.getName());
                }
                clientKeyAlias.setError(null);
                clientKeyPem = result.privateKey;
                // The .p12 password is copied into the passphrase field.
                this.passphraseEdit.setText(password);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    R.string.error_cant_read_cert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * While a user password is being saved with non-empty text, forget-passwords is unchecked and
     * disabled. Otherwise the box is only re-enabled and keeps whatever checked state it had.
     * Example: save on with password "x" disables and unchecks it; clearing the password enables
     * it again, still unchecked.
     */
    final void updateForgetPasswordState() {
        if (saveUserPassword.isChecked() &&
                (passwordEdit.getText().length() > 0)) {
            forgetPasswords.setEnabled(false);
            forgetPasswords.setChecked(false);
        } else {
            forgetPasswords.setEnabled(true);
        }
    }

    /**
     * Presence of a key (contains) acts as a flag, while getString reads stored text. The save box
     * is on if key 3 or 4 exists, matching saveToProfile, which writes 3 whenever saving and 4
     * only with a non-empty password. Certificate fields are read only when their flag key exists;
     * otherwise the PEM fields keep their current values. Listeners are attached before this runs,
     * so a checkbox that changes state here also shows or hides its section.
     */
    public void loadFromProfile() {
        saveUserPassword.setChecked(
                this.profile.contains(3) || this.profile.contains(4));
        userEdit.setText(profile.getString(6));
        passwordEdit.setText(profile.getString(7));
        forgetPasswords.setChecked(profile.contains(5));
        setCaCert.setChecked(profile.contains(75));
        if (setCaCert.isChecked()) {
            caCertAlias.setText(profile.getString(76));
            caCertPem = profile.getString(75);
        }
        setServerCert.setChecked(profile.contains(62));
        if (setServerCert.isChecked()) {
            serverCertAlias.setText(profile.getString(63));
            serverCertPem = profile.getString(62);
        }
        setClientCert.setChecked(profile.contains(64));
        if (setClientCert.isChecked()) {
            clientCertAlias.setText(profile.getString(65));
            clientCertPem = profile.getString(64);
            clientKeyAlias.setText(profile.getString(67));
            clientKeyPem = profile.getString(66);
            this.savePassphrase.setChecked(profile.contains(68));
            this.passphraseEdit.setText(profile.getString(69));
        }
        enableMschapv2.setChecked(profile.contains(72));
        enableChap.setChecked(profile.contains(71));
        enablePap.setChecked(profile.contains(70));
    }

    @Override
    public void onInputResult(int fragmentId, int requestId,
                  String password, Object userData) {
        // userData is the Bundle built in onActivityResult. The text entered in the dialog arrives
        // as password: the password of the .p12 file.
        Bundle args = (Bundle) userData;
        // A wrong password reaches loadCertificate as a decode failure; the user then has to pick
        // the file again.
        loadCertificate(args.getString("path"),
                args.getInt("field_id"), password);
    }

    /**
     * Only switches whether isValid marks fields; no check runs here.
     */
    @Override
    public void setActive(boolean active) {
        this.editable = active;
    }

    /**
     * Checks every mandatory field and returns false if any is empty. Error markers are shown only
     * after setActive(true), so a freshly opened page is not covered in errors.
     */
    @Override
    public boolean isValid() {
        boolean valid = true;
        // Uses trim, so a user name of only spaces counts as empty.
        if (saveUserPassword.isChecked() &&
                userEdit.getText().toString().trim().isEmpty()) {
            valid = false;
            if (isActive()) {
                userEdit.setError(getResources().getString(
                        R.string.error_mandatory_field));
            }
        }
        if (setCaCert.isChecked() &&
                caCertAlias.getText().toString().trim().isEmpty()) {
            valid = false;
            if (isActive()) {
                caCertAlias.setError(getResources().getString(
                        R.string.error_mandatory_field));
            }
        }
        if (setServerCert.isChecked() &&
                serverCertAlias.getText().toString().trim().isEmpty()) {
            valid = false;
            if (isActive()) {
                serverCertAlias.setError(getResources().getString(
                        R.string.error_mandatory_field));
            }
        }
        // The client group needs both a certificate and a key; each gets its own marker, so both
        // can be flagged at once.
        if (setClientCert.isChecked()) {
            if (clientCertAlias.getText().toString().trim().isEmpty()) {
                valid = false;
                if (isActive()) {
                    clientCertAlias.setError(getResources().getString(
                            R.string.error_mandatory_field));
                }
            }
            if (clientKeyAlias.getText().toString().trim().isEmpty()) {
                valid = false;
                if (isActive()) {
                    clientKeyAlias.setError(getResources().getString(
                            R.string.error_mandatory_field));
                }
            }
        }
        return valid;
    }

    /**
     * Returns without writing if isValid fails, which leaves the profile unchanged. Otherwise each
     * key the page owns is removed first and only the checked options are written back. For
     * example, with the CA box unchecked, both its alias and its PEM disappear from the profile.
     * Flags are written with setEmpty, values with setText.
     */
    public void saveToProfile() {
        if (!isValid()) return;
        profile.remove(3);
        profile.remove(4);
        profile.remove(6);
        profile.remove(7);
        profile.remove(5);
        profile.remove(75);
        profile.remove(76);
        profile.remove(62);
        profile.remove(63);
        profile.remove(64);
        profile.remove(65);
        profile.remove(66);
        profile.remove(67);
        profile.remove(68);
        profile.remove(69);
        profile.remove(72);
        profile.remove(71);
        profile.remove(70);
        if (saveUserPassword.isChecked()) {
            profile.setEmpty(3);
            profile.setText(6, userEdit.getText());
            // An empty password saves the user name without keys 4 and 7; loadFromProfile still
            // turns the save box on through key 3.
            if (!passwordEdit.getText().toString().isEmpty()) {
                profile.setEmpty(4);
                profile.setText(7, passwordEdit.getText());
            }
        }
        if (forgetPasswords.isChecked()) {
            profile.setEmpty(5);
        }
        if (setCaCert.isChecked()) {
            profile.setText(76, caCertAlias.getText());
            profile.setText(75, caCertPem);
        }
        if (setServerCert.isChecked()) {
            profile.setText(63, serverCertAlias.getText());
            profile.setText(62, serverCertPem);
        }
        if (setClientCert.isChecked()) {
            profile.setText(65, clientCertAlias.getText());
            profile.setText(64, clientCertPem);
            profile.setText(67, clientKeyAlias.getText());
            profile.setText(66, clientKeyPem);
            // The passphrase is stored only together with the client certificate group.
            if (this.savePassphrase.isChecked()) {
                profile.setEmpty(68);
                profile.setText(69, this.passphraseEdit.getText());
            }
        }
        if (enableMschapv2.isChecked()) {
            profile.setEmpty(72);
        }
        if (enableChap.isChecked()) {
            profile.setEmpty(71);
        }
        if (enablePap.isChecked()) {
            profile.setEmpty(70);
        }
    }

    @Override
    public boolean isActive() {
        return editable;
    }

    /**
     * Acts only on a successful result for request 3. The chosen path is remembered as
     * last_cert_path, so the next picker opens there. A name ending in p12 needs a password first,
     * so the path and field id are packed into a Bundle that the dialog carries back to
     * onInputResult. Any other file is loaded at once with a null password.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            String selectedFile = intent.getStringExtra("file");
            AppPrefs.getPreferences(getActivity()).edit().
                    putString("last_cert_path",
                            selectedFile).commit();
            int certFieldId =
                    Integer.parseInt(intent.getStringExtra("user_def"));
            // Matches "p12" without the dot, so any name ending in those letters asks for a
            // password.
            if (selectedFile.endsWith("p12")) {
                Bundle args = new Bundle();
                args.putString("path", selectedFile);
                args.putInt("field_id", certFieldId);
                String requestTitle = getString(R.string.password_request);
                String userTitle = getString(R.string.passphrase);
                // args is the userData that onInputResult later receives.
                InputDialogFragment dlg = InputDialogFragment.newInstance(getId(), 0, requestTitle,
                        userTitle, false, true, args);
                dlg.show(getFragmentManager(), "IDF");
            } else {
                loadCertificate(selectedFile, certFieldId, null);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.edit_authentication, container, false);
        // saveToProfile writes into this object returned by the activity.
        profile = ((EditActivity)getActivity()).getConfiguration();
        saveUserPassword = (CheckBox) view.findViewById(R.id.save_user_password);
        userEdit = (TextView) view.findViewById(R.id.user);
        passwordEdit = (TextView) view.findViewById(R.id.password);
        forgetPasswords = (CheckBox) view.findViewById(R.id.forget_passwords);
        setCaCert = (CheckBox) view.findViewById(R.id.set_ca_cert);
        caCertAlias = (TextView) view.findViewById(R.id.ca_cert_alias);
        setServerCert = (CheckBox) view.findViewById(R.id.set_server_cert);
        serverCertAlias = (TextView) view.findViewById(R.id.server_cert_alias);
        setClientCert = (CheckBox) view.findViewById(R.id.set_client_cert);
        clientCertAlias = (TextView) view.findViewById(R.id.client_cert_alias);
        clientKeyAlias = (TextView) view.findViewById(R.id.client_key_alias);
        savePassphrase = (CheckBox) view.findViewById(R.id.save_passphrase);
        this.passphraseEdit = (TextView) view.findViewById(R.id.passphrase);
        enableMschapv2 = (CheckBox) view.findViewById(R.id.enable_mschapv2);
        enableChap = (CheckBox) view.findViewById(R.id.enable_chap);
        enablePap = (CheckBox) view.findViewById(R.id.enable_pap);
        userPasswordGroup = view.findViewById(R.id.user_password_grp);
        caCertGroup = view.findViewById(R.id.ca_cert_grp);
        serverCertGroup = view.findViewById(R.id.server_cert_grp);
        clientCertGroup = view.findViewById(R.id.client_cert_grp);
        saveUserPassword.setOnCheckedChangeListener(new UserPasswordGroupListener(this));
        // Each key event in the password field re-applies the forget-passwords rule.
        this.passwordEdit.setOnKeyListener(new PasswordKeyListener(this));
        setCaCert.setOnCheckedChangeListener(new CaCertGroupListener(this));
        caCertAlias.setOnClickListener(certClickListener);
        setServerCert.setOnCheckedChangeListener(new ServerCertGroupListener(this));
        serverCertAlias.setOnClickListener(certClickListener);
        setClientCert.setOnCheckedChangeListener(new ClientCertGroupListener(this));
        clientCertAlias.setOnClickListener(certClickListener);
        clientKeyAlias.setOnClickListener(certClickListener);
        this.savePassphrase.setOnCheckedChangeListener(new PassphraseToggleListener(this));
        loadFromProfile();
        // Runs after loadFromProfile because it reads the loaded password text and save state.
        updateForgetPasswordState();
        return view;
    }
}
