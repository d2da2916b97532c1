package com.pelvaro.authmanagerlite.userinfo.contracts

/**
 * User Info Data model object
 * @property  isActiveStore - Flag to represent is it active store list or not
 * @property  isActiveUser - Flag to represent is it active user or not
 */
data class UserInfoDataParams(
    val userId: String,
    val storeUrl: String,
    val authDomain: String,
    val displayName: String? = null,
    val isActiveStore: Boolean = false,
    val isActiveUser: Boolean = false
)
