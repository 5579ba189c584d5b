/*
 * Lets the user log in as someone else by name and password. The login runs on the IO dispatcher
 * inside the activity's MainScope. Back on the main thread, the result code goes to
 * CallbackAppUtil, and then either every registered activity finishes or an error dialog shows.
 */
package com.ralvalor.uniteauth.presenter

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import com.ralvalor.uniteauth.utils.CallbackAppUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.view.UacTitleBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 切换用户：用其他用户名密码登录，成功后替换本地保存的用户并结束流程
 */
class ChangeUserActivity : UacBaseActivity(), CoroutineScope by MainScope() {

    private lateinit var userNameEt: EditText
    private lateinit var passwordEt: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_change_user)
        findViewById<UacTitleBar>(R.id.uac_title_bar).setBackListener(View.OnClickListener { finish() })
        userNameEt = findViewById(R.id.et_user_name)
        passwordEt = findViewById(R.id.et_password)
        findViewById<Button>(R.id.bt_login).setOnClickListener { login() }
    }

    private fun login() {
        val userName = userNameEt.text.toString()
        val password = passwordEt.text.toString()
        // Requiring both fields also keeps login from swapping in the saved user, which it does
        // only when both are empty.
        if (userName.isEmpty() || password.isEmpty()) {
            showToast(R.string.uac_user_name_password_null)
            return
        }
        showLoadingDialog(R.string.uac_login_ing)
        launch {
            val code = withContext(Dispatchers.IO) {
                // Runs off the main thread; the bundle's link parameters go into the request.
                UserPwdLoginManager().login(userName, password, intent.getBundleExtra("bundle"))
            }
            hideLoadingDialog()
            CallbackAppUtil.getInstance().setErrorCode(code)
            if (code == 0) {
                UacActivityManager.getInstance().finishAllActivity()
            } else {
                showErrorDialog(code)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope does not interrupt a login already running, but the code after
        // withContext will not run once the page is gone.
        cancel()
    }
}
