/*
 * Adds nothing to its parent hook type; it only passes the context through to the parent
 * constructor.
 */
package it.valrevan.sstpvpnclient.base;

import android.content.Context;

public class ContextBase extends HookBase {

    public ContextBase(Context ctx) {
        super(ctx);
    }

}
