/*
 * Shows a gesture-pattern unlock screen that checks a drawn pattern against a stored one and, on
 * success, starts the login path chosen by the current auth mode. PatternLockView calls back into
 * onStarted and onComplete, and onComplete passes the dots through handleGestureDraw and
 * verifyGesturePwd, which either calls startLogin or counts a failure. After MAX_WRONG_COUNT
 * failures the view is disabled, a countdown runs, and a lock timestamp is saved in
 * SettingInfoUtil so that onResume can restore the lock. Login work runs in coroutines on the
 * activity's MainScope, and onDestroy cancels that scope along with the timer.
 */
package com.ralvalor.uniteauth.presenter

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.TextView

import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.domain.GetAuthCodeManager
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.PackageInfoUtil
import com.ralvalor.uniteauth.utils.SafeCardUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UserInfoUtil
import com.ralvalor.uniteauth.view.UacImageView
import com.ralvalor.uniteauth.view.UacTitleBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 手势登录界面
 */
class GestureLoginActivity : UacBaseActivity(), PatternLockViewListener,
  CoroutineScope by MainScope() {

  private var patternLockView: PatternLockView? = null
  private var gestureDrawTips: TextView? = null
  private var gestureDrawTipsWrongColor = 0//红色,手势校验失败状态
  private var gestureDrawTipsNormalColor = 0 //默认颜色,松开手指

  /**
   * Read from the intent in onCreate. In open-platform mode it supplies "pkgName" to initView and
   * is passed to getAuthCode.
   */
  internal var bundle: Bundle? = null
  /**
   * Counts failures for this activity instance only. It resets on success or when the countdown
   * finishes, and it is not saved, so a new instance starts at zero.
   */
  private var gesturePwdWrongCount = 0//手势错误次数
  /**
   * startCountDown does nothing while this is non-null, so only one timer runs at a time.
   */
  private var countDownTimer: CountDownTimer? = null

  companion object {
    private const val MAX_WRONG_COUNT = 5 //手势验证最大次数
    /**
     * 30,000 ms. Divided by 1000, it gives the 30 seconds shown in the lock message.
     */
    private const val GESTURE_LOCK_TIME = 30 * 1000L//手势登录的锁定时长
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.uac_activity_gesture_login)
    // May be null. initView dereferences it with !! in open-platform mode, so that path needs the
    // extra.
    bundle = intent.getBundleExtra("bundle")
    initView()
  }

  private fun initView() {
    val titleBar = findViewById<UacTitleBar>(R.id.uac_title_bar)
    titleBar.setBackListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        finish()
      }
    })
    val appName = findViewById<TextView>(R.id.tv_app_name)
    val appLogo = findViewById<UacImageView>(R.id.iv_app_logo)
    val authModeUtil = AuthModeUtil.getInstance()
    // Chooses the header. Open-platform mode shows the label and icon of the package named by
    // "pkgName", cert mode shows AuthModeUtil's icon and name, and any other mode shows the user's
    // nickname.
    if (authModeUtil.isOpenPlatformApp()) { //开放平台
      val pkgName = bundle!!.getString("pkgName")
      val packageInfo =
        PackageInfoUtil.getPackageInfo(
          this,
          pkgName
        )
      val pm = packageManager
      appName.text = packageInfo.applicationInfo.loadLabel(pm)
      appLogo.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm))
    } else if (authModeUtil.isCertAuthMode()) { //cert认证
      appLogo.setDrawableOrUrl(
        AuthModeUtil.getInstance().getAppIcon(),
        AuthModeUtil.getInstance().getAppIconUrl()
      )
      appName.text = AuthModeUtil.getInstance().getAppName()
    } else {
      appName.text = UserInfoUtil.getInstance().getNickname()
    }

    gestureDrawTips = findViewById<TextView>(R.id.tv_gesture_tips)
    patternLockView = findViewById<PatternLockView>(R.id.pattern_lock_view)
    patternLockView?.addPatternLockListener(this)
    gestureDrawTipsNormalColor = Color.parseColor("#5F5F5F")
    gestureDrawTipsWrongColor = Color.parseColor("#CD4849")
  }

  override fun onResume() {
    super.onResume()
    val currentTimestamp = System.currentTimeMillis()
    val lockedTimestamp =
      SettingInfoUtil.getInstance().getGestureLockedTimestamp()
    //通过相差的时间来判断是否还在锁定状态
    val substractTimestamp = currentTimestamp - lockedTimestamp
    // Example: if the lock was saved 10,000 ms ago, the difference is in range, so the view is
    // disabled and a 20,000 ms countdown starts. A stamp of 0 gives a difference far above 30,000,
    // and differences of 1000 or less are skipped.
    if (substractTimestamp in 1001..GESTURE_LOCK_TIME) {
      patternLockView?.isEnabled = false
      startCountDown(GESTURE_LOCK_TIME - substractTimestamp)
    }
  }

  override fun onStarted() {
    gestureDrawTips?.setTextColor(gestureDrawTipsNormalColor)
    gestureDrawTips?.setText(R.string.uac_release_finger)
  }

  override fun onComplete(pattern: List<PatternLockView.Dot>) {
    handleGestureDraw(pattern)
    // Clears the drawn dots so the next attempt starts empty. The tip text set during handling
    // stays.
    patternLockView?.clearPattern()
  }

  override fun onCleared() {
  }

  override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
  }

  private fun handleGestureDraw(dotList: List<PatternLockView.Dot>) {
    // Patterns with fewer than four dots are rejected without counting as a wrong try.
    if (dotList.size < 4) {
      gestureDrawTips?.setTextColor(gestureDrawTipsWrongColor)
      gestureDrawTips?.setText(R.string.uac_at_least_four_dots)
    } else {
      // The dots become a SHA-1 string, and checkGesturePwd compares that string with the stored
      // value.
      val pwd = PatternLockUtils.patternToSha1(patternLockView, dotList)
      verifyGesturePwd(pwd)
    }
  }

  private fun verifyGesturePwd(gesturePwd: String) {
    val checkGesturePwd = SettingInfoUtil.getInstance().checkGesturePwd(gesturePwd)
    if (checkGesturePwd) {
      gesturePwdWrongCount = 0
      // With the stamp set to 0, onResume's time difference falls outside the lock window.
      SettingInfoUtil.getInstance().setGestureLockedTimestamp(0)
      startLogin()
      return
    }

    gestureDrawTips?.setTextColor(gestureDrawTipsWrongColor)
    ++gesturePwdWrongCount
    // Example: after the third failure the count is 3, so the tip shows 2 tries left. The fifth
    // failure reaches 5 and locks the view.
    if (gesturePwdWrongCount < MAX_WRONG_COUNT) {
      gestureDrawTips?.text =
        getString(
          R.string.uac_gesture_pwd_wrong,
          MAX_WRONG_COUNT - gesturePwdWrongCount
        )
    } else {
      gestureDrawTips?.text =
        getString(R.string.uac_verify_gesture_fail_too_much, GESTURE_LOCK_TIME / 1000)
      patternLockView?.isEnabled = false
      startCountDown(GESTURE_LOCK_TIME)
      // Saving the time lets onResume work out how much of the lock remains after the screen
      // returns.
      SettingInfoUtil.getInstance().setGestureLockedTimestamp(System.currentTimeMillis())
    }
  }

  private fun startLogin() {
    showLoadingDialog(R.string.uac_login_ing) //显示加载弹窗
    if (AuthModeUtil.getInstance().isOpenPlatformApp()) {
      // getPin and getAuthCode run on the IO dispatcher, and handleLoginResult then runs back in
      // the main scope.
      launch { //获取authcode
        val result = withContext(Dispatchers.IO) {
          val pin = SafeCardUtil.getInstance().getPin()
          GetAuthCodeManager().getAuthCode(pin, bundle)
        }
        handleLoginResult(result)
      }
    } else {
      if (AuthModeUtil.getInstance().isUserPwdAuthMode()) { //使用用户密码登录
        launch {
          GestureUserPwdLogin(this@GestureLoginActivity)()
        }
      } else if (AuthModeUtil.getInstance().isCertAuthMode()) { //使用证书认证登录
        launch {
          GestureCertLogin(this@GestureLoginActivity)()
        }
      } else { //其他情况
        // No login path matches, so the loading dialog is closed at once.
        hideLoadingDialog()
      }
    }
  }

  /**
   * Maps a result code to an outcome. A code of 0 updates the privacy time and finishes all
   * activities. Password errors clear the stored password. -109 shows either the stored pin error
   * code or a pin-changed dialog, -114 and -115 show the pin-changed dialog, and any other code
   * goes to showErrorDialog.
   */
  fun handleLoginResult(result: Int) {
    hideLoadingDialog()
    if (result == 0) {
      SettingInfoUtil.getInstance().updatePrivacyProtectTimestamp() //更新隐私保护时间
      UacActivityManager.getInstance().finishAllActivity()
    } else if (ErrorCodeUtil.isPasswordError(result)) {
      showUacDialog(
        R.string.uac_password_modifyed,
        true
      )
      UserInfoUtil.getInstance().setPassword("")
    } else if (result == -109) {
      if (ErrorCodeUtil.isVHSMNetworkError(ErrorCodeUtil.getPinErrorCode())) {
        showErrorDialog(ErrorCodeUtil.getPinErrorCode())
      } else {
        showUacDialog(R.string.uac_pin_modifyed, true)
      }
    } else if (result == -114 || result == -115) {
      showUacDialog(R.string.uac_pin_modifyed, true)
    } else {
      showErrorDialog(result)
    }
  }

  private fun startCountDown(time: Long) {
    Log.d("GestureLoginActivity", "startCountDown(), time = " + time)
    val countDownInterval = 1000L
    countDownTimer ?: let {
      countDownTimer = object :
        CountDownTimer(time + countDownInterval / 2, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
          if (millisUntilFinished < countDownInterval) {
            return
          }

          gestureDrawTips!!.setTextColor(gestureDrawTipsWrongColor)
          gestureDrawTips!!.text =
            getString(
              R.string.uac_verify_gesture_fail_too_much,
              millisUntilFinished / countDownInterval
            )
        }

        override fun onFinish() {
          Log.d("GestureLoginActivity", "onFinish()")
          // Clearing the field lets a later lock start a new timer; the tries start again.
          countDownTimer = null
          gesturePwdWrongCount = 0
          gestureDrawTips!!.setTextColor(gestureDrawTipsNormalColor)
          gestureDrawTips!!.setText(R.string.uac_auth_gesture_tip)
          patternLockView!!.isEnabled = true
        }
      }.apply {
        start()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancelling stops timer callbacks that would touch the views after the activity is destroyed.
    countDownTimer?.let {
      it.cancel()
      countDownTimer = null
    }
    // Cancels the MainScope, which stops any running login coroutines.
    cancel()
  }

}
