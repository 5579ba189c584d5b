/*
 * Holds fingerprint and gesture login settings, their lock timestamps and privacy-protection
 * timing as one mutable record.
 */
package com.ralvalor.uniteauth.data.local

/**
 * Every property is a nullable var with a default, so SettingInfo() builds an instance without
 * arguments.
 */
data class SettingInfo(
    var fingerprintId: String? = "",
    var fingerprintLoginEnabled: Boolean? = false,
    var gesturePwd: String? = "",
    var gestureLoginEnabled: Boolean? = false,
    var gestureLockedTimestamp: Long? = 0L,
    var fingerprintLockedTimestamp: Long? = 0L,
    var privacyProtectTimestamp: Long? = 0L,
    var privacyProtectInterval: Int? = 0,
    var recommendFingerprintAndGesture: Boolean? = true
)
