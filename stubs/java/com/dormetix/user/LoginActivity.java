// Stand-in for the sign-in service's screen (a sign-in service, not served). It takes the login
// parameters, registers itself with the helper and reports that no sign-in took place.
package com.dormetix.user;

import android.app.Activity;
import android.os.Bundle;

import com.dormetix.user.data.LoginParam;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginParam param = getIntent().getParcelableExtra(JXUnityUserLoginHelper.LOGIN_PARAM_KEY);
        JXUnityUserLoginHelper.Instance().loginActivityOpened(this);
        if (param == null) {
            JXUnityUserLoginHelper.Instance().notifyListener("login param err");
        } else {
            JXUnityUserLoginHelper.Instance().notifyListener("no sign-in service for " + param.clientID);
        }
    }
}
