package com.talvidor.ktcrmc

import android.os.Looper
import androidx.core.content.FileProvider
import com.talvidor.ktcrmc.datamodels.LoginAccountModel
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.stubserver.CrmStubServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Points every settable address of URLHelper at the CRM server stand-in on 127.0.0.1, with the
 * seed's state, and logs out (objects keep their state between tests in one sandbox; FileProvider
 * caches the folders of the first test).
 */
fun useStubServer() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    LoginHelper.isLoginSuccessfully = false
    LoginHelper.accountModel = LoginAccountModel(JSONObject())
    CrmStubServer.start()
    CrmStubServer.reset()
    val base = CrmStubServer.baseUrl
    URLHelper.serverAddress = base
    URLHelper.crmServerAddress = base
    URLHelper.ktServerAddress = base
    URLHelper.fileAddress = base + "upload/"
    URLHelper.fileUploadAddress = base + "base/uploadFile"
    URLHelper.newVersion = base + "appVersion/newApp?edition=107&&platform=Android"
}

/** Runs the main looper, moving its clock on, until the condition holds (Fuel answers on the main looper). */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}
