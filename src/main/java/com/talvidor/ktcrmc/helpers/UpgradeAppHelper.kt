/*
 * Checks whether a newer app version is available. It reads the installed versionName, requests
 * URLHelper.newVersion, and compares the two versions as short integers. When the server's version
 * is higher, it shows a dialog that offers the download link. Otherwise, it shows a hint only when
 * called from VersionInfoActivity.
 */
package com.talvidor.ktcrmc.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.talvidor.ktcrmc.activities.VersionInfoActivity
import com.talvidor.ktcrmc.widgets.AlertDialog

object UpgradeAppHelper {

    /**
     * localVersionStr is set before the request. newVersionStr is set only after a successful
     * response, so until then it stays "".
     */
    var localVersionStr: String = ""
    var newVersionStr: String = ""

    fun testVersionNumber(context: Context) {

        // If versionName is null, nothing happens and no request is made.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName?.let { localVersion ->
            localVersionStr = localVersion
            HTTPRequestHelper.request(URLHelper.newVersion, mapOf()) { success, json ->
                if (success && json.parseBoolean("success")) {
                    newVersionStr = json.parseString("data.version")

                    // Both versions are turned into numbers by removing every dot and keeping at
                    // most the first three characters. For example, "1.2.3" becomes "123", which
                    // is 123.
                    var localVersionString = localVersion
                    while (localVersionString.contains(".")) {
                        localVersionString = localVersionString.replace(".", "")
                    }
                    if (localVersionString.length > 3) {
                        localVersionString = localVersionString.substring(0, 3)
                    }
                    // If either string does not parse as an integer, the check ends silently and
                    // no dialog or hint is shown.
                    localVersionString.toIntOrNull()?.let { localVersionNumber ->
                        json.parseString("data.version").let {
                            var version = it
                            while (version.contains(".")) {
                                version = version.replace(".", "")
                            }
                            if (version.length > 3) {
                                version = version.substring(0, 3)
                            }

                            version.toIntOrNull()?.let {
                                // Only a strictly higher server number opens the dialog; an equal
                                // or lower number falls through to the hint.
                                if (it > localVersionNumber) {
                                    alertUpgradeApp(context, "发现新版本，最新版本v${json.parseString("data.version")}\n${json.parseString("data.remark")}")
                                } else {
                                    if (context is VersionInfoActivity) HintHelper.showHint(context, "已是最新版本")
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * "暂不更新" only closes the dialog. "去更新" sends an ACTION_VIEW intent with appDownloadAddress,
     * which is handled by whatever app opens that URL.
     */
    private fun alertUpgradeApp(context: Context, msg: String) {
        AlertDialog(context, "提醒", msg).run {
            addCancel("暂不更新") {}
            addAction("去更新") {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URLHelper.appDownloadAddress)))
            }
            show()
        }
    }


}
