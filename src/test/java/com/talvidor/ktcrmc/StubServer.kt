package com.talvidor.ktcrmc

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.talvidor.ktcrmc.datamodels.LoginAccountModel
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.github.kittinunf.fuel.core.FuelManager
import com.talvidor.stubserver.CrmStubServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * Points every settable address of URLHelper at the CRM server stand-in on 127.0.0.1, with the
 * seed's state, and logs out (objects keep their state between tests in one sandbox; FileProvider
 * caches the folders of the first test).
 */
fun useStubServer() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Login state is cleared before the server restarts, so no test inherits a previous session.
    LoginHelper.isLoginSuccessfully = false
    LoginHelper.accountModel = LoginAccountModel(JSONObject())
    CrmStubServer.start()
    // reset restores the seeded data, so contacts, files, requests and version start the same in
    // every test.
    CrmStubServer.reset()
    val base = CrmStubServer.baseUrl
    URLHelper.serverAddress = base
    URLHelper.crmServerAddress = base
    URLHelper.ktServerAddress = base
    // Avatars are served from base + "upload/" + stored name, which matches the upload/<name>
    // request checked in MineTest.
    URLHelper.fileAddress = base + "upload/"
    URLHelper.fileUploadAddress = base + "base/uploadFile"
    URLHelper.newVersion = base + "appVersion/newApp?edition=107&&platform=Android"
}

/** Runs the main looper, moving its clock on, until the condition holds (Fuel answers on the main looper). */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    // The timeout is in wall-clock time, while each round also moves the looper's clock on by 20
    // ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(20)
    }
    // One last check after the timeout, so a condition met during the final sleep still counts.
    return condition()
}

/**
 * Waits for the app's requests still in flight and runs their answers, so that none lands in the
 * next test's start, when Robolectric idles the main looper with no activity thread.
 */
fun settle() {
    // Fuel runs requests on this pool. Once it has no active or queued work, only the answers
    // posted to the main looper remain, and idleUntil runs them.
    val pool = FuelManager.instance.executorService as ThreadPoolExecutor
    idleUntil { pool.activeCount == 0 && pool.queue.isEmpty() }
}

/** The view and every view below it. */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

/** Clicks the first view below root that shows the text. */
fun tap(root: View, text: String) = views(root).first { (it as? TextView)?.text?.toString() == text }.performClick()
