/*
 * LinearLayout that acts like a checkable list, with one CheckBox row per adapter item, rebuilt
 * whenever the adapter reports a change. Check state lives only in the CheckBox views, so every
 * rebuild replaces them and callers must apply it again with setItemChecked. Clicks report the row
 * position to the OnItemClickListener with a null parent and id 0.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.shenlongip.sstp.R;

public class SSIDListView extends LinearLayout {
    private ListAdapter adapter;
    /**
     * Called from every row's click handler, so it has to be set before the user taps a row.
     */
    AdapterView.OnItemClickListener itemClickListener;

    public SSIDListView(Context context) {
        super(context);
    }

    public SSIDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSIDListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adapter items must be Strings because of the cast. Each row's position is stored as the
     * checkbox tag and read back in onClick.
     */
    final void rebuildItems() {
        removeAllViews();

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View itemView = inflate(getContext(), R.layout.ssid_list_item, null);
                CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                checkBox.setText((String) adapter.getItem(i));
                checkBox.setTag(i);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) view.getTag();
                        itemClickListener.onItemClick(null, view, position, 0);
                    }
                });
                addView(itemView);
            }
        }
    }

    /**
     * Positions at or past the current row count are ignored. The cast assumes each inflated row's
     * root is the checkbox itself.
     */
    public void setItemChecked(int position, boolean value) {
        if (position < getChildCount()) {
            CheckBox checkBox = (CheckBox) getChildAt(position);
            checkBox.setChecked(value);
        }
    }

    /**
     * Holds only checked rows, each mapped to true; with rows 0 and 2 checked the result is {0:
     * true, 2: true}.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        SparseBooleanArray sparseArray = new SparseBooleanArray();

        for (int i = 0; i < getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) getChildAt(i);
            if (checkBox.isChecked()) {
                sparseArray.append(i, true);
            }
        }

        return sparseArray;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        // Each call registers another observer on the given adapter; both change and invalidation
        // rebuild all rows.
        this.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuildItems();
            }

            @Override
            public void onInvalidated() {
                rebuildItems();
            }
        });

        rebuildItems();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
