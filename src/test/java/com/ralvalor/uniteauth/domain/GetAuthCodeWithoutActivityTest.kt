/*
 * Tests getting an auth code through a binder callback instead of a screen, against the sign-in
 * server from TestSupport with freshly reset virtual cards. Most cases install the calling app
 * demo-card with a token.pro inside a temporary APK, SM2-signed by a chosen key. They then call
 * getAuthCode with a bundle holding the callback binder, a random, a uid, a pid and a package.
 * call expects an immediate 0 and waits on the main looper for the callback's state, error code,
 * code and extra. The last two tests run GetAuthCodeWithoutActivityThread directly, in card mode
 * and in user mode.
 */
package com.ralvalor.uniteauth.domain

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ralvalor.multichip.jniapi.VirtualCards
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.data.local.UacPreference
import com.ralvalor.uniteauth.jar.IRealCallback
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.SM2Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.math.BigInteger
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GetAuthCodeWithoutActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the binder callback and cleared by the tests; the add and the clear both hold the
     * list's own lock.
     */
    private val results = mutableListOf<List<Any?>>()
    private val callback = object : IRealCallback.Stub() {
        override fun callback(state: String?, errorCode: Int, code: String?, extra: String?) {
            synchronized(results) { results.add(listOf(state, errorCode, code, extra)) }
        }
    }

    @Before
    fun setUp() {
        TestSupport.signInServer()
        VirtualCards.reset()
    }

    /** The key of auth.cer, kept only here. */
    private val authKey = BigInteger(javaClass.getResource("/domain/auth-key.hex")!!.readText().trim(), 16)

    /**
     * The package that token signs and that the bundle names. The safety box test replaces it with
     * com.example.box.
     */
    private val pkg = "com.example.cardapp"

    /** demo-card's token.pro, signed by [key]. */
    private fun token(key: BigInteger): ByteArray {
        // SM2 over sm2p256v1 signs "demo-card||package". The Base64 signature sits beside
        // token_data in the JSON, so a key other than authKey gives a token whose signature does
        // not match auth.cer.
        val signer = SM2Signer()
        signer.init(true, ECPrivateKeyParameters(key, ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))))
        val data = "demo-card||$pkg".toByteArray()
        signer.update(data, 0, data.size)
        val sign = Base64.getEncoder().encodeToString(signer.generateSignature())
        return """{"token_data":{"appID":"demo-card","packageName":"$pkg","suit":0},"signature":"$sign"}""".toByteArray()
    }

    /** Installs the calling app demo-card with a token.pro signed by [key]; the binder call's bundle. */
    private fun callingApp(key: BigInteger, uid: Int, pid: Int): Bundle {
        // A zip whose only entry is assets/token.pro serves as the APK. installCallingApp records
        // it as the package's source dir. Each call reinstalls demo-card with a new file.
        val apk = File.createTempFile("cardapp", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/token.pro"))
            it.write(token(key))
        }
        TestSupport.installCallingApp("demo-card", apk)
        return Bundle().apply {
            putBinder("callbackBinder", callback)
            // The random follows the pid, so pid 1 gives "r1" and the callback's state shows which
            // call answered.
            putString("random", "r$pid")
            putInt("uid", uid)
            putInt("pid", pid)
            putString("pkgName", pkg)
        }
    }

    private fun call(bundle: Bundle): List<Any?> {
        synchronized(results) { results.clear() }
        // 0 only means the request was accepted; the real result arrives later through the binder.
        assertEquals(0, GetAuthCodeWithoutActivity().getAuthCode(app, bundle))
        TestSupport.idleUntil { synchronized(results) { results.isNotEmpty() } }
        return results[0]
    }

    @Test
    fun signedCallingAppGetsCode() {
        // Expect state r1, error 0, a non-empty code and a 300 second lifetime in extra.
        val (state, ret, code, extra) = call(callingApp(authKey, 10001, 1))
        assertEquals(listOf("r1", 0), listOf(state, ret))
        assertTrue((code as String).isNotEmpty())
        assertEquals("""{"expires_in":"300"}""", extra)
    }

    @Test
    fun tokenOfAnotherKeyFailsAndIsRemembered() {
        // A token signed with the key 12345 fails with -6. The second call differs only in its
        // token.
        assertEquals(-6, call(callingApp(BigInteger.valueOf(12345), 10002, 2))[1])
        // The token is mended, but uid 10002 and pid 2 keep their failure.
        assertEquals(-6, call(callingApp(authKey, 10002, 2))[1])
    }

    /** A safety box's TokenProvider: its answer to getToken. */
    class TokenProvider : ContentProvider() {
        /**
         * Kept in the companion so tests can change the answer between calls without a handle on
         * the provider instance.
         */
        companion object { var answer: Bundle? = null }
        override fun call(method: String, arg: String?, extras: Bundle?) = answer
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun safetyBoxTokenThatDoesNotParseFailsAndTheFingerprintIsTheSystems() {
        // Registers the provider under the authority com.example.box.TokenProvider. The two calls
        // below then give com.example.box as pkgName.
        Robolectric.buildContentProvider(TokenProvider::class.java).create("com.example.box.TokenProvider")
        // ret 0 with bytes that are not JSON ends in -6.
        TokenProvider.answer = Bundle().apply { putInt("ret", 0); putByteArray("tokenBytes", "not json".toByteArray()) }
        assertEquals(-6, call(callingApp(authKey, 10009, 9).apply { putString("pkgName", "com.example.box") })[1])
        // demo-card's token, and the fingerprint the server records for it: the box's own certificate is checked
        TokenProvider.answer = Bundle().apply { putInt("ret", 0); putByteArray("tokenBytes", token(authKey))
            putString("signature", "65D13F46FEE47486C289DFA5CCF8666AF67E304C") }
        // uid 10010 and pid 10 are new, so this call does not inherit the failure kept for 10009
        // and 9 at 608, and its -9 comes from the certificate check.
        assertEquals(-9, call(callingApp(authKey, 10010, 10).apply { putString("pkgName", "com.example.box") })[1])
    }

    @Test
    fun missingRandomAtOnce() {
        // A missing random is caught before any thread starts: -103 comes back directly and the
        // callback is never awaited.
        val bundle = callingApp(authKey, 10003, 3).apply { remove("random") }
        assertEquals(-103, GetAuthCodeWithoutActivity().getAuthCode(app, bundle))
    }

    /** GetAuthCodeWithoutActivityThread's answer for [appId], in the auth mode the server gives it. */
    private fun thread(appId: String, random: String): List<Any?> {
        // The auth mode is fetched first because the thread acts on the mode saved here. The
        // assert fails if the server does not know appId.
        assertEquals(0, AuthModeManager.getInstance().getAuthMode(appId))
        synchronized(results) { results.clear() }
        // start then join finishes the thread before results is read, so exactly one callback is
        // expected and no looper is run.
        GetAuthCodeWithoutActivityThread(app, callback, appId, random).apply { start(); join() }
        return results.single()
    }

    /** The server's code (32 hex digits) for [random], with ExtraBean's JSON. */
    private fun assertCode(random: String, got: List<Any?>) = assertEquals(listOf(random, 0, 32, """{"expires_in":"300"}"""),
        listOf(got[0], got[1], (got[2] as String).length, got[3]))

    @Test
    fun threadInCertModeVerifiesTheKeptPin() {
        assertCode("r4", thread("demo-card", "r4"))
        // With the kept PIN set to 000000, the thread fails with -109 and sends empty strings for
        // code and extra.
        VirtualCards.setKeptPin("C3A1000000000001", "000000")
        assertEquals(listOf("r5", -109, "", ""), thread("demo-card", "r5"))
    }

    @Test
    fun threadInUserModeUsesTheSavedSession() {
        // run() logs zhangsan in on the test thread and saves the session the thread then uses.
        // Its message to the main handler is never processed here.
        UserLoginThread(Handler(Looper.getMainLooper()), "zhangsan", "secret", "demo-pwd", "r0").run()
        assertCode("r6", thread("demo-pwd", "r6"))
        // Replaced with a session the server does not know, which turns into -107 in the callback.
        UacPreference.getInstance().setSessionId("no-such-session")
        assertEquals(listOf("r7", -107, "", ""), thread("demo-pwd", "r7"))
        assertEquals("", UacPreference.getInstance().sessionId) // the server's 16919 drops it
    }
}
