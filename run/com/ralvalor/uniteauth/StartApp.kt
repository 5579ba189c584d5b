package com.ralvalor.uniteauth

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.andrognito.patternlockview.PatternLockView
import com.ralvalor.uniteauth.domain.AuthModeManager
import com.ralvalor.uniteauth.jar.IRealCallback
import com.ralvalor.uniteauth.presenter.UacInitActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README): the phone's part only. It starts the stand-in sign-in server on
 * loopback, installs the calling app that the link's client_id names (as the server records it),
 * opens UacInitActivity with the link (-Dlink), runs each screen the app starts, and takes the steps
 * of -Dsteps one by one, printing the screen after each. When the flow ends it prints the intent that
 * reaches the calling app; a step link:URL then opens another sign-in link in the same run. Given
 * -Dscreen=NAME -Dbundle=k=v,... instead of a link, it opens that older screen as a calling app does
 * (the bundle with an IRealCallback under callbackBinder) and prints what the binder receives.
 *
 * Steps, separated by ';': type:ID=TEXT, click:ID, button:TEXT (a visible text, e.g. a dialog's
 * button), gesture:0,1,2,5 (dots row by row from 0), finger (a touch the sensor accepts),
 * finger:fail, back, wait, link:URL.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    private var result: String? = null
    private lateinit var fingerprints: ShadowFingerprintManager

    @Test
    fun run() {
        val screen = System.getProperty("screen")
        TestSupport.signInServer()
        enrollFinger()
        if (screen != null) openScreen(screen, System.getProperty("bundle", ""))
        else open(System.getProperty("link") ?: error("give the sign-in link as -Dlink=... or an older screen as -Dscreen=..."))
        settle()
        printScreen()
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val nextLink = step.startsWith("link:")
            if (result != null && !nextLink) break
            if (nextLink) printResult()
            println("\n>> $step")
            if (nextLink) open(step.substringAfter(':')) else take(step)
            settle()
            printScreen()
        }
        printResult()
    }

    /** Opens a sign-in link, the app's data kept from an earlier one, with its calling app installed. */
    private fun open(link: String) {
        result = null
        TestSupport.installCallingApp(Uri.parse(link).getQueryParameter("client_id"))
        start(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, UacInitActivity::class.java), -1)
    }

    /**
     * Plays a calling app that opens an older screen ([name], in presenter) with the bundle [pairs]
     * (k=v,...: app_id, random, pkgName) and its binder under callbackBinder, having the app's auth
     * mode fetched first, as the binder API's caller does.
     */
    private fun openScreen(name: String, pairs: String) {
        val bundle = Bundle()
        pairs.split(',').filter { it.contains('=') }.forEach { bundle.putString(it.substringBefore('='), it.substringAfter('=')) }
        TestSupport.installCallingApp(bundle.getString("app_id"))
        println("== auth mode of ${bundle.getString("app_id")}: ${AuthModeManager.getInstance().getAuthMode(bundle.getString("app_id"))}")
        bundle.putBinder("callbackBinder", object : IRealCallback.Stub() {
            override fun callback(state: String?, errorCode: Int, code: String?, extra: String?) {
                result = "binder callback: state $state, error code $errorCode, code $code, extra $extra"
            }
        })
        start(Intent().setClassName(app, "com.ralvalor.uniteauth.presenter.$name").putExtra("bundle", bundle), -1)
    }

    private fun printResult() = println("\n== the calling app receives: ${result ?: "nothing yet (the flow has not ended)"}")

    /** The phone has a finger sensor with one finger enrolled. */
    private fun enrollFinger() {
        fingerprints = TestSupport.fingerprints()
        ApplicationContext.initAppJob.let { while (!it.isCompleted) Thread.sleep(5) }
        ApplicationContext.initSoter()
    }

    private fun start(intent: Intent, requestCode: Int) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup() to requestCode)
    }

    /** Runs the app until nothing changes: the looper, the app's threads, started and finished screens. */
    private fun settle() {
        var quiet = 0
        val end = System.currentTimeMillis() + 20000
        while (quiet < 50 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            var changed = false
            while (true) {
                val started = shadowOf(app).nextStartedActivityForResult ?: break
                changed = true
                val intent = started.intent
                if (intent.component?.packageName == app.packageName) {
                    start(intent, started.requestCode)
                } else {
                    result = intent.data?.toString() ?: intent.toString()
                }
            }
            for (i in stack.indices.reversed()) {
                val (controller, requestCode) = stack[i]
                val activity = controller.get()
                if (!activity.isFinishing) continue
                changed = true
                stack.removeAt(i)
                if (requestCode >= 0 && i > 0) {
                    shadowOf(stack[i - 1].first.get()).receiveResult(activity.intent,
                        shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                }
                controller.pause().stop().destroy()
            }
            // a loading dialog shows while the app waits for the server
            if (changed || dialogs().any { it is android.app.ProgressDialog }) quiet = 0 else quiet++
            Thread.sleep(20)
        }
    }

    private fun top(): Activity? = stack.lastOrNull()?.first?.get()

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Roots to search, the front one first: the open dialogs, newest first, then the screen. */
    private fun roots(): List<View> = dialogs().reversed().mapNotNull { it.window?.decorView } +
            listOfNotNull(top()?.window?.decorView)

    private fun find(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        return roots().firstNotNullOfOrNull { it.findViewById<View>(id)?.takeIf { v -> v.isShown } }
            ?: error("no visible view with id $idName")
    }

    private fun take(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "click" -> find(arg).performClick()
            "button" -> roots().firstNotNullOfOrNull { findText(it, arg) }?.performClick()
                ?: error("no visible text $arg")
            "gesture" -> TestSupport.draw(roots().firstNotNullOfOrNull { findPad(it) } ?: error("no gesture pad"),
                *arg.split(',').map { it.trim().toInt() }.toIntArray())
            "finger" -> fingerprints.let { if (arg == "fail") it.authenticationFails() else it.authenticationSucceeds() }
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: top()?.onBackPressed()
            "wait" -> Thread.sleep(500)
            else -> error("unknown step $step")
        }
    }

    private fun findText(view: View, text: String): View? {
        if (view.isShown && view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun findPad(view: View): PatternLockView? {
        if (view is PatternLockView && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findPad(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun printScreen() {
        val activity = top()
        println("== screen: ${activity?.javaClass?.simpleName ?: "(none)"}")
        activity?.window?.decorView?.let { printViews(it, "  ") }
        for (dialog in dialogs()) {
            println("  == dialog: ${dialog.javaClass.simpleName}")
            dialog.window?.decorView?.let { printViews(it, "    ") }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        ShadowToast.reset()
    }

    private fun printViews(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id > 0 && view.id ushr 24 == 0x7f) app.resources.getResourceEntryName(view.id) else ""
        if (view is TextView && (view.text.isNotEmpty() || view is EditText || id.isNotEmpty())) {
            val kind = view.javaClass.simpleName
            val state = buildString {
                if (view is CompoundButton) append(if (view.isChecked) " checked" else " unchecked")
                if (!view.isEnabled) append(" disabled")
                if (view is EditText && view.text.isEmpty() && view.hint != null) append(" hint \"${view.hint}\"")
            }
            println("$indent[$kind${if (id.isNotEmpty()) " $id" else ""}$state] ${view.text}")
        } else if (view is PatternLockView) {
            println("$indent[PatternLockView $id${if (!view.isEnabled) " disabled" else ""}] gesture pad, dots 0-8 row by row")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), indent)
    }
}
