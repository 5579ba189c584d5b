/*
 * Sets a gesture password in two draws on a PatternLockView. Each completed draw is handled and
 * then cleared. A valid draw has at least four dots and is compared as the SHA-1 string from
 * PatternLockUtils. The first valid draw is held, and a matching second one enables gesture login
 * with that hash, sets RESULT_OK and finishes. A mismatch drops the first draw, so the next one
 * starts over.
 */
package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.view.UacTitleBar

/**
 * 设置手势密码：绘制两次一致后保存并开启手势登录
 */
class GestureSettingActivity : UacBaseActivity(), PatternLockViewListener {

    private lateinit var gestureTips: TextView
    private lateinit var patternLockView: PatternLockView
    // 第一次绘制的手势，null表示还未绘制
    private var firstGesturePwd: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_gesture_setting)
        findViewById<UacTitleBar>(R.id.uac_title_bar).setBackListener(View.OnClickListener { finish() })
        gestureTips = findViewById(R.id.tv_gesture_tips)
        patternLockView = findViewById(R.id.pattern_lock_view)
        patternLockView.addPatternLockListener(this)
    }

    override fun onStarted() {
    }

    override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
    }

    override fun onComplete(pattern: List<PatternLockView.Dot>) {
        handleGestureDraw(pattern)
        // Clearing after handling leaves a blank pad for every next draw, rejected ones included.
        patternLockView.clearPattern()
    }

    override fun onCleared() {
    }

    private fun handleGestureDraw(dotList: List<PatternLockView.Dot>) {
        // A short draw leaves firstGesturePwd alone, so a short second try keeps the first
        // pattern.
        if (dotList.size < 4) {
            gestureTips.setText(R.string.uac_at_least_four_dots)
            return
        }
        val gesturePwd = PatternLockUtils.patternToSha1(patternLockView, dotList)
        if (firstGesturePwd == null) {
            firstGesturePwd = gesturePwd
            gestureTips.setText(R.string.uac_draw_gesture_again)
        } else if (firstGesturePwd == gesturePwd) {
            SettingInfoUtil.getInstance().enableGestureLogin(gesturePwd)
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // 两次不一致，重新绘制
            firstGesturePwd = null
            gestureTips.setText(R.string.uac_gesture_not_match)
        }
    }
}
