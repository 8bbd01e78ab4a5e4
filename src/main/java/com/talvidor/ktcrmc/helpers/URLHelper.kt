/*
 * Holds the server base addresses as mutable properties and builds endpoint URLs from them. The
 * endpoint properties have custom getters, so each read joins the base address current at that
 * moment. Changing serverAddress at runtime therefore redirects login, register and the other
 * "pub/" calls without further steps.
 */
package com.talvidor.ktcrmc.helpers

object URLHelper {

    /**
     * Base addresses must end in "/" because endpoints append their path directly, for example
     * serverAddress + "pub/login".
     */
    var serverAddress: String = "http://203.0.113.10:4000/"

    var fileAddress: String = "http://203.0.113.10:8088/upload/"

    var fileUploadAddress: String = "http://203.0.113.10:8088/base/uploadFile"

    var ktServerAddress: String = "http://203.0.113.10:9095/"

    var crmServerAddress: String = "http://203.0.113.10:8088/"

    val register: String get() = "${serverAddress}pub/register"

    val login: String get() = "${serverAddress}pub/login"

    val check: String get() = "${serverAddress}pub/check"

    val companyQuery: String get() = "${serverAddress}pub/queryCustomerName"

    val getVerificationCode: String get() = "${serverAddress}pub/regCode"

    val resetPassword: String get() = "${serverAddress}pub/cz"

    val unreadNoticeNum: String get() = "${serverAddress}pub/msgnum"

    val getOrderInfo: String get() = "${crmServerAddress}contractOrder/list"

    /**
     * The token is read from LoginHelper.accountModel at call time, so this must be called after
     * an account model exists.
     */
    fun getMenuRouter(router: String): String =
            "${ktServerAddress}sdkt1/?router=$router&token=${LoginHelper.accountModel.ctoken}&fromAPP=true"

    /**
     * For example, getRecord("x") gives crmServerAddress + "x/list"; updateRecord works the same
     * way with "/update".
     */
    fun getRecord(moduleId: String): String = "$crmServerAddress$moduleId/list"

    fun updateRecord(moduleId: String): String = "$crmServerAddress$moduleId/update"

    /**
     * Names that are already absolute http or https URLs are returned unchanged; others are joined
     * to fileAddress, so "a.png" becomes fileAddress + "a.png".
     */
    fun getFileAddress(name: String): String = if (name.startsWith("http://") || name.startsWith("https://")) name else "$fileAddress$name"

    var newVersion = "http://cloud.vendor.example/appVersion/newApp?edition=107&&platform=Android" //版本检测
    const val appDownloadAddress = "https://store.vendor.example/store/Android/107/new/upcrm.apk" //下载地址

    /**
     * These addresses are compile-time constants, unlike the vars above, and cannot be changed at
     * runtime.
     */
    const val main = "http://203.0.113.10:9099/sdkt1/";
    const val lot = "http://lot.example/";

    const val ktHome = "http://home.example/";
    const val ktCustomerService = "http://mad.miduoke.net/Web/im.aspx?_=t&accountid=YOUR_ACCOUNT_ID";      //在线客服





}
