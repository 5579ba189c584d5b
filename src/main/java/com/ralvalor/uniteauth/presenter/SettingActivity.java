/*
 * Settings screen for turning fingerprint and gesture sign-in on or off and for choosing the
 * privacy-protect interval. Turning a mode off acts at once, while turning one on or changing the
 * gesture first stores the action in operateType and then runs verifyIdentity, which asks for the
 * card PIN in certificate mode or the account password otherwise. A PIN or password check that
 * passes ends in handleVerifyIdentitySuccess, which opens the matching setup screen for a result.
 * onActivityResult then ticks the switch, shows the related rows, stamps the privacy-protect time
 * and finishes all tracked activities.
 */
package com.ralvalor.uniteauth.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.data.local.UacPreference;
import com.ralvalor.uniteauth.domain.GetAuthCodeThread;
import com.ralvalor.uniteauth.domain.UserLoginThread;
import com.ralvalor.uniteauth.utils.AuthModeUtil;
import com.ralvalor.uniteauth.utils.SafeCardUtil;
import com.ralvalor.uniteauth.utils.SettingInfoUtil;
import com.ralvalor.uniteauth.utils.UacActivityManager;
import com.ralvalor.uniteauth.utils.UserInfoUtil;
import com.ralvalor.uniteauth.view.UacCommonDialog;
import com.ralvalor.uniteauth.view.UacInputDialog;
import com.ralvalor.uniteauth.view.UacTimeIntervalDialog;

public class SettingActivity extends UacBaseActivity{

    //校验用户名密码
    private final int REQUEST_CODE_VERIFY_USER_PWD = 1;
    //设置手势密码
    private final int REQUEST_CODE_SETTING_GESTURE = 2;
    //设置指纹
    private final int REQUEST_CODE_SETTING_FINGERPRINT = 3;
    //开启指纹验证
    public static final int OPERATE_TYPE_ENABLE_FINGERPRINT = 1;
    //开启手势密码加密
    public static final int OPERATE_TYPE_ENABLE_GESTURE = 2;
    //修改手势密码
    public static final int OPERATE_TYPE_MODIFY_GESTURE = 3;

    private Switch fingerprintSwitch;
    private Switch gestureSwitch;
    private RelativeLayout modifyGestureLayout;
    private LinearLayout privacyProtectLayout;
    private TextView timeIntervalText;

    private Bundle bundle;
    private String appId;
    private String random;
    private boolean changeUser;

    /**
     * Holds the action that started identity verification, because the check finishes later in a
     * callback and handleVerifyIdentitySuccess must know which setup screen to open; each enable
     * or modify tap overwrites it.
     */
    private int operateType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uac_activity_setting);
        initView();
        initData();
    }

    private void initView() {
        //返回
        ImageView back = findViewById(R.id.main_toolbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView subTitle = findViewById(R.id.main_toolbar_subtitle);
        subTitle.setText(R.string.uac_setting);

        LinearLayout fingerprintLayout = findViewById(R.id.layout_fingerprint);
        if(!AuthModeUtil.getInstance().isSupportFingerprintLogin()){
            fingerprintLayout.setVisibility(View.GONE);
        }
        ImageView fingerprint = findViewById(R.id.iv_fingerprint);
        fingerprint.setImageResource(R.drawable.uac_ic_setting_fingerprint);

        fingerprintSwitch = findViewById(R.id.switch_fingerprint);
        //根据本地配置显示开关状态
        fingerprintSwitch.setChecked(SettingInfoUtil.getInstance().isFingerprintLoginEnabled());
        // Taps are handled on an overlay view, not on the Switch; the switch's current checked
        // state picks the direction, and it is set checked only after setup returns RESULT_OK.
        View fingerprintSwitchMask = findViewById(R.id.switch_fingerprint_mask);
        fingerprintSwitchMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fingerprintSwitch.isChecked()){
                    //禁用
                    disableFingerPrintAuth();
                }else {
                    //启用
                    enableFingerprintAuth();
                }
            }
        });

        LinearLayout gestureLayout = findViewById(R.id.layout_gesture);
        if(!AuthModeUtil.getInstance().isSupportGestureLogin()){
            gestureLayout.setVisibility(View.GONE);
        }
        ImageView gesture = findViewById(R.id.iv_gesture);
        gesture.setImageResource(R.drawable.uac_ic_setting_gesture);

        gestureSwitch = findViewById(R.id.switch_gesture);
        gestureSwitch.setChecked(SettingInfoUtil.getInstance().isGestureLoginEnabled());
        View gestureSwitchMask = findViewById(R.id.switch_gesture_mask);
        gestureSwitchMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gestureSwitch.isChecked()){
                    disableGestureAuth();
                }else {
                    enableGestureAuth();
                }
            }
        });

        modifyGestureLayout = findViewById(R.id.layout_modify_gesture);
        // The modify-gesture row is shown only while gesture sign-in is stored as enabled.
        if(!SettingInfoUtil.getInstance().isGestureLoginEnabled()){
            modifyGestureLayout.setVisibility(View.GONE);
        }
        modifyGestureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyGesturePwd();
            }
        });
        privacyProtectLayout = findViewById(R.id.layout_time_interval);
        // The interval row is hidden only when neither fingerprint nor gesture sign-in is enabled,
        // since the interval applies to either mode.
        if(!SettingInfoUtil.getInstance().isFingerprintLoginEnabled()
                && !SettingInfoUtil.getInstance().isGestureLoginEnabled()){
            privacyProtectLayout.setVisibility(View.GONE);
        }
        timeIntervalText = findViewById(R.id.tv_time_interval);
        timeIntervalText.setText(SettingInfoUtil.getInstance().getPrivacyProtectIntervalString());
        privacyProtectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UacTimeIntervalDialog dialog = new UacTimeIntervalDialog(SettingActivity.this);
                dialog.setIntervalCheckListener(new UacTimeIntervalDialog.IntervalCheckListener() {
                    @Override
                    public void onChecked(int interval) {

                        // The chosen interval is saved first, and the label is then rebuilt from
                        // the stored value so it shows what was actually saved.
                        SettingInfoUtil.getInstance().setPrivacyProtectInterval(interval);
                        timeIntervalText.setText(SettingInfoUtil.getInstance().getPrivacyProtectIntervalString());
                    }
                });
                dialog.show();
            }
        });

    }

    private void initData() {
        // Runs after initView so the change-user case can override the switch states and row
        // visibility that initView read from local settings.
        bundle = getIntent().getBundleExtra("bundle");
        appId = bundle.getString("app_id");
        random = bundle.getString("random");
        //切换用户
        changeUser = getIntent().getBooleanExtra("change_user", false);
        // When switching user, only the displayed state is cleared here; stored settings are not
        // changed. changeUser also makes verifyUserPwd skip the inline password dialog.
        if(changeUser){
            //切换用户时指纹和手势禁用
            gestureSwitch.setChecked(false);
            fingerprintSwitch.setChecked(false);
            modifyGestureLayout.setVisibility(View.GONE);
            privacyProtectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 开启指纹验证
     */
    private void enableFingerprintAuth() {
        // Set before the device checks so that, if every check passes, verification and its later
        // success both see the fingerprint action.
        operateType = OPERATE_TYPE_ENABLE_FINGERPRINT;

        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(this);
        //检查硬件
        if (!fingerprintManagerCompat.isHardwareDetected()) {
            showUacDialog(R.string.uac_fingerprint_hardware_error);
            return;
        }
        //检查soter
        if(!UacPreference.getInstance().isSupportTencentSoter()) {
            showUacDialog(R.string.uac_fingerprint_soter_error);
            return;
        }
        //检查是否录入指纹
        if (!fingerprintManagerCompat.hasEnrolledFingerprints()) {
            final UacCommonDialog uacCommonDialog = new UacCommonDialog(this, 2);
            uacCommonDialog.setSummary(R.string.uac_fingerprint_not_enroll);
            uacCommonDialog.setCancelButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uacCommonDialog.dismiss();
                }
            });
            uacCommonDialog.setConfirmButton(R.string.uac_setting_now, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uacCommonDialog.dismiss();
                    // Opens the general system settings screen so the user can enroll a
                    // fingerprint; the switch stays off.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                }
            });
            uacCommonDialog.show();
            return;
        }
        //校验身份，成功后跳转至指纹界面
        verifyIdentity();
    }

    /**
     * 禁用指纹验证
     */
    private void disableFingerPrintAuth() {
        // Disabling needs no identity check; the interval row is hidden only if gesture sign-in is
        // also off.
        fingerprintSwitch.setChecked(false);
        SettingInfoUtil.getInstance().disableFingerprintLogin();
        if (!SettingInfoUtil.getInstance().isGestureLoginEnabled()) {
            privacyProtectLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 开启手势识别
     */
    private void enableGestureAuth() {
        operateType = OPERATE_TYPE_ENABLE_GESTURE;
        verifyIdentity();
    }

    /**
     * 关闭手势识别
     */
    private void disableGestureAuth() {
        // Hides the modify row along with unticking the switch, because there is no gesture left
        // to change.
        gestureSwitch.setChecked(false);
        modifyGestureLayout.setVisibility(View.GONE);
        SettingInfoUtil.getInstance().disableGestureLogin();
        if (!SettingInfoUtil.getInstance().isFingerprintLoginEnabled()) {
            privacyProtectLayout.setVisibility(View.GONE);
        }
    }

    private void modifyGesturePwd() {
        operateType = OPERATE_TYPE_MODIFY_GESTURE;
        verifyIdentity();
    }

    /**
     * 校验身份
     * 证书验证pin，用户密码验证用户名密码
     */
    private void verifyIdentity(){
        // Certificate mode checks the card PIN; every other mode checks the account password.
        // Either way, success reaches handleVerifyIdentitySuccess.
        if(AuthModeUtil.getInstance().isCertAuthMode()){
            verifyPin();
        }else{
            verifyUserPwd();
        }
    }

    private void verifyPin() {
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
                // The trimmed text is only used to reject blank input; the PIN is passed to
                // verifyPin exactly as typed.
                if(TextUtils.isEmpty(inputDialog.getInputContent().trim())){
                    showToast(R.string.uac_pin_input_null);
                    return;
                }
                inputDialog.dismiss();
                showLoadingDialog(R.string.uac_pin_verify_ing);
                // The PIN is checked inside the click handler, and the integer result decides the
                // next step.
                int ret = SafeCardUtil.getInstance().verifyPin(inputDialog.getInputContent());
                handleVerifyPinResult(ret);
            }
        });
        inputDialog.show();
    }

    private void handleVerifyPinResult(int ret) {
        //如果验证通过，继续往下执行
        if (ret == 0) {
            new GetAuthCodeThread(getApplicationContext(), uacHandler, appId, random).start();
        } else {
            //更新pin失败后的剩余次数
            String msg;
            if (ret > 0) {
                if (ret > 3) {
                    msg = getString(R.string.uac_security_password_error);
                } else {
                    msg = getString(R.string.uac_security_password_error_left, ret + "");
                }
            } else {
                if(ret == -10 || ret == -16){
                    msg = getString(R.string.uac_pin_lock);
                }else if(ret == -31 || ret == -32){
                    msg = getString(R.string.uac_pin_lost);
                }else{
                    msg = getString(R.string.uac_verify_pin_error, ret);
                }
            }
            // On failure the loading dialog is closed here; on success it is closed in
            // handleVerifyIdentitySuccess.
            hideLoadingDialog();
            showUacDialog(msg);
        }
    }

    /**
     * 校验用户名密码
     */
    private void verifyUserPwd() {
        //直接用户名+密码成功的校验
        final String userName = UserInfoUtil.getInstance().getUserName();
        //只有用户名不为空且不是切换用户时，弹出校验框
        if(!TextUtils.isEmpty(userName) && !changeUser){
            final UacInputDialog uacInputDialog = new UacInputDialog(this, 1);
            uacInputDialog.setSubtitle(userName);
            uacInputDialog.setCancelButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uacInputDialog.dismiss();
                }
            });
            uacInputDialog.setConfirmButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(TextUtils.isEmpty(uacInputDialog.getInputContent())){
                        showToast(R.string.uac_password_is_null);
                        return;
                    }
                    uacInputDialog.dismiss();
                    showLoadingDialog(R.string.uac_verify_password_ing);
                    // The password is sent as typed, and the thread gets appId and random and
                    // reports through uacHandler.
                    new UserLoginThread(uacHandler, userName, uacInputDialog.getInputContent(),
                            appId, random).start();
                }
            });
            uacInputDialog.show();
        }else {
            // The bundle and operateType are forwarded, and a RESULT_OK return is routed through
            // onActivityResult to handleVerifyIdentitySuccess.
            Intent intent = new Intent(this, VerifyUserPwdActivity.class);
            intent.putExtra("bundle", bundle);
            intent.putExtra("operate_type", operateType);
            startActivityForResult(intent, REQUEST_CODE_VERIFY_USER_PWD);
        }
    }



    @Override
    protected void handleThreadMessage(Message msg) {
        super.handleThreadMessage(msg);
        //校验成功，跳转至下一步
        if(msg.what == 0){
            handleVerifyIdentitySuccess();
        }else{
            showErrorDialog(msg.what);
        }
    }

    /**
     * Enabling and modifying the gesture both use REQUEST_CODE_SETTING_GESTURE, so
     * onActivityResult treats their results the same way.
     */
    private void handleVerifyIdentitySuccess() {
        hideLoadingDialog();
        //如果身份验证成功
        if(operateType == OPERATE_TYPE_ENABLE_FINGERPRINT){
            //开启并设置指纹认证
            startActivityForResult(new Intent(this, FingerprintSettingActivity.class), REQUEST_CODE_SETTING_FINGERPRINT);
        }else if(operateType == OPERATE_TYPE_ENABLE_GESTURE){
            //开启并设置手势密码
            startActivityForResult(new Intent(this, GestureSettingActivity.class), REQUEST_CODE_SETTING_GESTURE);
        }else if(operateType == OPERATE_TYPE_MODIFY_GESTURE){
            //修改手势密码
            startActivityForResult(new Intent(this, GestureSettingActivity.class), REQUEST_CODE_SETTING_GESTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //只处理成功的结果
        if(resultCode == RESULT_OK){
            // A passed password check on the separate screen continues into the setup screen
            // chosen by operateType.
            if(requestCode == REQUEST_CODE_VERIFY_USER_PWD){
                handleVerifyIdentitySuccess();
            }
            if(requestCode == REQUEST_CODE_SETTING_FINGERPRINT){
                fingerprintSwitch.setChecked(true);
                privacyProtectLayout.setVisibility(View.VISIBLE);
                // Enabling either mode resets the privacy-protect timestamp, so the interval is
                // counted from this moment.
                SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp();
                //结束所有页面
                UacActivityManager.getInstance().finishAllActivity();
            }
            if(requestCode == REQUEST_CODE_SETTING_GESTURE){
                // After the gesture is set up, the modify row is shown too, because a gesture now
                // exists.
                gestureSwitch.setChecked(true);
                privacyProtectLayout.setVisibility(View.VISIBLE);
                modifyGestureLayout.setVisibility(View.VISIBLE);
                SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp();
                //结束所有页面
                UacActivityManager.getInstance().finishAllActivity();
            }
        }
    }
}
