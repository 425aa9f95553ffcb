/*
 * Fills the editor's authentication section: user and password, PAP, then the CA, server and
 * client certificates. Each certificate is picked through FilePickerActivity from a test resource
 * copied into external storage. The PKCS#12 client file then asks for its password in a dialog.
 * After saving, the reread profile must hold the typed credentials, the option flags, and PEM text
 * for the certificates and the key.
 */
package it.valrevan.sstpvpnclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthPageTest {

    /** Clicks a certificate field, picks the file in the file picker and hands its result back. */
    private static void pick(EditActivity e, int field, String name) throws Exception {
        // The resource is copied to the external storage root, where the picker lists it.
        // Files.copy throws if the target already exists, so each name can be picked only once per
        // test.
        try (InputStream in = AuthPageTest.class.getResourceAsStream("/certs/" + name)) {
            Files.copy(in, new File(Environment.getExternalStorageDirectory(), name).toPath());
        }
        Ui.click(e, field);
        // Clicking the field starts the picker for a result. The request is taken from the shadow
        // so that its intent can both launch the picker and match the result later.
        ShadowActivity.IntentForResult req = shadowOf(e).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, req.intent).setup().get();
        ViewGroup root = picker.findViewById(android.R.id.content);
        // The list is found by position, as the second child of the content view's first child, so
        // a change to the picker's layout breaks this lookup.
        ListView files = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        for (int i = 0; i < files.getCount(); i++) {
            // Items are plain file-name strings. Every matching item is tapped, and the tap sets
            // the picker's result intent.
            if (name.equals(files.getItemAtPosition(i))) {
                Ui.tap(files, i);
            }
        }
        // The picker's result intent is handed back as RESULT_OK. Ui.idle then runs the posted
        // main-looper work, so the alias field shows the certificate subject before it is read.
        shadowOf(e).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Ui.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void credentialsAndCertificatesSaved() throws Exception {
        SstpProfile p = Ui.saved("Office");
        EditActivity e = Ui.edit(p, 1);
        Ui.click(e, R.id.save_user_password);
        Ui.type(e, R.id.user, "alice");
        Ui.type(e, R.id.password, "pw");
        Ui.click(e, R.id.enable_pap);
        Ui.click(e, R.id.set_ca_cert);
        pick(e, R.id.ca_cert_alias, "ca.pem");
        assertEquals("CN=TestCA", text(e, R.id.ca_cert_alias));
        Ui.click(e, R.id.set_server_cert);
        pick(e, R.id.server_cert_alias, "server.der");
        assertEquals("CN=TestCA", text(e, R.id.server_cert_alias));
        Ui.click(e, R.id.set_client_cert);
        pick(e, R.id.client_cert_alias, "client.p12");
        // For the .p12 file the editor asks for a password. The focused EditText inside the
        // dialog's custom view takes it, and the positive button applies it.
        AlertDialog pwd = Ui.dialog();
        ((EditText) pwd.findViewById(android.R.id.custom).findFocus()).setText("secret");
        pwd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("CN=TestCA", text(e, R.id.client_key_alias));
        assertEquals("secret", text(e, R.id.passphrase));
        Ui.menu(e, R.id.save);
        SstpProfile s = Ui.reread(p);
        assertEquals("alice", s.getString(6));
        assertEquals("pw", s.getString(7));
        // Options 70 and 72 must be set and option 71 clear after the clicks above.
        assertTrue(s.contains(70) && s.contains(72) && !s.contains(71));
        assertEquals("CN=TestCA", s.getString(76));
        // The stored values are PEM text whatever the source format, pem, der or p12, and the key
        // from the PKCS#12 file is stored as a PEM private key.
        assertTrue(s.getString(75).startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(s.getString(62).startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(s.getString(66).contains("PRIVATE KEY-----"));
    }
}
