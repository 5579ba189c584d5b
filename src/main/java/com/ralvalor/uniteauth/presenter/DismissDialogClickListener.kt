/*
 * Closes the given UAC dialog whenever the view it is attached to is clicked.
 */
package com.ralvalor.uniteauth.presenter

import android.view.View
import com.ralvalor.uniteauth.view.UacCommonDialog

/**
 * UAC认证弹框的点击事件
 */
class DismissDialogClickListener(
    private val uacCommonDialog: UacCommonDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        uacCommonDialog.dismiss()
    }
}
