/*
 * Wraps a login response JSONObject and reads ctoken, mobile, customerId and contactId once, at
 * construction, through JSONHelper. Contact details arrive later through setContact, which stores
 * the contact object and derives contactExtend18 and contactName from it. Their setters are
 * private, so setContact is the only writer.
 */
package com.talvidor.ktcrmc.datamodels

import com.talvidor.ktcrmc.helpers.JSONHelper.parseInt
import com.talvidor.ktcrmc.helpers.JSONHelper.parseString

import org.json.JSONObject

class LoginAccountModel(
    val data: JSONObject
) {

    val ctoken: String = parseString(data, "ctoken")
    val mobile: String = parseString(data, "data.mobile")
    val customerId: Int = parseInt(data, "data.customerId")
    val contactId: Int = parseInt(data, "data.contactId")

    var authToken: String = ""

    // 客户名称
    var customerName: String = ""
    // 联系人姓名
    var contactName: String = ""
        private set

    var contactData: JSONObject? = null
        private set

    /**
     * Stays 0 until setContact runs.
     */
    var contactExtend18: Int = 0
        private set

    fun setContact(data: JSONObject) {
        this.contactData = data
        this.contactExtend18 = parseInt(data, "extend18")
        this.contactName = parseString(data, "name")
    }

}
