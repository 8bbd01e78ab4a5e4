// Stand-in for the JPush SDK's JPushMessageReceiver: turns a "notification opened" broadcast
// into onNotifyMessageOpened; the other callbacks are no-ops.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    /**
     * This stub passes on only notification-opened broadcasts; the JPush SDK's receiver also
     * delivers messages, registrations and connection changes.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == JPushInterface.ACTION_NOTIFICATION_OPENED) {
            onNotifyMessageOpened(context, NotificationMessage(intent.getStringExtra(JPushInterface.EXTRA_EXTRA)))
        }
    }

    open fun onMessage(context: Context?, message: CustomMessage?) {}

    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {}

    open fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {}

    open fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {}

    open fun onRegister(context: Context?, registrationId: String?) {}

    open fun onCommandResult(context: Context?, message: CmdMessage?) {}

    open fun onConnected(context: Context?, connected: Boolean) {}
}
