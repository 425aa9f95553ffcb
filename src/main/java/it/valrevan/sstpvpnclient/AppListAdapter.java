package it.valrevan.sstpvpnclient;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the owner's selected-app list. A null items list means empty and is created on the first
 * addApp.
 */
class AppListAdapter extends BaseAdapter {

    private ArrayList items;
    private LayoutInflater inflater;
    final AppFilterFragment owner;

    public AppListAdapter(AppFilterFragment owner, LayoutInflater inflater) {
        super();
        this.owner = owner;
        this.inflater = inflater;
    }

    /**
     * Returns null only while no app was ever added. Out-of-range indexes still throw.
     */
    public ApplicationInfo getAppInfo(int index) {
        if (items != null) {
            return (ApplicationInfo) items.get(index);
        } else {
            return null;
        }
    }

    /**
     * When empty, a new list is returned each time, so adding to it does not reach the adapter.
     */
    public List getItems() {
        if (items != null) {
            return items;
        } else {
            return new ArrayList();
        }
    }

    public void addApp(ApplicationInfo appInfo) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(appInfo);
        notifyDataSetChanged();
    }

    /**
     * Callers removing several positions must go from highest to lowest.
     */
    public void removeAt(int index) {
        if (items != null) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return getAppInfo(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids shift after a removal and are not stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder appViewHolder;

        // Recycled rows keep their child views in the tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.app_list_item, parent, false);
            appViewHolder = new AppViewHolder(this);
            appViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
            appViewHolder.label = (TextView) convertView.findViewById(R.id.label);
            appViewHolder.packageName = (TextView) convertView.findViewById(R.id.package_name);
            convertView.setTag(appViewHolder);
        } else {
            appViewHolder = (AppViewHolder) convertView.getTag();
        }

        // Requires the owner to be attached to an activity. Icon and label are loaded again on
        // every bind.
        PackageManager packageManager = this.owner.getActivity().getPackageManager();
        ApplicationInfo appInfo = (ApplicationInfo) this.items.get(position);
        Drawable appIcon = appInfo.loadIcon(packageManager);
        appViewHolder.icon.setImageDrawable(appIcon);
        appViewHolder.label.setText(appInfo.loadLabel(packageManager));
        appViewHolder.packageName.setText(appInfo.packageName);

        return convertView;
    }
}
