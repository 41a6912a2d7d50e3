package com.example.max.datloc;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the context and activity that CheckUpdateListener uses for its dialogs.
 */
public final class CheckHolder {

    Context context;
    Activity activity;

    public CheckHolder(Context ctx, Activity act) {
        this.context = ctx;
        this.activity = act;
    }
}
