package net.duohuo.magappx.main.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import net.duohuo.core.ioc.Ioc;
import net.duohuo.magappx.main.login.model.UserPreference;

/**
 * Signing in: the sign-in service's page answers ACTION_LOGIN and hands the token to loginSuccess.
 */
public class UserApi {
    public static final String ACTION_LOGIN = "com.kaiyuanrm.app.action.LOGIN";
    private static LoginCallBack pending;

    public interface LoginCallBack {
        void onLogin();
    }

    public static boolean checkLogin() {
        return !TextUtils.isEmpty(Ioc.get(UserPreference.class).token);
    }

    /** Runs callBack now when signed in, else after the user signs in. */
    public static void afterLogin(Activity activity, LoginCallBack callBack) {
        if (checkLogin()) {
            callBack.onLogin();
            return;
        }
        pending = callBack;
        activity.startActivity(new Intent(ACTION_LOGIN).setPackage(activity.getPackageName()));
    }

    public static void loginSuccess(String token) {
        UserPreference preference = Ioc.get(UserPreference.class);
        preference.token = token;
        preference.commit();
        LoginCallBack callBack = pending;
        pending = null;
        if (callBack != null) {
            callBack.onLogin();
        }
    }
}
