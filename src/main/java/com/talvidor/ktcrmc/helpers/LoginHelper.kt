/*
 * Keeps one shared login state and account model for the whole process, filled in by login and
 * extended by check and loadContact. login posts the given parameters; on success it replaces
 * accountModel, saves the parameters, sets the push alias and tags, reports success, and then
 * starts a background thread. That thread runs check, which needs the ctoken from the new model
 * and adds authToken and customerName. Only if check succeeds does it run loadContact, which needs
 * that authToken. logout clears only the flag and the push alias and tags.
 */
package com.talvidor.ktcrmc.helpers

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.talvidor.ktcrmc.datamodels.LoginAccountModel
import com.talvidor.ktcrmc.helpers.JSONHelper.parseBoolean
import com.talvidor.ktcrmc.helpers.JSONHelper.parseJSONArray
import com.talvidor.ktcrmc.helpers.JSONHelper.parseString
import org.json.JSONObject

/**
 *
 * 登录功能
 *
 */

object LoginHelper {

    // 是否登陆成功
    var isLoginSuccessfully = false

    // 登录账号数据模型
    var accountModel = LoginAccountModel(JSONObject())


    /**
     * 登录
     */
    fun login(context: Context, parameters: Map<String, Any>, response: (success: Boolean, msg: String) -> Unit) {

        // Login counts as successful only when the request itself succeeded and the response's
        // success field is true.
        HTTPRequestHelper.request(URLHelper.login, parameters) { isSuccess, data ->

            // 根据请求状态和 data.success 判断登录成功
            isLoginSuccessfully = isSuccess && JSONHelper.parseBoolean(data, "success")

            // 未登陆成功
            if (!isLoginSuccessfully) {

                // 输出错误提示
                val msg = JSONHelper.parseString(data, "msg").let {
                    // An empty server message falls back to the default failure text, so the
                    // caller always gets something to show.
                    when {
                        it.isEmpty() -> "登陆失败"
                        else -> it
                    }
                }
                response(false, msg)
                // Returning here skips caching, saving and push setup, so accountModel keeps
                // whatever it held before.
                return@request
            }

            // 解析并缓存登陆账号信息
            accountModel = LoginAccountModel(data)

            // 保存登录参数
            saveLoginParameters(context, parameters)

            // 设置JPush别名和标签
            setJPushAliasAndTags(context, data)

            // The caller hears of success before the background check has filled in authToken, so
            // code run from this callback cannot yet rely on authToken or the contact.
            response(true, "登录成功")

            // 异步请求
            Thread {

                // 检查并缓存登录信息
                check { isSuccess ->
                    if (isSuccess) {

                        // 加载并缓存当前用户的联系人记录
                        loadContact { }

                    }
                }
            }.start()
        }
    }


    /**
     * 注销
     */
    fun logout(context: Context) {
        // accountModel and the saved login parameters are left in place; only the flag and the
        // push registration are cleared.
        isLoginSuccessfully = false
        JPushInterface.deleteAlias(context, 101)
        JPushInterface.cleanTags(context, 201)
    }


    /**
     * 向服务器校验登录状态并获取授权码
     */
    fun check(response: (success: Boolean) -> Unit) {

        // The ctoken comes from the model that login just stored, so calling this before a
        // successful login sends the ctoken of an account model built from an empty JSONObject.
        HTTPRequestHelper.request(URLHelper.check, mapOf("ctoken" to accountModel.ctoken)) { isSuccess, data ->

            if (!isSuccess || !parseBoolean(data, "success")) {
                response(false)
                return@request
            }

            // Writes straight into the shared accountModel; loadContact reads this authToken next.
            accountModel.authToken = parseString(data, "data.authToken")
            accountModel.customerName = parseString(data, "data.customerName")

            // 请求成功
            response(true)
        }
    }


    /**
     * 获取联系人信息
     */
    fun loadContact(response: (contact: JSONObject) -> Unit) {

        // The success flag is ignored, so a failed request still updates the model.
        HTTPRequestHelper.request(URLHelper.getRecord("contact"), mapOf("id" to accountModel.contactId, "authToken" to accountModel.authToken)) { _, data ->

            val contact = parseJSONArray(data, "data").optJSONObject(0) ?: JSONObject()

            // The stored contact is replaced even when nothing was found, in which case an empty
            // JSONObject is stored.
            accountModel.setContact(contact)

            response(contact)
        }
    }


    /**
     * 保存登录信息
     */
    private fun saveLoginParameters(context: Context, parameters: Map<String, Any>) {
        // Stores the exact map that was posted, unchanged.
        SharedPreferencesHelper.putLoginParam(context, parameters)
    }


    /**
     * 设置JPush的别名和标签
     */
    private fun setJPushAliasAndTags(context: Context, data: JSONObject) {

        // 设置极光推送的别名
        parseString(data, "data.mobile").apply {
            // An empty mobile removes any earlier alias instead of keeping a stale one.
            if (this.isNotEmpty()) {
                JPushInterface.setAlias(context, 100, this)
            } else {
                JPushInterface.deleteAlias(context, 101)
            }
        }

        // 设置极光推送的标签
        parseString(data, "data.customerId").apply {
            if (this.isNotEmpty()) {
                // The customerId becomes the only tag, after JPush drops any invalid tags.
                val tagSet = JPushInterface.filterValidTags(setOf(this))
                JPushInterface.setTags(context, 200, tagSet)
            } else {
                JPushInterface.cleanTags(context, 201)
            }
        }
    }
}
