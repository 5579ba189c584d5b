/*
 * Runs a fingerprint login screen. Each time the screen starts, it checks that the device can scan
 * fingerprints and then shows a Soter fingerprint dialog. The id from a scan decides what happens
 * next: the screen either requests an auth code at once, or first makes the user prove who they
 * are. That proof is the security-card PIN in certificate mode, or the username and password
 * otherwise, and it also leads to an auth code request. Background threads send their results
 * through uacHandler to handleThreadMessage. The fid field carries the scanned id across that gap
 * so a successful result can store it.
 */
package com.ralvalor.uniteauth.presenter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.data.local.UacPreference;
import com.ralvalor.uniteauth.domain.GetAuthCodeThread;
import com.ralvalor.uniteauth.domain.UserLoginThread;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.PackageInfoUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;
import com.ralvalor.uniteauth.utils.SettingInfoUtil;
import com.ralvalor.uniteauth.utils.UacActivityManager;
import com.ralvalor.uniteauth.utils.UserInfoUtil;
import com.ralvalor.uniteauth.view.UacCommonDialog;
import com.ralvalor.uniteauth.view.UacFingerprintDialog;
import com.ralvalor.uniteauth.view.UacInputDialog;

public class FingerprintLoginActivity extends UacBaseActivity implements View.OnClickListener {
    private final String TAG = "FingerprintLoginTag";

    private View fingerprintLogin; //指纹登录布局
    private UacFingerprintDialog fingerprintDialog; //指纹登录dialog

    /**
     * The launching extras; they are passed unchanged to the other login screens and to
     * session-timeout handling.
     */
    private Bundle bundle;
    private String appId;
    private String random;

    /**
     * The last scanned id, set before it is matched. It is written to settings only after a thread
     * reports code 0, and only when it is non-empty.
     */
    private String fid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uac_activity_fingerprint_login);
        // The extras are read before initView because initView reads pkgName from them in
        // certificate mode. appId and random are forwarded to GetAuthCodeThread and
        // UserLoginThread.
        bundle = getIntent().getBundleExtra("bundle");
        appId = bundle.getString("app_id");
        random = bundle.getString("random");
        initView();
    }

    private void initView() {
        TextView name = findViewById(R.id.tv_name);
        ImageView logo = findViewById(R.id.iv_logo);

        // Certificate mode shows the requesting app's label and icon, looked up by pkgName. User
        // mode sets only the name text, so the logo keeps whatever the layout gives it.
        if (AuthModeUtil.getInstance().isCertAuthMode()) {
            //证书登录模式，显示应用名称和图标
            String pkgName = bundle.getString("pkgName");
            PackageInfo packageInfo = PackageInfoUtil.getPackageInfo(FingerprintLoginActivity.this, pkgName);
            PackageManager manager = getPackageManager();
            name.setText(packageInfo.applicationInfo.loadLabel(manager));
            logo.setImageDrawable(packageInfo.applicationInfo.loadIcon(manager));
        }else {
            //用户名密码登录模式
            name.setText(UserInfoUtil.getInstance().getUserName());
        }

        //指纹登录部分
        fingerprintLogin = findViewById(R.id.layout_fingerprint);
        fingerprintLogin.setOnClickListener(this);

        ImageView fingerprint = findViewById(R.id.iv_fingerprint);
        fingerprint.setImageResource(R.drawable.uac_ic_fingerprint);

        //设置其他登录方式
        TextView modeOne = findViewById(R.id.tv_mode_one);
        modeOne.setOnClickListener(this);

        if (AuthModeUtil.getInstance().isCertAuthMode()){
            modeOne.setText(R.string.uac_auth_cert);
        }else {
            modeOne.setText(R.string.uac_auth_user);
        }

        // The second login link appears only when gesture login is both supported and enabled in
        // settings. Otherwise the divider and the link keep their layout visibility.
        if (AuthModeUtil.getInstance().isSupportGestureLogin() && SettingInfoUtil.getInstance().isGestureLoginEnabled()){
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
            TextView modeTwo = findViewById(R.id.tv_mode_two);
            modeTwo.setText(R.string.uac_gesture_login);
            modeTwo.setOnClickListener(this);
            modeTwo.setVisibility(View.VISIBLE);
        }

        //指纹识别
        fingerprintDialog = new UacFingerprintDialog(this, UacFingerprintDialog.FINGERPRINT_TYPE_SOTER);
        // The scanner is dismissed before the id is handled, so the mismatch dialog or the loading
        // dialog is not stacked on top of it.
        fingerprintDialog.setSuccessCallback(new UacFingerprintDialog.SuccessCallback() {
            @Override
            public void onSuccess(String fid) {
                fingerprintDialog.dismiss();
                handleFingerprintId(fid);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Calling this in onStart, paired with the dismissal in onStop, brings the scanner back
        // every time the screen returns to the foreground.
        showFingerprintDialog();
    }

    private void showFingerprintDialog() {
        // The checks run in order: hardware, the Soter support flag, then enrolled fingerprints.
        // The first failing check shows its own message, and the scanner dialog is not shown.
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(this);
        if (!fingerprintManagerCompat.isHardwareDetected()) { //设备是否支持指纹识别
            showUacDialog(R.string.uac_fingerprint_hardware_error);
        } else if (!UacPreference.getInstance().isSupportTencentSoter()) { //是否支持Tencent Soter
            showUacDialog(R.string.uac_fingerprint_soter_error);
        } else if (!fingerprintManagerCompat.hasEnrolledFingerprints()) { //判断是否有注册的指纹
            final UacCommonDialog uacCommonDialog = new UacCommonDialog(this, 2);
            uacCommonDialog.setSummary(R.string.uac_fingerprint_not_enroll);
            uacCommonDialog.setCancelButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uacCommonDialog.dismiss();
                }
            });

            // This opens the general system settings screen. When the user comes back, onStart
            // runs the checks again.
            uacCommonDialog.setConfirmButton(R.string.uac_setting_now, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uacCommonDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            });
            uacCommonDialog.show();
        } else {
            // Both onStart and a tap on the fingerprint layout call this method, so the guard
            // keeps the dialog from being shown twice.
            if (!fingerprintDialog.isShowing()) { //判断该界面指纹Dialog是否正在显示
                fingerprintDialog.show();
            }
        }
    }

    private void handleFingerprintId(final String fid) {
        // The id is stored before the check so handleThreadMessage can save it when the auth code
        // arrives, including after the add-fingerprint path.
        this.fid = fid;
        // The match is by whole id among the stored ones, and a scan that gives no id passes.
        if (TextUtils.isEmpty(fid) || SettingInfoUtil.getInstance().containsFingerprintId(fid)) { //指纹认证通过,则获取令牌
            getAuthCode();
        } else { //指纹校验失败
            final UacCommonDialog dialog = new UacCommonDialog(this, 3);
            dialog.setSummary(R.string.uac_not_verify_fid);
            dialog.setCancelButton(R.string.uac_try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // performClick goes through onClick to showFingerprintDialog, so a retry runs
                    // the device checks again.
                    fingerprintLogin.performClick();
                }
            });

            dialog.setConfirmButton(R.string.uac_add_fid, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // On the add path the user proves their identity. The unmatched id stays in
                    // fid and is saved once the auth code request that follows returns 0.
                    verifyIdentity();
                }
            });
            dialog.show();
        }
    }

    private void getAuthCode() {
        // The result comes back asynchronously through uacHandler to handleThreadMessage.
        showLoadingDialog(R.string.str_getting_data_waiting);
        GetAuthCodeThread getAuthCodeThread = new GetAuthCodeThread(getApplicationContext(), uacHandler, appId, random);
        getAuthCodeThread.start();
    }

    private void verifyIdentity(){
        if (AuthModeUtil.getInstance().isCertAuthMode()){
            verifyPin();
        }else {
            verifyUserPwd();
        }
    }

    //证书模式，校验PIN码
    private void verifyPin(){
        final UacInputDialog inputDialog = new UacInputDialog(this, 0);
        inputDialog.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });
        inputDialog.setConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN is trimmed, so input made only of spaces counts as empty; the toast is
                // shown and the dialog stays open.
                String pin = inputDialog.getInputContent().trim();
                if (TextUtils.isEmpty(pin)) {
                    showToast(R.string.uac_pin_input_null);
                } else {
                    inputDialog.dismiss();
                    showLoadingDialog(R.string.uac_verify_pin_ing);
                    // The PIN is checked right inside the click handler and the result is handled
                    // at once, unlike the password path, which uses a thread.
                    int result = SafeCardUtil.getInstance()
                            .verifyPin(pin);
                    handleVerifyPinResult(result);
                }
            }
        });
        inputDialog.show();
    }

    private void handleVerifyPinResult(int result) {
        // 0 means the PIN was accepted. A positive value is the number of tries left, and negative
        // values are fixed error codes.
        if (result == 0) {
            getAuthCode();
        } else {
            String error = "";
            if (result > 0) { //PIN码错误
                // For example, a result of 5 shows the plain error, and a result of 2 shows the
                // message with "2" filled in.
                if (result > 3) { //剩余重试次数大于3 不提示
                    error = getString(R.string.uac_security_password_error);
                } else {
                    error = getString(R.string.uac_security_password_error_left, result + "");
                }
            } else { //1、安全芯片锁定
                if (result == -10 || result == -16) {
                    error = getString(R.string.uac_pin_lock);
                } else if (result == -31 || result == -32) { //2、找不到安全芯片
                    error = getString(R.string.uac_pin_lost);
                } else {
                    // Any other negative value, for example -20, is shown with the code number in
                    // the message.
                    error = getString(R.string.uac_verify_pin_error, result); //3、其他错误 提示 认证失败
                }
            }
            // The loading dialog is hidden only here, on failure. On success, getAuthCode shows
            // its own loading dialog instead.
            hideLoadingDialog();
            showUacDialog(error);
        }
    }

    @Override
    protected void handleThreadMessage(Message msg) {
        super.handleThreadMessage(msg);
        // Code 0 is success, 16919 is a session timeout, and any other code gets an error dialog
        // for that code.
        if (msg.what == 0) {
            if (!TextUtils.isEmpty(fid)) {
                SettingInfoUtil.getInstance().setFingerprintId(fid);
            }

            // This finishes every activity the manager tracks, not only this one.
            UacActivityManager.getInstance().finishAllActivity();
        } else if (msg.what == 16919){
            handleSessionTimeout(bundle);
        }else {
            showErrorDialog(msg.what);
        }
    }

    private void verifyUserPwd() {
        final String userName = UserInfoUtil.getInstance().getUserName();
        final UacInputDialog uacInputDialog = new UacInputDialog(this, 1);
        uacInputDialog.setSubtitle(userName); //设置小标题
        uacInputDialog.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uacInputDialog.dismiss();
            }
        });

        uacInputDialog.setConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the PIN, the password is not trimmed. It is read again from the dialog
                // when the thread is built.
                String inputContent = uacInputDialog.getInputContent();
                if (TextUtils.isEmpty(inputContent)) {
                    showToast(R.string.uac_password_is_null);
                } else {
                    uacInputDialog.dismiss();
                    showLoadingDialog(R.string.uac_verify_password_ing);
                    // The thread sends its result to uacHandler, so it is handled by the same
                    // handleThreadMessage as the fingerprint path.
                    UserLoginThread userLoginThread = new UserLoginThread(uacHandler, userName,
                            uacInputDialog.getInputContent(), appId, random);
                    userLoginThread.start(); //用户登录
                }
            }
        });
        uacInputDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The target is chosen by the auth mode at click time, matching the label set in initView.
        if (v.getId() == R.id.tv_mode_one) { //使用其他方式登录
            if (AuthModeUtil.getInstance().isCertAuthMode()){
                gotoCertLoginActivity(bundle);
            }else {
                gotoUserLoginActivity(bundle);
            }
        }else if (v.getId() == R.id.tv_mode_two) {
            //跳转到手势登录界面
            gotoGestureLoginActivity(bundle, false);
        }else if (v.getId() == R.id.layout_fingerprint){ //再次调起指纹识别
            showFingerprintDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //点击屏幕键，会调用onStop, 然后执行onStart
        //如果指纹对话框正在显示则取消掉
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
        }
    }
}
