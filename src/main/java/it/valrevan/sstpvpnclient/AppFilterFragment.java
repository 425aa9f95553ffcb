/*
 * Edits a profile's per-app VPN filter. Two checkboxes choose allow mode (flag 48) or disallow
 * mode (flag 49), and a list holds the chosen apps. onCreateView takes the profile from the
 * hosting EditActivity, wires the views and listeners, then calls loadState to fill the list from
 * the profile. isValid rejects a checked mode with an empty list, and saveState writes the mode
 * and package names back. All filter work is skipped below API 21.
 */
package it.valrevan.sstpvpnclient;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import it.valrevan.common.dialogs.MessageDialogFragment;
import it.valrevan.common.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class AppFilterFragment extends Fragment
    implements EditPage, AppSelectionListener {
    CheckBox allowCheckBox;
    CheckBox disallowCheckBox;
    View appListGroup;
    TextView appListLabel;
    ListView appListView;
    private AppListAdapter appListAdapter;
    private FloatingActionButton addButton;
    private boolean modified;
    private SstpProfile profile;

    public AppFilterFragment() { }

    /**
     * Each item must be an Integer adapter position, or the unboxing cast throws. Positions are
     * removed in the order the list gives them.
     */
    void removeSelected(List items) {
        for (Object item : items) {
            int pos = (int) item;
            appListAdapter.removeAt(pos);
        }
    }

    /**
     * Passes this fragment's id, the constant 10 and the apps already listed; the cast needs
     * getItems to return an ArrayList.
     */
    final void showAppPicker() {
        AppListDialog appDialog;
        appDialog = AppListDialog
            .newInstance(this.getId(), 10, (ArrayList) appListAdapter.getItems());
        appDialog.show(getFragmentManager(), "AppListDialogFragment");
    }

    public void loadState() {
        // Below API 21 nothing is loaded, so the checkboxes keep their layout defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            appListGroup.setVisibility(View.GONE);
            // 48 is the allowed apps filter, 49 the disallowed apps filter
            allowCheckBox.setChecked(profile.contains(48));
            disallowCheckBox.setChecked(profile
                .contains(49));
            if (allowCheckBox.isChecked() || disallowCheckBox.isChecked()) {
                PackageManager pm = this.getActivity().getPackageManager();
                // Package names come from getExcludedApps in both modes. Names that no longer
                // resolve, such as uninstalled apps, are dropped by the empty catch, so they leave
                // the profile at the next saveState.
                List<String> packageNames = profile.getExcludedApps();
                ApplicationInfo appInfo;
                for (String pkgName : packageNames) {
                    try {
                        appInfo = pm.getApplicationInfo(pkgName, 0);
                        appListAdapter.addApp(appInfo);
                    } catch (Exception ignored) { }
                }
            }
        }
    }

    @Override
    public void onAppSelected(int fragmentId, int requestId, ApplicationInfo applicationInfo) {
        this.appListAdapter.addApp(applicationInfo);
    }

    @Override
    public void setActive(boolean active) {
        // The flag is kept in modified, which isActive returns.
        this.modified = active;
    }

    @Override
    public boolean isValid() {
        // Fails only on API 21+ when a mode is checked and no app is listed; an error dialog
        // explains why. With both boxes unchecked an empty list is valid.
        if (Build.VERSION.SDK_INT >= 21 &&
            (allowCheckBox.isChecked() || disallowCheckBox.isChecked()) &&
            appListAdapter.isEmpty()) {
            MessageDialogFragment.newInstance(-1, this.getString(R.string.error_title),
                this.getString(R.string.error_add_one_app))
                .show(getFragmentManager(), "MessageDialogFragment");
            return false;
        }
        return true;
    }

    public void saveState() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Both flags and the app list are cleared first, so unchecking both boxes leaves no
            // filter. At most one flag is then set, and allow wins if both boxes are checked.
            profile.remove(48);
            profile.remove(49);
            profile.setExcludedApps((List<String>)null);
            if (allowCheckBox.isChecked()) {
                profile.setEmpty(48);
            } else if (disallowCheckBox.isChecked()) {
                profile.setEmpty(49);
            }
            if (allowCheckBox.isChecked() || disallowCheckBox.isChecked()) {
                List<String> packageNames = new ArrayList<>();
                // Names are rebuilt from the adapter in display order, replacing whatever the
                // profile held.
                for (ApplicationInfo app : (List<ApplicationInfo>) appListAdapter.getItems()) {
                    packageNames.add(app.packageName);
                }
                profile.setExcludedApps(packageNames);
            }
        }
    }

    @Override
    public boolean isActive() {
        return modified;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_app_filter_list, container, false);

        // The host activity must be an EditActivity, or this cast throws.
        profile = ((EditActivity) this.getActivity()).getConfiguration();
        allowCheckBox = (CheckBox)v.findViewById(R.id.app_filter_allow);
        disallowCheckBox = (CheckBox)v.findViewById(R.id.app_filter_disallow);
        appListGroup = v.findViewById(R.id.app_list_grp);
        appListLabel = (TextView)v.findViewById(R.id.app_list_label);
        appListView = (ListView)v.findViewById(R.id.app_list);
        addButton = (FloatingActionButton) v.findViewById(R.id.add_button);

        appListAdapter = new AppListAdapter(this, inflater);
        appListView.setAdapter(appListAdapter);
        // Rows can be multi-selected, and the actions on the selection are handled by
        // AppListActionCallback.
        appListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        appListView.setMultiChoiceModeListener(new AppListActionCallback(this));

        allowCheckBox.setOnCheckedChangeListener(new AllowAppsCheckedListener(this));
        disallowCheckBox.setOnCheckedChangeListener(new DisallowAppsCheckedListener(this));
        addButton.setOnClickListener(new AddAppClickListener(this));

        // Runs last because it needs the profile, checkboxes and adapter set above. Its setChecked
        // calls can fire the checkbox listeners attached just before.
        loadState();
        return v;
    }
}
