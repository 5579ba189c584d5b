/*
 * Shows a fingerprint prompt dialog that verifies the user through either the platform fingerprint
 * API or the Soter wrapper's authorize-and-sign request, chosen by the type passed to the
 * constructor. show() reads a lock timestamp persisted in SettingInfoUtil and either counts down
 * the rest of a 30-second lock or starts verification right away. The authentication callbacks
 * report progress through the summary text. On success they clear the timestamp, dismiss, and pass
 * a fid to SuccessCallback. On lockout they store the current time and start a countdown whose
 * finish restarts verification. Dismissing or cancelling the dialog stops verification and any
 * running countdown.
 */
package com.ralvalor.uniteauth.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.soter.core.model.SoterSignatureResult;
import com.tencent.soter.wrapper.SoterWrapperApi;
import com.tencent.soter.wrapper.wrap_biometric.SoterBiometricCanceller;
import com.tencent.soter.wrapper.wrap_biometric.SoterBiometricStateCallback;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessAuthenticationResult;
import com.tencent.soter.wrapper.wrap_callback.SoterProcessCallback;
import com.tencent.soter.wrapper.wrap_task.AuthenticationParam;
import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.R;
import com.ralvalor.uniteauth.utils.SettingInfoUtil;
import com.ralvalor.uniteauth.utils.UacConstant;

public class UacFingerprintDialog extends Dialog{
    private static final int DEFAULT_STYLE = R.style.UacDialog;
    /**
     * Width in dp, converted to pixels in the constructor.
     */
    private static final int DEFAULT_WIDTH = 260;

    private static final String TAG = "UacFingerprintDialogTag";
    /**
     * 直接调用系统指纹接口
     */
    public static final int FINGERPRINT_TYPE_SYSTEM = 0;
    /**
     * 通过soter开放签名接口，再进行校验
     */
    public static final int FINGERPRINT_TYPE_SOTER = 1;

    private TextView summary;
    private TextView title;
    private View     titleLine;
    /**
     * Only FINGERPRINT_TYPE_SOTER selects the Soter path; any other value, not only
     * FINGERPRINT_TYPE_SYSTEM, takes the system fingerprint path.
     */
    private int fingerprintType;

    /* fingerprint-start */
    private static final long FINGERPRINT_SENSOR_LOCK_TIME = 30 * 1000; //当连续校验指纹失败后，需要锁定该时间段

    /**
     * The three fingerprint fields below are set only on the system path. On the Soter path they
     * stay null, and stopVerifyFingerprint relies on that null check.
     */
    private FingerprintManagerCompat fingerprintManagerCompat;
    private CancellationSignal         cancellationSignal;
    private FingerprintManagerCompat.AuthenticationCallback authenticationCallback;
    /* fingerprint-end */

    /* soter-start */
    private SoterBiometricCanceller        soterBiometricCanceller = null;
    /**
     * Rebuilt on each Soter attempt together with soterBiometricCanceller, so the canceller held
     * in the field always belongs to the latest request.
     */
    private AuthenticationParam            authenticationParam;
    private SoterProcessCallback<SoterProcessAuthenticationResult> soterProcessCallback;
    /* soter-end */

    private SuccessCallback successCallback;
    /**
     * Non-null only while a lock countdown is running. startCountDown uses this to avoid starting
     * a second timer, and onFinish and stopVerifyFingerprint reset it.
     */
    private CountDownTimer  countDownTimer;

    public UacFingerprintDialog(@NonNull Context context,
                                int fingerprintType) {
        this(context, DEFAULT_STYLE, fingerprintType);
    }

    private UacFingerprintDialog(@NonNull Context context,
                                 @StyleRes int themeResId,
                                 int fingerprintType) {
        // Both dismiss and cancel route to stopVerifyFingerprint, so closing the dialog in any way
        // releases the sensor request and the timer.
        super(context, themeResId);
        this.fingerprintType = fingerprintType;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogContentView = layoutInflater.inflate(R.layout.uac_fingerfrint_dialog, null);

        setContentView(dialogContentView);
        // Touching outside the dialog does not close it; it closes only through the confirm
        // button, a cancel, a success or the dismiss branches in the callbacks.
        setCanceledOnTouchOutside(false);

        //dismiss时，停止校验指纹
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss()");
                stopVerifyFingerprint();
            }
        });

        //cancel时，停止校验指纹
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "onCancel()");
                stopVerifyFingerprint();
            }
        });

        Window window = getWindow();
        if(window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            // Converts 260 dp to pixels with rounding; for example, at density 2.75 this gives 260
            // × 2.75 + 0.5 = 715.5, which truncates to 715 px.
            windowParams.width = (int) (DEFAULT_WIDTH * displayMetrics.density + 0.5f);
            window.setAttributes(windowParams);
        }

        title = dialogContentView.findViewById(R.id.uac_dialog_title);
        titleLine = findViewById(R.id.title_line);
        summary = dialogContentView.findViewById(R.id.uac_dialog_summary);
        TextView confirm = dialogContentView.findViewById(R.id.uac_dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Builds the callbacks only; nothing reaches the sensor until show() calls
        // startVerifyFingerprint.
        init();
    }

    private void init() {
        if (fingerprintType == FINGERPRINT_TYPE_SOTER) {
            initSoterParam();
        } else {
            initFingerprint();
        }
    }

    private void initSoterParam() {
        soterBiometricCanceller = new SoterBiometricCanceller();

        // The challenge is a fixed string, so the signature in the result covers the same
        // prefilled challenge on every attempt.
        authenticationParam = new AuthenticationParam.AuthenticationParamBuilder()
                .setScene(UacConstant.TENCENT_SOTER_SCENE)
                .setBiometricType(1)
                .setContext(getContext())
                .setSoterBiometricCanceller(soterBiometricCanceller)
                .setPrefilledChallenge("uac challenge")
                .setSoterBiometricStateCallback(new SoterBiometricStateCallback() {
                    @Override
                    public void onStartAuthentication() {
                        Log.d(TAG, "onStartAuthentication()");
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        Log.d(TAG, "onAuthenticationHelp(), helpMsgId = " + helpCode
                                + ", helpString = " + helpString);

                        // When the library gives no help text, the default "please verify" prompt
                        // is shown instead of a blank line.
                        if (TextUtils.isEmpty(helpString)) {
                            setSummary(R.string.uac_please_verify_fingerprint, false);
                        } else {
                            setSummary(helpString, false);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceed() {
                        Log.d(TAG, "onAuthenticationSucceed()");
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        Log.d(TAG, "onAuthenticationFailed()");
                        // A single non-matching finger only turns the text red; the request stays
                        // active, so the user can try again without a restart.
                        setSummary(R.string.uac_verify_fingerprint_fail, true);
                    }

                    @Override
                    public void onAuthenticationCancelled() {
                        Log.d(TAG, "onAuthenticationCancelled()");
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        Log.d(TAG, "onAuthenticationError(), errorCode = " + errorCode
                                + ", errString = " + errString);
                    }
                })
                .build();

        soterProcessCallback = new SoterProcessCallback<SoterProcessAuthenticationResult>() {
            @Override
            public void onResult(@NonNull SoterProcessAuthenticationResult authenSoterResult) {
                Log.d(TAG, "verify fingerprint result = " + authenSoterResult.getErrCode());
                // On success the stored lock timestamp is reset to 0, which makes the next show()
                // skip the countdown because the time since 0 is far above the lock window.
                if(authenSoterResult.isSuccess()) {
                    Log.d(TAG, "verify fingerprint success");
                    //校验成功
                    SettingInfoUtil.getInstance().setFingerprintLockedTimestamp(0);

                    dismiss();
                    if(successCallback != null) {
                        // The extra data is cast to SoterSignatureResult to read its fid, so this
                        // path expects a signature result whenever isSuccess() is true.
                        successCallback.onSuccess(((SoterSignatureResult) authenSoterResult.getExtData()).getFid());
                    }
                } else {
                    //校验失败
                    Log.d(TAG, "verify fingerprint failed");
                    // This branch stores the current time as the lock start, so reopening the
                    // dialog within 30 s resumes the countdown from show() rather than asking for
                    // a finger.
                    if (authenSoterResult.errCode == 1021) {
                        //校验失败次数太多
                        setSummary(getContext().getString(R.string.uac_verify_fingerprint_fail_too_much,
                                (int) (FINGERPRINT_SENSOR_LOCK_TIME / 1000)),
                                false);

                        //记录校验失败的时间，防止用户先直接退出，过一段时间再进来分析开始
                        SettingInfoUtil.getInstance().setFingerprintLockedTimestamp(System.currentTimeMillis());
                        startCountDown(FINGERPRINT_SENSOR_LOCK_TIME);
                    } else if (authenSoterResult.errCode == 1007) {
                        //重新初始化Soter，稍后再次校验
                        setSummary("初始化指纹功能，请稍等", false);
                        // Cancels the active request before Soter is re-initialised. After 4000 ms
                        // the handler, bound to the looper of the thread that delivered this
                        // result, restores the prompt and starts a new request.
                        stopVerifyFingerprint();
                        ApplicationContext.initSoter();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setSummary(R.string.uac_please_verify_fingerprint, false);
                                startVerifyFingerprint();
                            }
                        }, 4000);
                    } else if (authenSoterResult.errCode == 1020) {
                        // Closes the dialog without calling SuccessCallback.
                        dismiss();
                    }  else {
                        // Any other error shows its numeric code inside the error string, in
                        // normal text colour.
                        setSummary(getContext().getString(R.string.uac_verify_fingerprint_error_code,
                                authenSoterResult.getErrCode()),
                                false);
                    }
                }
            }
        };
    }

    /**
     * A single CancellationSignal is created here; startVerifyFingerprint replaces it once it has
     * been cancelled, because a cancelled signal cannot be reused.
     */
    private void initFingerprint() {
        fingerprintManagerCompat = FingerprintManagerCompat.from(getContext());
        cancellationSignal = new CancellationSignal();
        authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);

                // 失败次数过多，传感器被锁定
                if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    setSummary(getContext().getString(R.string.uac_verify_fingerprint_fail_too_much,
                            (int) (FINGERPRINT_SENSOR_LOCK_TIME / 1000)),
                            false);

                    //记录校验失败的时间，防止用户先直接退出，过一段时间再进来分析开始
                    SettingInfoUtil.getInstance().setFingerprintLockedTimestamp(System.currentTimeMillis());
                    startCountDown(FINGERPRINT_SENSOR_LOCK_TIME);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                Log.d(TAG, "onAuthenticationHelp(), helpMsgId = " + helpMsgId
                        + ", helpString = " + helpString);
                // For this help id the dialog is dismissed, and the summary below is still updated
                // on the now hidden view.
                if(helpMsgId == 1011) {
                    dismiss();
                }

                if (TextUtils.isEmpty(helpString)) {
                    setSummary(R.string.uac_please_verify_fingerprint, false);
                } else {
                    setSummary(helpString, false);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                Log.d(TAG, "verify fingerprint success");
                //校验成功
                SettingInfoUtil.getInstance().setFingerprintLockedTimestamp(0);

                dismiss();
                if(successCallback != null) {
                    // No crypto object is passed to authenticate, so nothing is signed and an
                    // empty string is sent as the fid.
                    successCallback.onSuccess("");
                }
            }

            @Override
            public void onAuthenticationFailed() {
                Log.d(TAG, "onAuthenticationFailed()");
                setSummary(R.string.uac_verify_fingerprint_fail, true);
            }
        };
    }

    /**
     * Both setSummary overloads use the same colour rule: red for an error state and the normal
     * text colour for everything else, so each call also resets the colour.
     */
    private void setSummary(@StringRes int stringId, boolean isErrorState) {
        int textColor;
        if(isErrorState) {
            textColor = ContextCompat.getColor(getContext(), R.color.uac_fingerprint_error_red);
        } else {
            textColor = ContextCompat.getColor(getContext(), R.color.uac_text_color_333);
        }

        summary.setTextColor(textColor);
        summary.setText(stringId);
    }

    private void setSummary(CharSequence message, boolean isErrorState) {
        int textColor;
        if(isErrorState) {
            textColor = ContextCompat.getColor(getContext(), R.color.uac_fingerprint_error_red);
        } else {
            textColor = ContextCompat.getColor(getContext(), R.color.uac_text_color_333);
        }

        summary.setTextColor(textColor);
        summary.setText(message);
    }

    /**
     * The dialog is shown before the lock check, so the countdown or prompt text is written into a
     * visible view.
     */
    @Override
    public void show() {
        super.show();

        Log.d(TAG, "show()");
        long currentTime        = System.currentTimeMillis();
        long lastFingerLockTime = SettingInfoUtil.getInstance().getFingerprintLockedTimestamp();
        long timeDiff           = currentTime - lastFingerLockTime;

        // For example, with a lock stored 12000 ms ago, timeDiff is 12000, which is inside (1000,
        // 30000], so the countdown runs for 18000 ms. A timestamp of 0, a time over 30 s ago, or a
        // gap of 1000 ms or less starts verification at once.
        if(timeDiff > 1000 && timeDiff <= FINGERPRINT_SENSOR_LOCK_TIME) {
            startCountDown(FINGERPRINT_SENSOR_LOCK_TIME - timeDiff);
        } else {// 直接校验
            setSummary(R.string.uac_please_verify_fingerprint, false);
            startVerifyFingerprint();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop()");
    }

    private void startVerifyFingerprint() {
        Log.d(TAG, "startVerifyFingerprint()");
        // In Soter mode the canceller and the parameters are rebuilt before each request, so
        // stopVerifyFingerprint cancels the request that is currently running.
        if(fingerprintType == FINGERPRINT_TYPE_SOTER) {
            if (soterBiometricCanceller != null) {
                soterBiometricCanceller = null;
            }

            initSoterParam();
            SoterWrapperApi.requestAuthorizeAndSign(soterProcessCallback, authenticationParam);
        } else {
            if(cancellationSignal == null || cancellationSignal.isCanceled()) {
                cancellationSignal = new CancellationSignal();
            }
            // No crypto object, flags 0 and no handler are passed; results arrive through
            // authenticationCallback, and cancellationSignal can end the request.
            fingerprintManagerCompat.authenticate(null, 0,
                    cancellationSignal, authenticationCallback, null);
        }
    }

    /**
     * Safe to call in either mode and more than once: each resource is released only if it exists
     * and is not already cancelled.
     */
    private void stopVerifyFingerprint() {
        Log.d(TAG, "stopVerifyFingerprint()");
        if(soterBiometricCanceller != null) {
            soterBiometricCanceller.asyncCancelBiometricAuthentication();
        }

        if(cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }

        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setSuccessCallback(SuccessCallback callback) {
        successCallback = callback;
    }

    /**
     * Does nothing if a countdown is already running, so a second lockout during a countdown keeps
     * the original end time.
     */
    private void startCountDown(long time) {
        Log.d(TAG, "startCountDown(), time = " + time);
        long countDownInterval = 1000;

        if(countDownTimer == null) {
            // Adds half an interval so that millisUntilFinished / 1000 lands on whole seconds. For
            // example, 18000 becomes 18500: the first tick shows 18, the next about 17500 shows
            // 17, and so on down to 1.
            countDownTimer = new CountDownTimer(time + countDownInterval / 2, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The last tick, about 500 ms before the end, is skipped so the message never
                    // shows 0 seconds.
                    if (millisUntilFinished < 1000) {
                        return;
                    }

                    setSummary(getContext().getString(R.string.uac_verify_fingerprint_fail_too_much,
                            millisUntilFinished / 1000),
                            false);
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "onFinish()");
                    // Cleared before restarting verification, so a later lockout can start a new
                    // countdown.
                    countDownTimer = null;
                    setSummary(R.string.uac_please_verify_fingerprint, false);
                    startVerifyFingerprint();
                }
            }.start();
        }
    }

    /**
     * Makes the title and its divider visible and shows the given name as the title; call it after
     * construction, since the views are looked up there.
     */
    public void setDialogTitle(String userName){
        title.setVisibility(View.VISIBLE);
        title.setText(userName);
        titleLine.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the fid from the Soter signature on the Soter path, or an empty string on the
     * system path.
     */
    public interface SuccessCallback {
        void onSuccess(String fid);
    }
}
