/*
 * Describes one login-page input row and its mutable value; a null placeholder defaults to a
 * "please enter" prompt followed by the title.
 */
package com.talvidor.ktcrmc.viewmodels

import org.json.JSONObject

/**
 *  登录页输入框列表配置模型
 */
class LoginInputItemModel(
    val title: String,
    val name: String,
    placeholder: String? = null,
    val style: LoginInputItemStyle = LoginInputItemStyle.NORMAL
) {

    var value: String = ""

    var recordValue: JSONObject? = null

    val placeholder: String

    init {
        this.placeholder = placeholder ?: "请输入${title}"
    }

}
