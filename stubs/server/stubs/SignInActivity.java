/*
 * Stand-in for the sign-in service's page (UserApi.ACTION_LOGIN): signs the user in at once with a
 * new token and closes.
 */
package stubs;

import android.app.Activity;
import android.os.Bundle;

import net.duohuo.magappx.main.login.UserApi;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserApi.loginSuccess("stub-token-" + System.currentTimeMillis());
        finish();
    }
}
