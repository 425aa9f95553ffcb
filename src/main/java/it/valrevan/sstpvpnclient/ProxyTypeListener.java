/*
 * Keeps the HTTP and SOCKS option groups in step with the proxy-type radio selection, so at most
 * one of them is visible. loadSettings triggers it through RadioGroup.check, and user taps trigger
 * it directly.
 */
package it.valrevan.sstpvpnclient;

import android.view.View;
import android.widget.RadioGroup;

import com.shenlongip.sstp.R;

class ProxyTypeListener implements RadioGroup.OnCheckedChangeListener {
    final ConnectionEditFragment fragment;

    ProxyTypeListener(ConnectionEditFragment connectionEditFragment) {
        this.fragment = connectionEditFragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checked) {
        // No default branch: any other id, including -1 when the selection is cleared, leaves both
        // groups' visibility as it was.
        switch (checked) {
            case R.id.none:
                fragment.httpGroup.setVisibility(View.GONE);
                fragment.socksGroup.setVisibility(View.GONE);
                break;
            case R.id.http:
                fragment.httpGroup.setVisibility(View.VISIBLE);
                fragment.socksGroup.setVisibility(View.GONE);
                break;
            case R.id.socks:
                fragment.httpGroup.setVisibility(View.GONE);
                fragment.socksGroup.setVisibility(View.VISIBLE);
                break;
        }
    }
}
