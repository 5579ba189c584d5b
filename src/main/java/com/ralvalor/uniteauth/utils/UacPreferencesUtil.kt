/*
 * Stores values in SharedPreferences as strings encrypted through KeyStoreUtil, and keeps a
 * signature over all other entries under KEY_SIGN that verifySign checks. A write enters through
 * setValue, which launches on the main scope and then switches to a single-threaded IO dispatcher.
 * There it encrypts the value's text, stores it and re-signs the whole data string. Getters
 * decrypt on the calling thread and parse back to the requested type, returning a default on null
 * preferences, empty data or a parse failure. updateSign and verifySign both build their input
 * with getAllData, so the two must keep producing the same string.
 */
package com.ralvalor.uniteauth.utils

import android.content.SharedPreferences
import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Comparator
import java.util.TreeSet
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope so launch can be called directly, and every launch runs in mainScope's
 * context.
 */
object UacPreferencesUtil : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    private val mainScope = MainScope()
    // 写入逐个按顺序执行，签名总是覆盖最后写入的数据
    private val ioWriter = Dispatchers.IO.limitedParallelism(1)
    /**
     * getAllData drops this key, so the signature never covers its own value.
     */
    private const val KEY_SIGN = "key_sign"

    /**
     * The lock covers only launching the coroutine. The encrypted write and the signature update
     * happen later on an IO thread, one write at a time in call order, so this call returns before
     * the value is stored.
     */
    @Synchronized
    @JvmStatic
    fun setValue(sharedPreferences: SharedPreferences?, key: String, value: Any?) {
        // A null SharedPreferences launches nothing, so no signature update is queued either.
        if (sharedPreferences == null) {
            return
        }
        launch {
            withContext(ioWriter) {
                when (value) {
                    is String -> {
                        setStringValue(sharedPreferences, key, value)
                    }
                    is Int -> {
                        setIntValue(sharedPreferences, key, value)
                    }
                    is Long -> {
                        setLongValue(sharedPreferences, key, value)
                    }
                    is Float -> {
                        setFloatValue(sharedPreferences, key, value)
                    }
                    is Boolean -> {
                        setBooleanValue(sharedPreferences, key, value)
                    }
                    else -> {
                        // Types not listed here, such as Double or a null value, store nothing and
                        // skip the re-sign.
                        return@withContext
                    }
                }
                // 每次数据修改，更新数字签名
                updateSign(sharedPreferences)
            }
        }
    }

    /**
     * Every setter stores the encrypted toString() with putString, so each key holds a String
     * whatever its type. For example, Int 42 is stored as the encryption of "42", and getIntValue
     * parses "42" back; reading it with getBooleanValue would give false.
     */
    private fun setStringValue(sharedPreferences: SharedPreferences, key: String, value: String) {
        val encryptData = KeyStoreUtil.getInstance().encryptByPublicKey(value)
        // apply updates the in-memory map at once, so the updateSign that follows sees this value
        // in `all`.
        sharedPreferences.edit().putString(key, encryptData).apply()
    }

    private fun setBooleanValue(sharedPreferences: SharedPreferences, key: String, value: Boolean) {
        val encryptData = KeyStoreUtil.getInstance().encryptByPublicKey(value.toString())
        sharedPreferences.edit().putString(key, encryptData).apply()
    }

    private fun setFloatValue(sharedPreferences: SharedPreferences, key: String, value: Float) {
        val encryptData = KeyStoreUtil.getInstance().encryptByPublicKey(value.toString())
        sharedPreferences.edit().putString(key, encryptData).apply()
    }

    private fun setIntValue(sharedPreferences: SharedPreferences, key: String, value: Int) {
        val encryptData = KeyStoreUtil.getInstance().encryptByPublicKey(value.toString())
        sharedPreferences.edit().putString(key, encryptData).apply()
    }

    private fun setLongValue(sharedPreferences: SharedPreferences, key: String, value: Long) {
        val encryptData = KeyStoreUtil.getInstance().encryptByPublicKey(value.toString())
        sharedPreferences.edit().putString(key, encryptData).apply()
    }

    @JvmStatic
    fun getStringValue(sharedPreferences: SharedPreferences?, key: String?): String {
        return if (sharedPreferences == null) {
            ""
        } else {
            // For a missing key, "" is passed to decryptByPrivateKey and its result is returned
            // unchanged.
            KeyStoreUtil.getInstance().decryptByPrivateKey(sharedPreferences.getString(key, ""))
        }
    }

    @JvmStatic
    fun getBooleanValue(sharedPreferences: SharedPreferences?, key: String?, defaultValue: Boolean): Boolean {
        if (sharedPreferences == null) {
            return defaultValue
        }
        val encryptData = sharedPreferences.getString(key, "")
        val data = KeyStoreUtil.getInstance().decryptByPrivateKey(encryptData)
        // Empty decrypted text, which covers a missing key, returns defaultValue.
        return if (TextUtils.isEmpty(data)) {
            defaultValue
        } else {
            try {
                // Kotlin's toBoolean gives true only for "true" in any letter case, so "yes"
                // yields false rather than the default.
                data.toBoolean()
            } catch (e: Exception) {
                defaultValue
            }
        }
    }

    /**
     * This overload falls back to 0 on null preferences, empty text or a parse failure, while the
     * overload below takes the fallback as a parameter.
     */
    @JvmStatic
    fun getIntValue(sharedPreferences: SharedPreferences?, key: String?): Int {
        if (sharedPreferences == null) {
            return 0
        }
        val encryptData = sharedPreferences.getString(key, "")
        val data = KeyStoreUtil.getInstance().decryptByPrivateKey(encryptData)
        return if (TextUtils.isEmpty(data)) {
            0
        } else {
            try {
                // Non-numeric text such as "abc", or an out-of-range value such as "2147483648",
                // throws and falls back to 0.
                data.toInt()
            } catch (e: Exception) {
                0
            }
        }
    }

    fun getIntValue(sharedPreferences: SharedPreferences?, key: String?, defaultValue: Int): Int {
        if (sharedPreferences == null) {
            return defaultValue
        }
        val encryptData = sharedPreferences.getString(key, "")
        val data = KeyStoreUtil.getInstance().decryptByPrivateKey(encryptData)
        return if (TextUtils.isEmpty(data)) {
            defaultValue
        } else {
            try {
                data.toInt()
            } catch (e: Exception) {
                defaultValue
            }
        }
    }

    @JvmStatic
    fun getLongValue(sharedPreferences: SharedPreferences?, key: String?): Long {
        if (sharedPreferences == null) {
            return 0L
        }
        val encryptData = sharedPreferences.getString(key, "")
        val data = KeyStoreUtil.getInstance().decryptByPrivateKey(encryptData)
        return if (TextUtils.isEmpty(data)) {
            0L
        } else {
            try {
                // Text that Long cannot parse, such as "1.5", throws and returns 0L.
                data.toLong()
            } catch (e: Exception) {
                0L
            }
        }
    }

    fun getFloatValue(sharedPreferences: SharedPreferences?, key: String?): Float {
        if (sharedPreferences == null) {
            return 0f
        }
        val encryptData = sharedPreferences.getString(key, "")
        val data = KeyStoreUtil.getInstance().decryptByPrivateKey(encryptData)
        return if (TextUtils.isEmpty(data)) {
            0f
        } else {
            try {
                data.toFloat()
            } catch (e: Exception) {
                0f
            }
        }
    }

    @JvmStatic
    fun removeValue(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null) {
            return
        }
        // The removal does not go through ioWriter, so it takes effect before any setValue writes
        // still waiting there.
        sharedPreferences.edit().remove(key).apply()
        // 签名在排队的写入之后更新，覆盖删除后的数据
        launch { withContext(ioWriter) { updateSign(sharedPreferences) } }
    }

    @JvmStatic
    fun clear(sharedPreferences: SharedPreferences?) {
        if (sharedPreferences == null) {
            return
        }
        // This also removes KEY_SIGN, and no re-sign is queued afterwards.
        sharedPreferences.edit().clear().apply()
    }

    @JvmStatic
    fun verifySign(sharedPreferences: SharedPreferences?): Boolean {
        if (sharedPreferences == null) {
            // Null preferences count as a passing verification.
            return true
        }
        // A missing signature passes "" to verifyByPublicKey.
        val sign = sharedPreferences.getString(KEY_SIGN, "")
        return KeyStoreUtil.getInstance().verifyByPublicKey(
            getAllData(sharedPreferences),
            sign
        )
    }

    private fun updateSign(sharedPreferences: SharedPreferences?) {
        if (sharedPreferences == null) {
            return
        }
        // Runs on ioWriter when called from setValue or removeValue, so each signature covers the
        // data as it stands after that write.
        val sign = KeyStoreUtil.getInstance().signByPrivateKey(
            getAllData(sharedPreferences)
        )
        sharedPreferences.edit().putString(KEY_SIGN, sign).apply()
    }

    private fun getAllData(sharedPreferences: SharedPreferences?): String {
        if (sharedPreferences == null) {
            return ""
        }
        val allEntries = sharedPreferences.all
        // 倒序排列key
        val sortKeySet = TreeSet<String>(Comparator<String> { o1, o2 ->
            o2.compareTo(o1)
        })
        sortKeySet.addAll(allEntries.keys)
        sortKeySet.remove(KEY_SIGN)
        return StringBuilder().let { builder ->
            sortKeySet.forEach { key ->
                builder.append(allEntries.get(key)).append(",")
            }
            builder.toString()
        }
    }
}
