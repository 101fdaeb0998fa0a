package com.selletor;

import android.content.Context;

import d.m.a;
import d.m.b;

public class MyApplication extends b {
    /**
     * super.attachBaseContext runs first so the base context is attached before a.d receives this.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        a.d(this);
    }
}
