/*
 * Groups domain, store URL, scope and client ID; userInfo defaults to null.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCRequestParamInternal(
    val userInfo:String?=null,
    val authDomain:String,
    val storeUrl:String,
    val scope: String,
    val clientId:String,
)
