// Stand-in for the JPush SDK's CmdMessage: the app reads none of its fields.
package cn.jpush.android.api

class CmdMessage
