/*
 * Wraps one company record as JSON and reads its customerName field once, at construction.
 */
package com.talvidor.ktcrmc.viewmodels

import com.talvidor.ktcrmc.helpers.parseString

import org.json.JSONObject

/**
 *  登录页查询公司列表项模型
 */
class LoginQueryCompanyItemModel(val data: JSONObject) {

    val customerName: String

    init {
        this.customerName = data.parseString("customerName")
    }

}
