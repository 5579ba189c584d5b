/*
 * Handles an incoming authorization deep link: it reads OAuth-style query parameters from the
 * launching intent, stores the redirect target, state and agent in shared singletons, and starts
 * an auth-mode request on a main-thread coroutine. checkCallingAppInfo resolves the configured app
 * scheme against installed packages and compares package name and certificate fingerprint with the
 * expected values, sending any mismatch to the risk warning screen. When the caller passes,
 * doGetAuthCode chooses an IDP change screen, a silent code exchange with a stored authorizeId, or
 * the login screen for the auth mode.
 */
package com.ralvalor.uniteauth.presenter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.ralvalor.uniteauth.R
import com.ralvalor.uniteauth.data.ApiGen
import com.ralvalor.uniteauth.data.net.model.ErrInfoBean
import com.ralvalor.uniteauth.data.net.model.GetAuthModeRequest
import com.ralvalor.uniteauth.data.net.model.LoginRequest
import com.ralvalor.uniteauth.data.net.model.LoginResponse
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.CallbackAppUtil
import com.ralvalor.uniteauth.utils.CertFingerUtil
import com.ralvalor.uniteauth.utils.ErrorCodeUtil
import com.ralvalor.uniteauth.utils.UacActivityManager
import com.ralvalor.uniteauth.utils.UacColorConfig
import com.ralvalor.uniteauth.utils.UserInfoUtil
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scope is delegated to MainScope, so every launch here resumes on the main thread and is
 * cancelled together in onDestroy.
 */
class UacInitActivity : UacBaseActivity(), CoroutineScope by MainScope() {
    private val TAG = "UacInitActivityTag"

    /**
     * Filled from the deep-link query in parseUri; each stays null when its parameter is absent,
     * and is later copied as is into the bundle and the login request.
     */
    var scope: String? = null
    var responseType: String? = null
    var clientId: String? = null
    var redirectUri: String? = null
    var state: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        //关闭其他Activity
        UacActivityManager.getInstance().removeOtherActivity(this)
        parseUri(intent)
    }

    private fun parseUri(intent: Intent) {
        Log.d(TAG, "parseUri()")

        val uri = intent.data
        if (uri != null) {
            Log.d(TAG, "path = ${uri.path}")

            scope = uri.getQueryParameter("scope")
            responseType = uri.getQueryParameter("response_type")
            clientId = uri.getQueryParameter("client_id")
            redirectUri = uri.getQueryParameter("redirect_uri")
            state = uri.getQueryParameter("state")
            // The agent value is URL-decoded and one trailing "?" is dropped, e.g. "abc%3F"
            // decodes to "abc?" and is stored as "abc".
            var agentUri = uri.getQueryParameter("agent")
            //agent参数做URL解码，并去掉末尾的"?"
            try {
                // If the agent parameter is missing, decode receives null and throws; the catch
                // logs it and agentUri stays null.
                agentUri = URLDecoder.decode(agentUri, "UTF-8")
                if (!agentUri.isNullOrEmpty() && agentUri.endsWith("?")) {
                    agentUri = agentUri.substring(0, agentUri.length-1)
                }
            } catch (e: Exception) {
                Log.e(TAG, "agentUri error")
            }


            //重置为默认色
            UacColorConfig.getInstance().resetColor()

            //数据保存到公共类中
            CallbackAppUtil.getInstance().setRedirectUri(redirectUri)
            CallbackAppUtil.getInstance().setState(state)
            CallbackAppUtil.getInstance().setAgentUri(agentUri)

            //获取认证方式
            val getAuthModeRequest = GetAuthModeRequest()
            getAuthModeRequest.client_id = clientId
            getAuthModeRequest.redirect_uri = redirectUri
            getAuthModeRequest.response_type = responseType
            getAuthModeRequest.scope = scope
            getAuthMode(getAuthModeRequest)
        } else {
            // Without intent data there is nothing to authorize, so the activity reports a
            // parameter error and closes.
            showToast(R.string.str_param_err)
            finish()
        }

    }

    //获取认证方式
    private fun getAuthMode(getAuthModeRequest: GetAuthModeRequest) {
        Log.d(TAG, "getAuthMode()")
        showLoadingDialog(R.string.uac_load_ing)
        launch {
            getAuthModeRoutine(getAuthModeRequest)
        }
    }

    //登录前做合法性和安全性校验
    internal fun checkCallingAppInfo() {
        // With no configured app scheme there is no caller to verify, so the code request proceeds
        // directly.
        val appScheme = AuthModeUtil.getInstance().getAppScheme()
        if (appScheme.isNullOrEmpty()) {
            doGetAuthCode()
            return
        }

        val intent  = Intent()
        intent.data = Uri.parse(AuthModeUtil.getInstance().getAppScheme())
        // Activities answering the scheme are reduced to one entry per package, so several
        // activities of one app count once.
        val resolveInfoList = packageManager
            .queryIntentActivities(intent, 0)
            .distinctBy { // 去重
                it.activityInfo.packageName
            }

        // Package names are distinct here, so at most one entry can be the trusted package; with
        // more than one entry at least one name is always listed and the warning screen always
        // opens. E.g. trusted A with a matching fingerprint plus B gives "B,".
        if (resolveInfoList.size > 1) {
            //调用列表去重后包名数量大于1时，跳风险告警页面提示
            val riskPackageNames = StringBuilder()
            for (resolveInfo in resolveInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                //是可信包名时，判断签名是否一致，如果签名都一致，可以正常启动；包名和签名有一个不一致，得到的是风险应用
                if (packageName == AuthModeUtil.getInstance().getAppPackageName()) {
                    val certFingerprint = CertFingerUtil.getCertFingerStr(applicationContext, packageName)
                    //签名一致是可信应用，可正常启动
                    if (certFingerprint == AuthModeUtil.getInstance().getAppCertFingerprint()) {
                        continue
                    }
                }
                riskPackageNames.append(packageName).append(",")
            }
            gotoRiskWarningActivity(riskPackageNames.toString())
        } else if (resolveInfoList.size == 1) {
            // A single handler is accepted only if both its package name and certificate
            // fingerprint equal the expected ones; its label and icon are then stored for later
            // screens.
            val packageName = resolveInfoList[0].activityInfo.packageName
            val certFingerprint = CertFingerUtil.getCertFingerStr(applicationContext, packageName)
            //验证包名，是可信包名且证书指纹一致时，则允许启动
            if (packageName == AuthModeUtil.getInstance().getAppPackageName()) {
                if (certFingerprint == AuthModeUtil.getInstance().getAppCertFingerprint()) {
                    //获取应用名和图标
                    val appInfo = resolveInfoList[0].activityInfo.applicationInfo
                    AuthModeUtil.getInstance().setAppName(appInfo.loadLabel(packageManager).toString())
                    AuthModeUtil.getInstance().setAppIcon(appInfo.loadIcon(packageManager))

                    doGetAuthCode()
                    return
                }
            }
            // A single handler failing either check goes to the warning screen with an empty name
            // list.
            gotoRiskWarningActivity("")
        } else if (resolveInfoList.size == 0) {
            //调用列表大小==0时，也判定为风险应用，跳风险告警页面提示
            gotoRiskWarningActivity("")
        } else {
            doGetAuthCode()
        }
    }

    private fun doGetAuthCode() {
        val bundle = Bundle()
        bundle.putString("scope", scope)
        bundle.putString("response_type", responseType)
        bundle.putString("client_id", clientId)
        bundle.putString("redirect_uri", redirectUri)
        bundle.putString("state", state)
        bundle.putString("pkgName", AuthModeUtil.getInstance().getAppPackageName())

        // A different IDP takes precedence over any stored session and always routes to the IDP
        // change screen.
        if (AuthModeUtil.getInstance().isDifferentIdp()) {
            //用户身份提供来自不同的IDP，跳IDP切换提示页面
            gotoIdpChangedActivity(bundle)
        } else {
            val userSub = UserInfoUtil.getInstance().getSub()
            // Silent exchange needs a stored sub, a stored authorizeId and prompt 0; failing any
            // of these falls through to the login screen.
            if (userSub.isNotEmpty()) {
                val authorizeId = UserInfoUtil.getInstance().getAuthorizeId()
                if (authorizeId.isNotEmpty()) {
                    //有authorizeId，且prompt参数为0，用authorizeId获取授权码
                    if (AuthModeUtil.getInstance().getPrompt() == 0) {
                        getAuthCodeByAuthorizeId(bundle)
                        return
                    }
                }
            }

            //跳登录页面
            gotoLoginActivity(bundle)
        }
    }

    /*********** 安全校验相关页面跳转 START ***********/

    //跳安全校验告警页面
    private fun gotoRiskWarningActivity(riskAppPackageNames: String) {
        // The warning screen receives the comma-separated risky package names, or an empty string,
        // and this activity finishes.
        val intent = Intent(this, RiskWarningActivity::class.java)
        intent.putExtra("risk_app_package_names", riskAppPackageNames)
        startActivity(intent)
        finish()
    }

    /*********** 安全校验相关页面跳转 END ***********/

    //使用authorizeId获取授权码
    private fun getAuthCodeByAuthorizeId(bundle: Bundle) {
        showLoadingDialog(R.string.uac_load_ing)

        launch {
            // The request runs on the IO dispatcher and yields an Int code: 0 on success, -107
            // when the API returns null, the server errCode on failure, or a code mapped from a
            // thrown exception.
            val result = withContext(Dispatchers.IO) {
                try {
                    val loginRequest = LoginRequest()
                    loginRequest.scope = scope
                    loginRequest.state = state
                    loginRequest.client_id = clientId
                    loginRequest.redirect_uri = redirectUri
                    loginRequest.response_type = responseType
                    loginRequest.authorizeId = UserInfoUtil.getInstance().getAuthorizeId()
                    val resBean = ApiGen.getUnitAuthApi().loginByAuthorizeId(loginRequest)
                        ?: return@withContext -107
                    val gson = Gson()
                    if (resBean.isIsSuccess) {
                        //登录成功

                        val loginResponse =
                            gson.fromJson(
                                gson.toJson(resBean.info),
                                LoginResponse::class.java
                            )
                        //授权码保存到公共类中
                        CallbackAppUtil.getInstance().saveLoginResponse(loginResponse)

                        0
                    } else {
                        //登录失败
                        val errInfoBean =
                            gson.fromJson(
                                gson.toJson(resBean.info),
                                ErrInfoBean::class.java
                            )
                        // Only IDP error codes keep their description, stored in ErrorCodeUtil for
                        // display later.
                        if (ErrorCodeUtil.isIdpError(errInfoBean.errCode)) {
                            //IDP错误码，保存错误描述
                            ErrorCodeUtil.setIdpErrorMsg(errInfoBean.desc)
                        }
                        errInfoBean.errCode
                    }
                } catch (ex: Exception) {
                    //异常
                    ErrorCodeUtil.getErrorCode(ex)
                }
            }
            hideLoadingDialog()
            // -10 and -11 are treated as network errors: only a toast is shown and the stored
            // authorizeId is kept.
            if (result == -10 || result == -11) {
                //网络错误，toast提示并结束
                showToast(R.string.uac_net_error)
            } else if (result != 0) {
                //如果获取失败，删除authorizeId，并跳转登录页
                UserInfoUtil.getInstance().deleteAuthorizeId()
                gotoLoginActivity(bundle)
            }
            finish()
        }
    }

    //跳转登录页面
    internal fun gotoLoginActivity(bundle: Bundle) {
        // Certificate mode is checked first; if neither mode applies, no screen is started.
        if (AuthModeUtil.getInstance().isCertAuthMode()) {
            gotoCertLoginActivity(bundle)
        } else if (AuthModeUtil.getInstance().isUserPwdAuthMode()) {
            gotoUserLoginActivity(bundle)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the MainScope stops pending network coroutines so they do not touch the
        // finished activity.
        cancel()
    }
}
