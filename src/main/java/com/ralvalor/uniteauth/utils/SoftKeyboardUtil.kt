/*
 * Guesses whether a soft keyboard is open by watching an activity's window layout passes and
 * storing the answer in one shared flag.
 */
package com.ralvalor.uniteauth.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

class SoftKeyboardUtil {

    companion object {

        /**
         * Shared by every attached activity and set by the latest layout pass of any of them; it
         * stays false until one runs.
         */
        var isSoftKeyboardShowing = false

        fun attachToActivity(activity: Activity) {
            val decorView = activity.window.decorView
            decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val rect = Rect()
                    decorView.getWindowVisibleDisplayFrame(rect)
                    val screenHeight = decorView.rootView.height
                    // This is the root height not covered by the visible frame. Only a gap above
                    // 100dp counts as a keyboard.
                    val diff = screenHeight - rect.height()
                    isSoftKeyboardShowing = diff > DisplayUtil.dp2px(activity, 100)
                }
            })
        }
    }
}
