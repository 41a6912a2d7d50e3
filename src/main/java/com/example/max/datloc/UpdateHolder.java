/*
 * Carries the context and activity for UpdateHolderListener, with a static flag telling whether
 * its update dialog is showing.
 */
package com.example.max.datloc;

import android.app.Activity;
import android.content.Context;

public final class UpdateHolder {

    public static boolean dialogShowing = false;
    Context context;
    Activity activity;

    public UpdateHolder(Context ctx, Activity act) {
        this.context = ctx;
        this.activity = act;
    }



}
