package it.valrevan.sstpvpnclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;

public class AppListDialog extends DialogFragment {

    ListView listView;

    /**
     * The arguments bundle is kept and restored with the fragment, so the dialog can be rebuilt
     * without its caller.
     */
    public static AppListDialog newInstance(int fragment, int id, ArrayList hideApps) {
        AppListDialog frag = new AppListDialog();
        Bundle args = new Bundle();
        args.putInt("fragment", fragment);
        args.putInt("id", id);
        args.putParcelableArrayList("hide_apps", hideApps);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is used because AlertDialog supplies the parent once the view is set.
        View v = inflater.inflate(R.layout.app_list_dialog, null);

        this.listView = (ListView) v.findViewById(R.id.list);
        // The apps in this list are handed to the adapter.
        ArrayList hideApps = this.getArguments().getParcelableArrayList("hide_apps");

        this.listView.setAdapter(new InstalledAppListAdapter(this.getActivity(), hideApps));
        this.listView.setOnItemClickListener(new AppPickerItemClickListener(this));

        builder.setView(v);
        builder.setTitle(R.string.installed_apps);

        return builder.create();
    }
}
