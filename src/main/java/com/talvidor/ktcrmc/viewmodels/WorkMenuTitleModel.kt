/*
 * Holds a menu title, icon and message flags, plus a mutable unreadNum that starts at 0.
 */
package com.talvidor.ktcrmc.viewmodels

class WorkMenuTitleModel(val title: String,val icon:Int,val isHaveMsg:Boolean = false,val msgType:Int = 0) {
    var unreadNum = 0
}
