/*
 * asShared returns an immutable copy of a mutable bitmap and returns an immutable bitmap as
 * itself, where Android copies it unless it is already in shared memory.
 */
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

/**
 * Stand-in for Android's Bitmap.asShared (registered in robolectric.properties): Android gives
 * RemoteViews an immutable shared copy and leaves the caller's bitmap as it was, Robolectric's
 * legacy shadow makes the caller's bitmap immutable, so a view whose drawing cache went into a
 * RemoteViews (the big widget's charts) could not draw into it again. This one hands out a copy,
 * as Android does. Native graphics (the start) keep Robolectric's native shadow.
 */
@Implements(value = Bitmap.class, shadowPicker = ShadowBitmapSharedCopy.Picker.class)
public class ShadowBitmapSharedCopy extends ShadowLegacyBitmap {
    @RealObject Bitmap bitmap;

    @Implementation
    @Override
    protected Bitmap asShared() {
        return bitmap.isMutable() ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowBitmapSharedCopy.class, ShadowNativeBitmap.class);
        }
    }
}
