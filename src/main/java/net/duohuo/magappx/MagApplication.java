/*
 * Sets up app-wide services at startup: Ioc first gets the application context, IDialog is mapped
 * to DialogImpl, then a library's context is set and Fresco is started.
 */
package net.duohuo.magappx;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.huawei.updatesdk.sdk.service.context.AppContext;

import net.duohuo.core.dialog.DialogImpl;
import net.duohuo.core.dialog.IDialog;
import net.duohuo.core.ioc.Ioc;

public class MagApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Has to come before anything that calls Ioc.getApplicationContext, such as FileUtil or
        // IUtil.
        Ioc.initApplication(this);
        Ioc.register(IDialog.class, DialogImpl.class);
        AppContext.getInstance().setContext(this);
        initImages();
    }

    /** Starts the image library. */
    protected void initImages() {
        Fresco.initialize(this);
    }
}
