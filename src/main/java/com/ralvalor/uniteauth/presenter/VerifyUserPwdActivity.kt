/*
 * Asks the user to re-enter a username and password before a gesture or fingerprint setting
 * changes, and returns RESULT_OK to the caller when the check passes. onCreate binds the views
 * first and then reads the intent, so tips already exists when initData sets its text. Two text
 * watchers keep the commit button enabled only while both fields are non-empty. A tap runs the
 * login on the IO dispatcher inside the activity's MainScope, the result is handled back on the
 * main thread, and onDestroy cancels that scope.
 */
package com.ralvalor.uniteauth.presenter

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import com.ralvalor.uniteauth.view.UacTitleBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating to MainScope makes launch start on the main thread, so handleVerifyUserPwdResult can
 * show dialogs and finish the activity directly.
 */
class VerifyUserPwdActivity : UacBaseActivity(), CoroutineScope by MainScope() {
    private var bundle: Bundle? = null
    private lateinit var tips: TextView
    private lateinit var userNameEt: EditText
    private lateinit var passwordEt: EditText
    private lateinit var commitBt: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uac_activity_verify_user_pwd)
        initView()
        initData()
    }

    private fun initView() {
        val titleBar = findViewById<UacTitleBar>(R.id.uac_title_bar)
        titleBar.setBackListener(View.OnClickListener { finish() })
        tips = findViewById(R.id.tv_tips)
        userNameEt = findViewById(R.id.et_user_name)
        userNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Each watcher checks its own new text plus the other field's length, so an edit
                // in either field re-evaluates both conditions; commitBt is assigned later in
                // initView, before any user edit can fire this.
                setViewEnable(commitBt, s.isNotEmpty() && passwordEt.length() > 0)
            }
        })
        passwordEt = findViewById(R.id.et_pin)
        passwordEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                setViewEnable(commitBt, s.isNotEmpty() && userNameEt.length() > 0)
            }
        })
        passwordEt.transformationMethod = PasswordTransformationMethod.getInstance()
        val hideShowPwd = findViewById<CheckBox>(R.id.cb_hide_show_pwd)
        hideShowPwd.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                passwordEt.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // After the transformation method is swapped, the cursor is placed back at the end of
            // the text.
            passwordEt.setSelection(passwordEt.length())
        }
        commitBt = findViewById(R.id.bt_commit)
        commitBt.setOnClickListener { verifyUserPwd() }
        // The button starts disabled because both fields begin empty and the watchers run only on
        // later edits.
        setViewEnable(commitBt, false)
    }

    private fun initData() {
        // This may be null; it is passed unchanged to the login call.
        bundle = intent.getBundleExtra("bundle")
        // The gesture type verifies for the gesture, anything else for the fingerprint
        val operateType =
            intent.getIntExtra("operate_type", UacSettingActivity.OPERATE_TYPE_ENABLE_FINGERPRINT)
        if (operateType == UacSettingActivity.OPERATE_TYPE_ENABLE_GESTURE) {
            tips.text = getString(
                R.string.uac_verify_password_tips, getString(
                    R.string.uac_gesture
                )
            )
        } else {
            tips.text = getString(
                R.string.uac_verify_password_tips, getString(
                    R.string.uac_fingerprint
                )
            )
        }
    }

    private fun verifyUserPwd() {
        val username = userNameEt.text.toString()
        val password = passwordEt.text.toString()
        showLoadingDialog(R.string.uac_verify_ing)
        launch {
            val result = withContext(Dispatchers.IO) {
                // A new manager is created for each attempt, and the login runs on the IO
                // dispatcher so the main thread is not held while it works.
                UserPwdLoginManager().login(username, password, bundle)
            }
            handleVerifyUserPwdResult(result)
        }
    }

    fun handleVerifyUserPwdResult(result: Int) {
        hideLoadingDialog()
        // Zero means success and the caller receives RESULT_OK; any other value goes to
        // showErrorDialog.
        if (result == 0) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            showErrorDialog(result)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope means a login still in flight does not have its result handled
        // after the activity is destroyed.
        cancel()
    }
}
