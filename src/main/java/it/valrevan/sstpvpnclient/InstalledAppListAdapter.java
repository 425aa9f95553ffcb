/*
 * Supplies rows for a list of installed applications, leaving out the packages in the given
 * excluded list. The constructor runs the package query once and prunes it, so the list stays
 * fixed for the adapter's life. getView fills a recycled row holding an icon, a label and a
 * package name, and the position doubles as the item id.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.shenlongip.sstp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the installed applications, minus those already in excludedApps.
 */
class InstalledAppListAdapter extends BaseAdapter {
    Context context;
    List apps;

    /**
     * excludedApps must hold ApplicationInfo objects, because any other element fails the cast in
     * the loop with ClassCastException. An empty list keeps every installed app.
     */
    public InstalledAppListAdapter(Context context, ArrayList excludedApps) {
        this.context = context;
        // Matching is by package name, not by object, so ApplicationInfo instances from another
        // query still match.
        ArrayList excludedPackages = new ArrayList();
        for (ApplicationInfo app : (ArrayList<ApplicationInfo>) excludedApps)
            excludedPackages.add(app.packageName);
        // Flags 0 means the default query with no extra metadata. The returned list is then pruned
        // in place.
        apps = this.context.getPackageManager().getInstalledApplications(0);
        for (Iterator iter = apps.iterator(); iter.hasNext();) {
            // Removing through the iterator avoids a ConcurrentModificationException. The contains
            // check is linear, so the cost grows as installed apps times excluded apps.
            if (excludedPackages.contains(((ApplicationInfo) iter.next()).packageName))
                iter.remove();
        }
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Rows are identified by position alone, so an id would shift if the list changed, but
        // here the list never changes after construction.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AppViewHolder holder;
        // A null view means no recycled row is available. The layout is inflated, its child views
        // are looked up once and kept in the tag, and later reuse of the row skips findViewById.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.app_list_item, viewGroup, false);
            holder = new AppViewHolder(null);
            holder.icon = (ImageView) view.findViewById(R.id.image);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.packageName = (TextView) view.findViewById(R.id.package_name);
            view.setTag(holder);
        }
        else
            holder = (AppViewHolder) view.getTag();
        // The icon and label are loaded again for each bound row, and nothing caches them.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = (ApplicationInfo) apps.get(i);
        holder.icon.setImageDrawable(app.loadIcon(pm));
        holder.label.setText(app.loadLabel(pm));
        holder.packageName.setText(app.packageName);
        return view;
    }
}
