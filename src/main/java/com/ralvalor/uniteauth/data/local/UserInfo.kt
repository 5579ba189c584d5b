/*
 * Holds a user's name, nickname, password and identifiers as one mutable record.
 */
package com.ralvalor.uniteauth.data.local

/**
 * idpId defaults to -1; every other property defaults to an empty string.
 */
data class UserInfo (
    var userName: String? = "",
    var nickname: String? = "",
    var password: String? = "",
    var sub: String? = "",
    var idpId: Int? = -1,
    var sn: String? = "",
    var authorizeId: String? = ""
)
