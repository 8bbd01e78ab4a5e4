/*
 * Header for the version screen: a vertical, centred stack with the application's icon above a
 * text line showing "v" plus the app version. It is padded only top and bottom.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.helper.DeviceHelper

/**
 * 版本信息头部：应用图标和版本号
 */
class VersionInfoHeaderView(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // One pixel value serves as both the top and the bottom padding; the horizontal padding is
        // 0.
        val padding = DeviceHelper.getPixel(context, 24f)
        setPadding(0, padding, 0, padding)
        // The header takes its own taps, so the list's item handler only sees the items below it.
        setOnClickListener {}

        val iconImageView = ImageView(context)
        // The drawable comes from applicationInfo.icon, so it follows whatever icon the manifest
        // declares for the app.
        iconImageView.setImageResource(context.applicationInfo.icon)
        val iconSize = DeviceHelper.getPixel(context, 72f)
        addView(iconImageView, LayoutParams(iconSize, iconSize))

        val versionTextView = TextView(context)
        // For example, a version string of "2.3.1" is shown as "v2.3.1".
        versionTextView.text = "v" + DeviceHelper.getAppVersion(context)
        addView(versionTextView)
    }
}
