package com.huawei.updatesdk.sdk.service.context;

import android.content.Context;

/**
 * The application context that the SDK's caller hands in.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();
    private Context context;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
