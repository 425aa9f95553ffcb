/*
 * Provides do-nothing bind, unbind and release callbacks for subclasses to override, and its
 * constructor ignores the context it is given.
 */
package it.valrevan.sstpvpnclient.base;

import android.content.Context;

public class HookBase {

    public HookBase(Context ctx) {

    }

    public void onBind() {

    }

    public void onUnbind() {

    }

    public void onRelease() {

    }

}
