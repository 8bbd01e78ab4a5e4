// Stand-in for the JPush SDK's NotificationMessage: carries the notification's extras JSON string.
package cn.jpush.android.api

class NotificationMessage(val notificationExtras: String?)
