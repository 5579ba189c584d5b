/*
 * Account-mode sign-in screen that sends a user name and password through UserLoginThread and,
 * when the result message has what 0, finishes all tracked activities. initView builds one of two
 * layouts depending on whether a user name is stored. With no stored name, it shows the calling
 * app's label and icon and inline fingerprint and gesture entries. With a stored name, it locks
 * the user name and offers a change-user link and a bottom sheet for switching mode.
 * fingerprintAuth and gestureAuth are bound to different views in each branch, so their click
 * listeners are attached once after the branch.
 */
package com.ralvalor.uniteauth.presenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.BottomSheetDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.domain.UserLoginThread;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.PackageInfoUtil;
import com.ralvalor.uniteauth.utils.UacActivityManager;
import com.ralvalor.uniteauth.utils.UserInfoUtil;

/**
 * 账号模式下获取本机验证码
 */
public class UserLoginActivity extends UacBaseActivity {

    private ImageView logo;
    private TextView name;
    private EditText userNameEt;
    private EditText passwordEt;
    private Button loginBt;
    private View machineAuth;
    private View changeUserMode;

    private Bundle bundle;
    private String appId;
    private String random;
    private TextView gestureAuth;
    /**
     * Bound either to the inline entries or to the bottom-sheet rows; both branches assign this
     * field and gestureAuth, so the listeners set at the end of initView always have a target.
     */
    private TextView fingerprintAuth;
    private TextView changeMode;
    private TextView changeUser;
    /**
     * Created in both branches but only given content when a user name is stored; the mode
     * listeners call dismiss on it either way.
     */
    private BottomSheetDialog changeModeDialog;
    private View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uac_activity_user_login);
        // Read before initView because the settings button and the package lookup there use the
        // bundle.
        bundle = getIntent().getBundleExtra("bundle");
        initView();
        initData();
    }

    private void initView() {
        ImageView back = findViewById(R.id.main_toolbar_back);
        back.setVisibility(View.INVISIBLE);
        //根据配置显示设置按钮
        if(AuthModeUtil.getInstance().isSupportFingerprintLogin()
                || AuthModeUtil.getInstance().isSupportGestureLogin()){
            ImageView setting = findViewById(R.id.main_toolbar_setting);
            setting.setVisibility(View.VISIBLE);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSettingActivity(bundle, false);
                }
            });
        }

        logo = findViewById(R.id.iv_app_logo);
        name = findViewById(R.id.tv_app_name);
        userNameEt = findViewById(R.id.et_user_name);
        userNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher checks its own text and the other field's length, so the button is
                // enabled only when both are filled; for example, user "a" with an empty password
                // leaves it disabled.
                setViewEnable(loginBt, s.length() > 0 && passwordEt.length() > 0);
            }
        });
        passwordEt = findViewById(R.id.et_password);
        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setViewEnable(loginBt, s.length() > 0 && userNameEt.length() > 0);
            }
        });
        // The password is masked by default; the checkbox switches between masked and plain text.
        passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        CheckBox checkBox = findViewById(R.id.cb_hide_show_pwd);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor back to the end of the password after the display mode changes.
                passwordEt.setSelection(passwordEt.length());
            }
        });
        loginBt = findViewById(R.id.bt_login);
        loginBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // Starts disabled, because the watchers only react to later edits.
        setViewEnable(loginBt, false);
        machineAuth = findViewById(R.id.layout_machine_auth);
        changeUserMode = findViewById(R.id.layout_change_user_mode);
        changeModeDialog = new BottomSheetDialog(this);
        //没有用户名时,机器认证模式
        if(TextUtils.isEmpty(UserInfoUtil.getInstance().getUserName())){
            String pkgName = bundle.getString("pkgName");
            PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(this, pkgName);
            PackageManager packageManager = getPackageManager();
            name.setText(packageInfo.applicationInfo.loadLabel(packageManager));
            //显示应用图标
            logo.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
            fingerprintAuth = findViewById(R.id.fingerprint_login);
            gestureAuth = findViewById(R.id.gesture_login);
            divider = findViewById(R.id.divider);
            // The divider is shown only when both entries are visible.
            if(AuthModeUtil.getInstance().isSupportFingerprintLogin()
                    && AuthModeUtil.getInstance().isSupportGestureLogin()){
                divider.setVisibility(View.VISIBLE);
            }
            if(AuthModeUtil.getInstance().isSupportFingerprintLogin()){
                fingerprintAuth.setVisibility(View.VISIBLE);
            }else{
                fingerprintAuth.setVisibility(View.GONE);
            }
            if(AuthModeUtil.getInstance().isSupportGestureLogin()){
                gestureAuth.setVisibility(View.VISIBLE);
            }else {
                gestureAuth.setVisibility(View.GONE);
            }
        }else{
            //有账号，登录或验证
            name.setText(UserInfoUtil.getInstance().getUserName());
            // Setting the text fires the user-name watcher; the field is hidden, but its text is
            // still what login() sends.
            userNameEt.setText(UserInfoUtil.getInstance().getUserName());
            //隐藏用户名框及提示文字，焦点到密码框
            findViewById(R.id.layout_user_name).setVisibility(View.INVISIBLE);
            passwordEt.requestFocus();
            machineAuth.setVisibility(View.GONE);
            changeUserMode.setVisibility(View.VISIBLE);
            changeUser = findViewById(R.id.tv_change_user);
            changeUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoChangeUserActivity(bundle);
                }
            });
            changeMode = findViewById(R.id.tv_change_mode);
            changeMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeModeDialog.show();
                }
            });
            divider = findViewById(R.id.divider_1);
            // The change-mode link and its divider appear only if some other mode is supported.
            if (AuthModeUtil.getInstance().isSupportFingerprintLogin()
                    || AuthModeUtil.getInstance().isSupportGestureLogin()){
                changeMode.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }else {
                changeMode.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            //底部弹出框
            View view = LayoutInflater.from(UserLoginActivity.this).inflate(R.layout.uac_change_mode_dialog, null);
            changeModeDialog.setContentView(view);
            fingerprintAuth = view.findViewById(R.id.tv_mode_one);
            fingerprintAuth.setText(R.string.uac_fingerprint_login);
            if(!AuthModeUtil.getInstance().isSupportFingerprintLogin()){
                fingerprintAuth.setVisibility(View.GONE);
            }
            gestureAuth = view.findViewById(R.id.tv_mode_two);
            gestureAuth.setText(R.string.uac_gesture_login);
            if(!AuthModeUtil.getInstance().isSupportGestureLogin()){
                gestureAuth.setVisibility(View.GONE);
            }
            TextView cancel = view.findViewById(R.id.tv_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeModeDialog.dismiss();
                }
            });
        }
        fingerprintAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom sheet is dismissed before leaving, so it does not stay open when this
                // screen is shown again.
                changeModeDialog.dismiss();
                gotoFingerprintLoginActivity(bundle, false);
            }
        });
        gestureAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeDialog.dismiss();
                gotoGestureLoginActivity(bundle, false);
            }
        });
    }

    /**
     * appId and random are only used when login() starts the thread, so reading them after
     * initView is enough.
     */
    private void initData() {
        appId = bundle.getString("app_id");
        random = bundle.getString("random");
    }

    /**
     * 用户名密码登录
     */
    private void login() {
        // Both fields are sent exactly as typed, without trimming.
        String userName = userNameEt.getText().toString();
        String password = passwordEt.getText().toString();
        showLoadingDialog(R.string.uac_login_ing);
        UserLoginThread userLoginThread = new UserLoginThread(uacHandler, userName, password,
                appId, random);
        userLoginThread.start();
    }

    @Override
    protected void handleThreadMessage(Message msg) {
        super.handleThreadMessage(msg);
        //如果成功，跳转
        if(msg.what == 0){
            //结束所有activity
            UacActivityManager.getInstance().finishAllActivity();
        }else{
            showErrorDialog(msg.what);
        }
    }
}
