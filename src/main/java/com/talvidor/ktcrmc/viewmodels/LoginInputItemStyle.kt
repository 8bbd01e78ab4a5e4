/*
 * Lists the four input styles that a login-page row can take.
 */
package com.talvidor.ktcrmc.viewmodels

/**
 *  登录页输入框样式
 */
enum class LoginInputItemStyle {

    NORMAL,
    PASSWORD,
    PHONE_VALIDATE,
    QUERY_RECORD,

}
