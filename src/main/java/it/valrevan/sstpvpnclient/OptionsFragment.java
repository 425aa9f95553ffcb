/*
 * Edits the profile's general options. onCreateView takes the profile from EditActivity, binds the
 * controls, attaches the toggle listeners and then calls loadSettings. A box that loading switches
 * on runs its listener just as a tap would. Each option is a numbered key: a box is on when its
 * key is present, and a text field holds the key's value. onConfirmResult handles the answer to
 * the confirmation that DontSaveUsageListener shows.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.ConfirmDialogListener;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Options page of the profile editor. It copies profile options into the controls and back. Field
 * errors are drawn only after setActive(true); isValid() reports validity either way.
 */
public class OptionsFragment extends Fragment implements ConfirmDialogListener, EditPage {
	private CheckBox enableIpv6;
	private CheckBox ignorePushedDns;
	
	private CheckBox setDns;			
	/**
	 * The toggle listeners reach the package-private views below to show, hide, focus or fill
	 * them.
	 */
	View dnsGroup;
	TextView dns1;
	private TextView dns2;
	private CheckBox setDomain;
	TextView domain;
	private CheckBox setLogLevel;
	TextView logLevel;
	private CheckBox sendPppEcho;
    private CheckBox pauseOnScreenOff;
    View pauseOnScreenOffGroup;
    TextView pauseOnScreenThreshold;
    private CheckBox dropUntilConnected;
    private CheckBox dontSaveUsageData;
	
	private SstpProfile options;
	/**
	 * This backs isActive; isValid checks it before marking any field or moving focus.
	 */
	private boolean showErrors;
	
	public void loadSettings() {
		enableIpv6.setChecked(options.contains(79));
		ignorePushedDns.setChecked(options.contains(78));
		
		// The second DNS server (key 77) is loaded only when key 29 is present, which matches
		// saveSettings writing it only alongside 29.
		setDns.setChecked(options.contains(29));
		if (setDns.isChecked()) {
			dns1.setText(options.getString(29));
			dns2.setText(options.getString(77));
		}
		
		setDomain.setChecked(options.contains(30));
		if (setDomain.isChecked())
			domain.setText(options.getString(30));
		
		// With no stored level the field still gets 1, so checking the box later starts from that
		// value.
		setLogLevel.setChecked(options.contains(61));
		if (setLogLevel.isChecked())
			logLevel.setText(options.getString(61));
		else
			logLevel.setText("1");
		
		sendPppEcho.setChecked(options.contains(73));
		
		// If checking this box fires PauseOnScreenOffListener, the listener may first put 0 into
		// an empty threshold field; the stored value then overwrites it.
		pauseOnScreenOff.setChecked(options.contains(31));
        if (pauseOnScreenOff.isChecked()) {
            pauseOnScreenThreshold.setText(Integer.toString(options
                    .getInt(31, 0)));
        }
		
		dropUntilConnected.setChecked(options.contains(32));
		
		dontSaveUsageData.setChecked(options.contains(33));
	}
	
	@Override
	public void onConfirmResult(int fragment, int id, boolean ok, Object extra) {
		// On OK, deleteForVpn runs at once with this profile's UUID, apart from saveSettings, and
		// any exception is swallowed with the box left checked. On cancel the box is unchecked
		// again, and DontSaveUsageListener ignores that change.
		if (ok) {
			try {
				UsageStatsDatabase db = new UsageStatsDatabase(getActivity());
				db.open();
				db.deleteForVpn(options.getUuid());
				db.close();
			} catch (Exception e) { }
		} else
			dontSaveUsageData.setChecked(false);
	}
	
	@Override
	public void setActive(boolean value) {
		showErrors = value;
	}
	
	/**
	 * Later fields request focus only while valid is still true, so focus lands on the first
	 * invalid field.
	 */
	@Override
	public boolean isValid() {
		boolean valid = true;
		if (setDns.isChecked()) {
			String ip = dns1.getText().toString();
			if (!InetAddressUtils.isIPv4Address(ip) || ip.equals("0.0.0.0") || ip.equals("255.255.255.255")) {
				if (isActive()) {
					dns1.setError(getResources().getString(R.string.error_must_be_valid_ip));
					dns1.requestFocus();
				}
				valid = false;
			}			
			
			String ip2 = dns2.getText().toString();
			// The second server is optional: empty text passes, and anything else must meet the
			// same rules as the first.
			if (!ip2.isEmpty() && (!InetAddressUtils.isIPv4Address(ip2) || ip2.equals("0.0.0.0") || ip2.equals("255.255.255.255"))) {
				if (isActive()) {
					dns2.setError(getResources().getString(R.string.error_must_be_valid_ip));
					if (valid)
						dns2.requestFocus();
				}
				valid = false;
			}
		}
		
		if (setDomain.isChecked()) {
			// Domain and log level are trimmed, so text of only spaces counts as empty. The log
			// level's content is not checked further.
			String address = domain.getText().toString().trim();
			if (address.isEmpty()) {
				if (isActive()) {
					domain.setError(getResources().getString(R.string.error_mandatory_field));
					if (valid)
						domain.requestFocus();
				}
				valid = false;
			}
		}
		
		
		if (setLogLevel.isChecked()) {
			String level = logLevel.getText().toString().trim();
			if (level.isEmpty()) {
				if (isActive()) {
					logLevel.setError(getResources().getString(R.string.error_mandatory_field));
					if (valid)
						logLevel.requestFocus();
				}
				valid = false;
			}
		}
		
		return valid;
	}
	
	public void saveSettings() {
		// Every key this page owns is removed first, so an unchecked box leaves its key absent;
		// the checked options are then written back.
		options.remove(79);
		options.remove(78);
		options.remove(29);
		options.remove(77);
		options.remove(30);
		options.remove(61);
		options.remove(73);
		options.remove(31);
		options.remove(32);
		// cleared as well, although no control on this page sets it
		options.remove(50);
		options.remove(33);
		
		if (enableIpv6.isChecked())
			options.setEmpty(79);

		if (ignorePushedDns.isChecked())
			options.setEmpty(78);
		
		if (setDns.isChecked()) {
			options.setText(29, dns1.getText());
			// Blank text is not stored, but a non-blank value is stored untrimmed.
			if (!dns2.getText().toString().trim().isEmpty())
				options.setText(77, dns2.getText());
		}
			
		if (setDomain.isChecked())
			options.setText(30, domain.getText());
	
		if (setLogLevel.isChecked())
			options.setText(61, logLevel.getText());
		
		if (sendPppEcho.isChecked())
			options.setEmpty(73);
		
		if (pauseOnScreenOff.isChecked()) {
            // Text that does not parse, such as an empty field or abc, is stored as 0.
            int threshold = 0;
            try {
                threshold = Integer.parseInt(pauseOnScreenThreshold.getText().toString());
            } catch (Exception e) { }
            options.setText(31, Integer.toString(threshold));
        }
		
		if (dropUntilConnected.isChecked())
			options.setEmpty(32);
		
		if (dontSaveUsageData.isChecked())
			options.setEmpty(33);
	}

	@Override
	public boolean isActive() {
		return showErrors;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.edit_options, container, false);
		options = ((EditActivity)getActivity()).getConfiguration();
		
		enableIpv6 = (CheckBox) result.findViewById(R.id.enable_ipv6);
		ignorePushedDns = (CheckBox) result.findViewById(R.id.ignore_pushed_dns);
		
		setDns = (CheckBox)result.findViewById(R.id.set_dns);
		dnsGroup = result.findViewById(R.id.dns_grp);
		dns1 = (TextView)result.findViewById(R.id.dns1);
		dns2 = (TextView)result.findViewById(R.id.dns2);
		
		setDomain = (CheckBox)result.findViewById(R.id.set_domain);
		domain = (TextView)result.findViewById(R.id.domain);
		
		setLogLevel = (CheckBox)result.findViewById(R.id.set_log_level);
		logLevel = (TextView)result.findViewById(R.id.log_level);
		
		sendPppEcho = (CheckBox) result.findViewById(R.id.send_ppp_echo_packets);
		
		pauseOnScreenOff = (CheckBox) result.findViewById(R.id.pause_on_screen_off);
		pauseOnScreenOffGroup = result.findViewById(R.id.pause_on_screen_off_grp);
        pauseOnScreenThreshold = (TextView) result.findViewById(R.id.pause_on_screen_threshold);
		
		dropUntilConnected = (CheckBox) result.findViewById(R.id.drop_until_connected);
		
		dontSaveUsageData = (CheckBox) result.findViewById(R.id.dont_save_usage_data);
		
		// The listeners are attached before loadSettings, so a box that loadSettings switches on
		// also shows its dependent group.
		setDns.setOnCheckedChangeListener(new DnsToggleListener(this));
		setDomain.setOnCheckedChangeListener(new DomainToggleListener(this));
		setLogLevel.setOnCheckedChangeListener(new LogLevelToggleListener(this));
		pauseOnScreenOff.setOnCheckedChangeListener(new PauseOnScreenOffListener(this));
		dontSaveUsageData.setOnCheckedChangeListener(new DontSaveUsageListener(this));
	
		loadSettings();
		
		return result;
	}

}
