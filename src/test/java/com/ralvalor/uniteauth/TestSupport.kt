package com.ralvalor.uniteauth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.hardware.fingerprint.Fingerprint
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.andrognito.patternlockview.PatternLockView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvalor.multichip.jniapi.VirtualCards
import com.ralvalor.uniteauth.data.net.model.GetAuthModeResponse
import com.ralvalor.uniteauth.domain.UserPwdLoginManager
import com.ralvalor.uniteauth.jar.IRealCallback
import com.ralvalor.uniteauth.presenter.UacInitActivity
import com.ralvalor.uniteauth.standin.SignInServer
import com.ralvalor.uniteauth.utils.AuthModeUtil
import com.ralvalor.uniteauth.utils.CallbackAppUtil
import com.ralvalor.uniteauth.utils.SettingInfoUtil
import com.ralvalor.uniteauth.utils.UserInfoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Modifier

/** Shared test set-up: keep each helper here, used by several tests. */
object TestSupport {

    /** Runs the main looper until [done] holds: Dispatchers.IO and the app's threads run for real. */
    @JvmStatic
    @JvmOverloads
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * The stand-in sign-in server (stubs/server, data in stubs/server/data) on the port of the
     * setting server_url (18443), started once per JVM; the JVM's exit stops it. One started from
     * another Robolectric sandbox (other classes) is stopped and started again from this one's.
     */
    @JvmStatic
    fun signInServer(): SignInServer = synchronized(System.getProperties()) {
        val running = System.getProperties()["uniteauth.standin"]
        if (running is SignInServer) return running
        running?.javaClass?.getMethod("stop")?.invoke(running)
        val url = UniteAuthConfig.getInstance(RuntimeEnvironment.getApplication()).serverUrl
        SignInServer(java.net.URI(url).port).start().also { System.getProperties()["uniteauth.standin"] = it }
    }

    /** The calling apps' signing certificates, whose fingerprints the server's app records hold. */
    private val callingAppSignatures = mapOf("com.example.pwdapp" to "cafe0001", "com.example.cardapp" to "cafe0002")

    /**
     * Installs the calling app that the server records for [clientId] (stubs/server/data/apps.json):
     * its package, signing certificate and an activity that handles its scheme; [apk], when given,
     * holds its assets (token.pro). Returns the package.
     */
    @JvmStatic
    @JvmOverloads
    fun installCallingApp(clientId: String?, apk: File? = null): String {
        val apps: List<Map<String, Any>> = Gson().fromJson(File("stubs/server/data/apps.json").readText(),
            object : TypeToken<List<Map<String, Any>>>() {}.type)
        val record = apps.first { it["appId"] == clientId }
        val pkg = record["appPackageName"] as String
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = pkg
            it.name = record["appName"] as String
            it.sourceDir = apk?.path
            it.publicSourceDir = apk?.path
        }
        info.signatures = arrayOf(Signature(callingAppSignatures.getValue(pkg)))
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(info)
        val scheme = Uri.parse(record["appScheme"] as String)
        val filter = IntentFilter(Intent.ACTION_VIEW)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addDataScheme(scheme.scheme)
        scheme.host?.let { filter.addDataAuthority(it, null) }
        val component = ComponentName(pkg, "$pkg.CallbackActivity")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, filter)
        return pkg
    }

    /* The screens' tests: a fresh flow of demo-pwd, its link, and the steps a person takes. */

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts each screen test afresh: server, cards, demo-pwd installed and its auth mode kept
     * (password mode, fingerprint and gesture offered, IDP 1), no saved user, no quick login, no locked
     * gesture pad, a check at each quick login, and
     * CallbackAppUtil as a new process has it (a flow that never called back keeps its code there).
     * Returns demo-pwd's package.
     */
    @JvmStatic
    fun freshFlow(): String {
        val fresh = CallbackAppUtil::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        CallbackAppUtil::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .forEach { it.isAccessible = true; it.set(CallbackAppUtil.getInstance(), it.get(fresh)) }
        received.clear()
        signInServer()
        VirtualCards.reset()
        UserInfoUtil.getInstance().clearUserInfo()
        SettingInfoUtil.getInstance().disableFingerprintLogin()
        SettingInfoUtil.getInstance().disableGestureLogin()
        SettingInfoUtil.getInstance().setGestureLockedTimestamp(0)
        SettingInfoUtil.getInstance().setPrivacyProtectInterval(0)
        SettingInfoUtil.getInstance().setRecommendFingerprintAndGesture(true)
        AuthModeUtil.getInstance().saveAuthModeResponse(GetAuthModeResponse().apply {
            authMode = "2"; machineAuthMode = "1,2"; idpId = 1
        })
        return installCallingApp("demo-pwd")
    }

    /** The parameters of demo-pwd's link as the screens get them in the extra "bundle". */
    @JvmStatic
    @JvmOverloads
    fun link(state: String = "s1") = Bundle().apply {
        putString("client_id", "demo-pwd"); putString("redirect_uri", "pwdapp://callback")
        putString("response_type", "code"); putString("scope", "openid"); putString("state", state)
    }

    /** What the calling app's binder in [old] received: state, error code, code and extra of each call. */
    @JvmField
    val received = mutableListOf<List<Any?>>()

    /**
     * The parameters of demo-pwd's binder call as the older screens get them in the extra "bundle",
     * with the calling app's binder.
     */
    @JvmStatic
    fun old() = Bundle().apply {
        putString("app_id", "demo-pwd"); putString("random", "r1"); putString("pkgName", "com.example.pwdapp")
        putBinder("callbackBinder", object : IRealCallback.Stub() {
            override fun callback(state: String?, errorCode: Int, code: String?, extra: String?) {
                received += listOf(state, errorCode, code, extra)
            }
        })
    }

    /** The binder of [old] got one call: a code for its random r1, with the code's lifetime. */
    @JvmStatic
    fun assertBinderGotTheCode() {
        val (state, errorCode, code, extra) = received.single()
        assertEquals(listOf("r1", 0), listOf(state, errorCode))
        assertTrue("$code $extra", Regex("[0-9a-f]{32}").matches(code as String) &&
            Regex("""\{"expires_in":"\d+"}""").matches(extra as String))
    }

    /** Installs another app that handles [scheme]'s links (not the one the server records). */
    @JvmStatic
    fun installOtherApp(scheme: String) {
        val other = ComponentName("com.example.other", "com.example.other.Catcher")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = other.packageName
            applicationInfo = ApplicationInfo().apply { packageName = other.packageName; name = "另一应用" }
        })
        pm.addActivityIfNotPresent(other)
        pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme) })
    }

    /** UacInitActivity opened by a sign-in link with [query] (demo-pwd's by default) and [state]. */
    @JvmStatic
    @JvmOverloads
    fun openLink(state: String, query: String = "client_id=demo-pwd&redirect_uri=pwdapp%3A%2F%2Fcallback&response_type=code&scope=openid"):
        ActivityController<UacInitActivity> = Robolectric.buildActivity(UacInitActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("uniteauth://authorize?$query&state=$state"))).setup()

    /** Opens screen [cls] with [bundle] in the extra "bundle". */
    @JvmStatic
    @JvmOverloads
    fun <T : Activity> open(cls: Class<T>, bundle: Bundle?, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.putExtra("bundle", bundle)).setup().get()

    /** The next screen started, once it is [cls]. */
    @JvmStatic
    fun started(cls: Class<*>): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == cls.name }
        return shadowOf(app).nextStartedActivity
    }

    /** The calling app at [redirect] got a code with [state]. */
    @JvmStatic
    @JvmOverloads
    fun assertCodeBack(state: String, redirect: String = "pwdapp://callback") {
        val back = shadowOf(app).nextStartedActivity.dataString
        assertTrue(back, Regex("$redirect\\?code=[0-9a-f]{32}&state=$state").matches(back))
    }

    @JvmStatic
    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @JvmStatic
    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    @JvmStatic
    fun clickDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /** [name] signs in with a password for demo-pwd: the saved user. */
    @JvmStatic
    fun signIn(name: String) = assertEquals(0, UserPwdLoginManager().login(name, "pw", link()))

    /** A finger sensor with one finger enrolled. */
    @JvmStatic
    fun fingerprints(): ShadowFingerprintManager {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        return fingerprints
    }

    /** The finger of id [fid] touches the sensor (Robolectric's own touch names no finger); the prompt closes. */
    @JvmStatic
    fun touch(fid: Int) {
        ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(ShadowFingerprintManager::class.java,
            "pendingCallback").onAuthenticationSucceeded(FingerprintManager.AuthenticationResult(null, Fingerprint("f", 0, fid, 0), 0, false))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws the dots [ids] (row by row from 0) on a pattern pad. */
    @JvmStatic
    fun draw(pad: PatternLockView, vararg ids: Int) {
        val t = SystemClock.uptimeMillis()
        ids.forEachIndexed { i, id ->
            val x = (id % 3 + 0.5f) * pad.width / 3
            val y = (id / 3 + 0.5f) * pad.height / 3
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            if (i == ids.size - 1) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        }
    }
}
