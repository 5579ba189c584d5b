/*
 * Shows a confirmation screen for a user who is already signed in: the requesting app's name and
 * icon, the current user name, and a login button that requests an auth code for that app. The
 * request runs on GetAuthCodeThread, and its result comes back through uacHandler to
 * handleThreadMessage. From here the user can switch account or, when fingerprint or gesture login
 * is supported, open settings; both pass along the launching bundle.
 */
package com.ralvalor.uniteauth.presenter;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.domain.GetAuthCodeThread;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.PackageInfoUtil;
import com.ralvalor.uniteauth.utils.UserInfoUtil;

public class LoginConfirmActivity extends UacBaseActivity {
    private Bundle bundle;
    private String appId;
    private String random;

    private TextView appName;
    private ImageView appLogo;
    private TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uac_activity_login_confirm);
        // initView runs before initData, so the views exist when initData fills them. The click
        // listeners read the bundle field only when clicked, after initData has set it.
        initView();
        initData();
    }

    private void initView() {
        ImageView back = findViewById(R.id.main_toolbar_back);
        back.setVisibility(View.INVISIBLE);

        TextView subTitle = findViewById(R.id.main_toolbar_title);
        subTitle.setText(R.string.uac_login_confirm);

        // The settings entry is shown when either fingerprint or gesture login is supported.
        if (AuthModeUtil.getInstance().isSupportFingerprintLogin() || AuthModeUtil.getInstance().isSupportGestureLogin()) {
            ImageView setting = findViewById(R.id.main_toolbar_setting);
            setting.setVisibility(View.VISIBLE);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSettingActivity(bundle, false);
                }
            });
        }

        appName = findViewById(R.id.tv_name);
        appLogo = findViewById(R.id.iv_logo);

        userName = findViewById(R.id.tv_user_name);

        Button loginBt = findViewById(R.id.bt_login);
        loginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthCode();
            }
        });

        TextView changeUser = findViewById(R.id.tv_change_user);
        changeUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeUserActivity(bundle);
            }
        });
    }

    private void initData() {
        bundle = getIntent().getBundleExtra("bundle");
        appId = bundle.getString("app_id");
        random = bundle.getString("random");

        //应用名称和图标
        String pkgName = bundle.getString("pkgName");
        // The name and icon come from pkgName in the bundle and are shown in every auth mode,
        // unlike the fingerprint screen.
        PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(LoginConfirmActivity.this, pkgName);
        appName.setText(packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
        appLogo.setImageDrawable(packageInfo.applicationInfo.loadIcon(getPackageManager()));

        //用户名
        userName.setText(UserInfoUtil.getInstance().getUserName());
    }

    private void getAuthCode() {
        // Session expiry is checked here before the thread starts. A 16919 result from the thread
        // is handled the same way.
        if (UserInfoUtil.getInstance().isSessionIdTimeout()) {
            handleSessionTimeout(bundle); //Session过期
        } else {
            showLoadingDialog(R.string.str_getting_data_waiting);
            GetAuthCodeThread getAuthCodeThread = new GetAuthCodeThread(getApplicationContext(), uacHandler, appId, random);
            getAuthCodeThread.start();
        }
    }

    @Override
    protected void handleThreadMessage(Message msg) {
        super.handleThreadMessage(msg);
        if (msg.what == 0) {
            // On success only this activity finishes, while the fingerprint screen finishes every
            // tracked activity.
            finish();
        }else if(msg.what == 16919){
            handleSessionTimeout(bundle);
        } else {
            showErrorDialog(msg.what);
        }
    }
}
