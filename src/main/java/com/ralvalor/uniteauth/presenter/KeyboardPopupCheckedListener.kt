/*
 * Shows a popup below the activity's user-info layout while a compound button is checked and
 * dismisses it when unchecked. If the soft keyboard is showing, it is first hidden using the
 * password field's window token before the popup appears.
 */
package com.ralvalor.uniteauth.presenter

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.PopupWindow
import com.ralvalor.uniteauth.utils.SoftKeyboardUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * popupwindow 的 CompoundButton 点击事件
 */
class KeyboardPopupCheckedListener(
    private val activity: UserPwdLoginActivity,
    private val popupWindow: PopupWindow
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            activity.launch {
                if (SoftKeyboardUtil.isSoftKeyboardShowing) {
                    //隐藏系统键盘
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(activity.passwordEt.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    // Waits 200 ms after hiding the keyboard before showing the popup. With no
                    // keyboard showing, the popup appears at once.
                    delay(200)
                }
                popupWindow.showAsDropDown(activity.userInfoLayout)
            }
        } else {
            popupWindow.dismiss()
        }
    }
}
