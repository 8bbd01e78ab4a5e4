/*
 * Receives JPush callbacks, and every override except the notification-opened one only delegates
 * to the base receiver. When a notification is opened, its extras are turned into JSON. For type
 * "1", the logged-in account's token is appended to the extras' url, and the result is opened in
 * WebViewActivity through a PendingIntent.
 */
package com.talvidor.ktcrmc.receivers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.talvidor.ktcrmc.activities.WebViewActivity
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.parseString
import com.talvidor.ktcrmc.helpers.toJSONObject

import org.json.JSONObject

/**
 *  极光推送接收器
 */
class JPUSHReceiver : JPushMessageReceiver() {

    override fun onMessage(context: Context?, message: CustomMessage?) {
        super.onMessage(context, message)
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageArrived(context, message)
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        context?.let {
            // A null message or extras falls back to an empty JSONObject, so openNotification
            // always receives a non-null object.
            val extras = message?.notificationExtras?.toJSONObject() ?: JSONObject()
            openNotification(it, extras)
        }
    }

    override fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageDismiss(context, message)
    }

    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
    }

    override fun onCommandResult(context: Context?, message: CmdMessage?) {
        super.onCommandResult(context, message)
    }

    override fun onConnected(context: Context?, connected: Boolean) {
        super.onConnected(context, connected)
    }

    /**
     * 打开通知
     */
    private fun openNotification(context: Context, extras: JSONObject) {
        // Only type "1" is handled; any other type value opens nothing.
        when (extras.parseString("type")) {
            "1" -> {
                var urlString: String = extras.parseString("url")
                urlString += if (urlString.contains("?")) {
                    "&token=${LoginHelper.accountModel.ctoken}"
                } else {
                    "?token=${LoginHelper.accountModel.ctoken}"
                }
                openWebView(context, urlString)
            }
        }
    }

    /**
     * 打开WebView
     */
    private fun openWebView(context: Context, urlString: String) {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.INTENT_EXTRA_ENTER_URL, urlString)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
        // extras with this URL each time.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // send() starts the activity right away instead of attaching the intent to a notification.
        pendingIntent.send()
    }
}
