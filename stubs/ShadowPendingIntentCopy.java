/*
 * Only getService copies the Intent; getActivity and getBroadcast still keep the caller's object,
 * unlike Android.
 */
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for Android's PendingIntent store (registered in robolectric.properties): Android keeps
 * a copy of the Intent a PendingIntent is made from, Robolectric's shadow keeps the caller's object,
 * so a change the caller makes afterwards (the service reuses one Intent for its notification
 * actions) would show in the earlier PendingIntent. This one keeps a copy, as Android does.
 */
@Implements(PendingIntent.class)
public class ShadowPendingIntentCopy extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }
}
