/*
 * Base of every page in this flow. Each page registers with UacActivityManager on create and is
 * removed on destroy, which lets finishAllActivity close the whole flow. Pages opened by an app
 * with a callback binder hand that binder and the random state to CallbackAppUtil. The class keeps
 * at most one loading dialog and routes messages posted to uacHandler to handleThreadMessage on
 * the main thread. It also offers dialogs, toasts and navigation helpers that put parameters under
 * the "bundle" extra that later pages read back.
 */
package com.ralvalor.uniteauth.presenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.ralvalor.uniteauth.jar.IRealCallback;
import com.ralvalor.uniteauth.utils.CallbackAppUtil;
import com.ralvalor.uniteauth.utils.ErrorCodeUtil;
import com.ralvalor.uniteauth.utils.UacActivityManager;
import com.ralvalor.uniteauth.utils.UserInfoUtil;
import com.ralvalor.uniteauth.view.UacCommonDialog;
import com.ralvalor.uniteauth.view.UacInputDialog;

/**
 * 所有页面的基类：加载框、提示、对话框、线程结果和页面跳转
 */
public class UacBaseActivity extends AppCompatActivity {

    /**
     * Only one loading dialog exists at a time: showing replaces it and hiding nulls it.
     */
    private ProgressDialog loadingDialog;

    /**
     * 主线程handler，线程结果交给handleThreadMessage处理
     */
    protected Handler uacHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so messages sent from worker threads reach handleThreadMessage
        // on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            handleThreadMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UacActivityManager.getInstance().addActivity(this);
        // 应用以bundle（app_id、random、pkgName、callbackBinder）打开的页面：结果经其binder回调
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // Only a bundle with a callbackBinder sets the callback and state; pages opened without
        // one do not call these setters.
        if (bundle != null && bundle.getBinder("callbackBinder") != null) {
            CallbackAppUtil.getInstance().setRealCallback(IRealCallback.Stub.asInterface(bundle.getBinder("callbackBinder")));
            CallbackAppUtil.getInstance().setState(bundle.getString("random"));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, while the window is still attached.
        hideLoadingDialog();
        super.onDestroy();
        UacActivityManager.getInstance().removeActivity(this);
    }

    /**
     * 处理线程结果（msg.what为错误码，0成功），先关闭加载框
     */
    protected void handleThreadMessage(Message msg) {
        // Subclasses that override this should call super so the loading dialog closes.
        hideLoadingDialog();
    }

    public void showLoadingDialog(@StringRes int stringRes) {
        // Hiding any open dialog first keeps a second show from orphaning the first.
        hideLoadingDialog();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(stringRes));
        // The user cannot cancel it, so it stays until hideLoadingDialog runs.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Nulling makes further hide calls do nothing.
            loadingDialog = null;
        }
    }

    public void showToast(@StringRes int stringRes) {
        Toast.makeText(this, stringRes, Toast.LENGTH_SHORT).show();
    }

    public void showErrorToast(int errorCode) {
        Toast.makeText(this, ErrorCodeUtil.getErrorMsg(errorCode), Toast.LENGTH_SHORT).show();
    }

    public void showErrorDialog(int errorCode) {
        showUacDialog(ErrorCodeUtil.getErrorMsg(errorCode));
    }

    public void showUacDialog(@StringRes int stringRes) {
        showUacDialog(getString(stringRes));
    }

    public void showUacDialog(String summary) {
        showUacDialog(summary, false);
    }

    /**
     * @param finishOnConfirm 确定后是否关闭本页面
     */
    public void showUacDialog(@StringRes int stringRes, boolean finishOnConfirm) {
        showUacDialog(getString(stringRes), finishOnConfirm);
    }

    private void showUacDialog(String summary, final boolean finishOnConfirm) {
        final UacCommonDialog dialog = new UacCommonDialog(this, 1);
        dialog.setSummary(summary);
        dialog.setConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With finishOnConfirm the page closes after the dialog; otherwise only the dialog
                // closes.
                if (finishOnConfirm) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    public void setViewEnable(View view, boolean enable) {
        view.setEnabled(enable);
    }

    public boolean hasSystemEnrolledFingerprints() {
        // FingerprintManagerCompat answers false where the platform has no fingerprint support, as
        // well as when no fingerprints are enrolled.
        return FingerprintManagerCompat.from(this).hasEnrolledFingerprints();
    }

    public void showInputPinDialog(UacInputDialog.InputCompleteCallback callback) {
        showInputDialog(new UacInputDialog(this, 0), callback);
    }

    public void showInputUserPwdDialog(UacInputDialog.InputCompleteCallback callback) {
        UacInputDialog dialog = new UacInputDialog(this, 1);
        dialog.setSubtitle(UserInfoUtil.getInstance().getUserName());
        showInputDialog(dialog, callback);
    }

    private void showInputDialog(final UacInputDialog dialog,
                                 final UacInputDialog.InputCompleteCallback callback) {
        dialog.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setConfirmButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not dismiss: the callback gets the dialog and decides when to close
                // it, e.g. keeping it open after a wrong entry.
                callback.onComplete(dialog, dialog.getInputContent());
            }
        });
        dialog.show();
    }

    /**
     * 会话过期：清除会话，转到用户名密码登录
     */
    public void handleSessionTimeout(Bundle bundle) {
        // The session is cleared first, then this page is replaced by user-password login with the
        // same bundle.
        UserInfoUtil.getInstance().clearSessionId();
        gotoUserLoginActivity(bundle);
        finish();
    }

    /*********** 页面跳转，参数放在"bundle"中 ***********/

    private void gotoActivity(Class<?> activityClass, Bundle bundle) {
        // The "bundle" key here matches what UacBaseActivity.onCreate and BaseLoginActivity read.
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    public void gotoCertLoginActivity(Bundle bundle) {
        gotoActivity(CertLoginActivity.class, bundle);
    }

    public void gotoUserLoginActivity(Bundle bundle) {
        gotoActivity(UserPwdLoginActivity.class, bundle);
    }

    public void gotoGestureLoginActivity(Bundle bundle) {
        gotoActivity(GestureLoginActivity.class, bundle);
    }

    /**
     * 第二个参数没有页面读取
     */
    public void gotoGestureLoginActivity(Bundle bundle, Boolean unused) {
        gotoGestureLoginActivity(bundle);
    }

    /**
     * 第二个参数没有页面读取
     */
    public void gotoFingerprintLoginActivity(Bundle bundle, Boolean unused) {
        gotoActivity(FingerprintLoginActivity.class, bundle);
    }

    public void gotoSettingActivity(Bundle bundle, boolean changeUser) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("bundle", bundle);
        // Besides the bundle, the change_user flag travels as its own extra.
        intent.putExtra("change_user", changeUser);
        startActivity(intent);
    }

    public void gotoChangeUserActivity(Bundle bundle) {
        gotoActivity(ChangeUserActivity.class, bundle);
    }

    public void gotoIdpChangedActivity(Bundle bundle) {
        gotoActivity(IdpChangedActivity.class, bundle);
    }
}
