/*
 * Checks how stored user, settings and preference data come back after simulated restarts. renew
 * clears each singleton's private static instance field, so the next getInstance builds it again
 * from SharedPreferences. Writes through UacPreferencesUtil are not awaited by their callers, so
 * awaitWrites stores a marker and waits for it before any restart. The last test signs data with a
 * fresh SM2 key from Bouncy Castle and checks VerifyTokenUtil against it.
 */
package com.ralvalor.uniteauth.utils

import android.content.Context
import com.ralvalor.uniteauth.ApplicationContext
import com.ralvalor.uniteauth.TestSupport
import com.ralvalor.uniteauth.data.local.UacPreference
import com.ralvalor.uniteauth.data.net.model.LoginResponse
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.SM2Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The singletons made anew, as after an app restart. */
    private fun renew(vararg classes: Class<*>) = classes.forEach {
        // Each class must declare a static field named instance; a static field is set with a null
        // receiver.
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Writes run one at a time in call order: once a later marker is stored, all earlier ones are. */
    private fun awaitWrites() {
        val marker = app.getSharedPreferences("test_marker", Context.MODE_PRIVATE)
        // The marker goes into its own preferences file, apart from the stores under test.
        UacPreferencesUtil.setValue(marker, "done", true)
        TestSupport.idleUntil { marker.contains("done") }
    }

    /** After the app's start: its initSoter (an IO thread) sets the Soter flag too. */
    @Before
    fun fresh() {
        // Waits for the app's start job so its writes cannot land after the singletons are
        // renewed.
        runBlocking { ApplicationContext.initAppJob.join() }
        // KeyStoreUtil is renewed along with the stores, so each test reads through new instances.
        renew(KeyStoreUtil::class.java, UacPreference::class.java, UserInfoUtil::class.java, SettingInfoUtil::class.java)
    }

    @Test
    fun savedUserOutlivesRestartAndIsDroppedWhenChangedBehindTheStore() {
        UserInfoUtil.getInstance().saveUserInfo(LoginResponse().apply {
            userName = "zhang"; sub = "s1"; idpId = 3; authorizeId = "az1"; sessionId = "sess1"
        })
        awaitWrites()
        // After the simulated restart, the user, its authorizeId, IDP and session come back from
        // the store, and the session is not yet timed out.
        renew(KeyStoreUtil::class.java, UacPreference::class.java, UserInfoUtil::class.java)
        val user = UserInfoUtil.getInstance()
        assertEquals("zhang", user.userName)
        assertEquals("az1", user.authorizeId)
        assertEquals(3, user.idpId)
        assertEquals("sess1", UacPreference.getInstance().sessionId)
        assertFalse(user.isSessionIdTimeout)

        val prefs = app.getSharedPreferences("uac_user_info", Context.MODE_PRIVATE)
        // The value is encrypted with the app's key but written straight to the file, not through
        // UacPreferencesUtil, so the store's signature no longer matches.
        val forged = KeyStoreUtil.getInstance().encryptByPublicKey("""{"userName":"mallory","authorizeId":"az2"}""")
        prefs.edit().putString("user_info", forged).commit()
        assertFalse(UacPreferencesUtil.verifySign(prefs))
        // A new UserInfoUtil then rejects the store and gives empty name and authorizeId.
        renew(UserInfoUtil::class.java)
        assertEquals("", UserInfoUtil.getInstance().userName)
        assertEquals("", UserInfoUtil.getInstance().authorizeId)
    }

    @Test
    fun lockSoterFlagAndSessionAgeOutliveRestart() {
        val stamp = System.currentTimeMillis() - 31 * 60 * 1000L // a session older than 30 minutes
        UacPreference.getInstance().apply { setSessionId("sess2"); setSessionIdTimestamp(stamp); setSupportTencentSoter(true) }
        SettingInfoUtil.getInstance().setGestureLockedTimestamp(stamp)
        awaitWrites()
        // The Soter flag and the gesture lock time must come back; at 31 minutes the session is
        // past the 30 the timeout allows.
        renew(KeyStoreUtil::class.java, UacPreference::class.java, SettingInfoUtil::class.java)
        assertTrue(UacPreference.getInstance().isSupportTencentSoter)
        assertEquals(stamp, SettingInfoUtil.getInstance().gestureLockedTimestamp)
        assertTrue(UserInfoUtil.getInstance().isSessionIdTimeout)
    }

    @Test
    fun aRemovedValueLeavesTheRestSigned() {
        val prefs = app.getSharedPreferences("test_remove", Context.MODE_PRIVATE)
        UacPreferencesUtil.setValue(prefs, "a", "x")
        UacPreferencesUtil.setValue(prefs, "b", 1)
        awaitWrites()
        // Removing one key must leave the rest correctly signed; the check is polled because the
        // write is not awaited.
        UacPreferencesUtil.removeValue(prefs, "a")
        TestSupport.idleUntil { UacPreferencesUtil.verifySign(prefs) }
    }

    @Test
    fun privacyProtectionAsksOnlyAfterTheInterval() {
        val setting = SettingInfoUtil.getInstance()
        // With 5 minutes set and the timestamp just updated, no prompt is due; an interval of 0
        // makes it due at once.
        setting.setPrivacyProtectInterval(5)
        setting.updatePrivacyProtectTimestamp()
        assertFalse(setting.isPrivacyProtectTimeout)
        assertEquals("5分钟", setting.privacyProtectIntervalString)
        setting.setPrivacyProtectInterval(0)
        assertTrue(setting.isPrivacyProtectTimeout)
    }

    @Test
    fun gestureChecksAgainstTheOneSet() {
        val setting = SettingInfoUtil.getInstance()
        // With no gesture set, even an empty input fails.
        assertFalse(setting.checkGesturePwd(""))
        // The stored value must match exactly: changing the last character fails.
        setting.enableGestureLogin("a94a8fe5")
        assertTrue(setting.checkGesturePwd("a94a8fe5"))
        assertFalse(setting.checkGesturePwd("a94a8fe6"))
    }

    @Test
    fun sm2TokenSignatureIsCheckedByteForByte() {
        // Domain parameters of the sm2p256v1 curve, used for a fresh key pair.
        val curve = GMNamedCurves.getByName("sm2p256v1")
        val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
        val keyPair = ECKeyPairGenerator().apply { init(ECKeyGenerationParameters(domain, SecureRandom())) }
            .generateKeyPair()
        val src = "app1||com.example.caller||1".toByteArray()
        val sign = SM2Signer().apply {
            init(true, keyPair.private as ECPrivateKeyParameters)
            update(src, 0, src.size)
        }.generateSignature()
        // The uncompressed point is 65 bytes, a 0x04 prefix then X and Y; dropping the prefix
        // gives the 64-byte X and Y passed to signVerify.
        val pubKey = (keyPair.public as ECPublicKeyParameters).q.getEncoded(false).copyOfRange(1, 65)

        // 0 means the signature checks; changing one byte of the data must give any other result.
        assertEquals(0, VerifyTokenUtil.signVerify(src, sign, pubKey))
        src[0] = (src[0] + 1).toByte()
        assertNotEquals(0, VerifyTokenUtil.signVerify(src, sign, pubKey))
    }
}
