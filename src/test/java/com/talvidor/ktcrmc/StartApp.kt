/*
 * Walks the app screen by screen: splash, the main work tab, the mine tab logged out, the filled
 * login form and the mine tab logged in. Each activity is built from the intent the previous one
 * started, except the last MainActivity. The login result lives in LoginHelper, so a fresh
 * MainActivity shows the logged-in state. Nothing is asserted, and the results of idleUntil are
 * ignored, so a timeout only leads to a screenshot of whatever state was reached. show lays out
 * and draws the decor view at the fixed configured size before it collects the texts.
 */
package com.talvidor.ktcrmc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.talvidor.ktcrmc.activities.LaunchActivity
import com.talvidor.ktcrmc.activities.LoginActivity
import com.talvidor.ktcrmc.activities.MainActivity
import com.talvidor.ktcrmc.helpers.LoginHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app from LaunchActivity under Robolectric against the
 * CRM server stand-in, printing each screen's visible texts and writing a screenshot under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class StartApp {

    @Test
    fun start() {
        useStubServer()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        show(launch, "1-splash")

        var main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        show(main, "2-main-work")
        main.findViewById<RadioButton>(R.id.mine_radio_button).performClick()
        show(main, "3-mine-logged-out")

        main.findViewById<View>(R.id.login_layout).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The first two EditTexts in tree order are taken as mobile and password.
        val fields = views(login.window.decorView).filterIsInstance<EditText>()
        fields[0].setText("13800138000")
        fields[1].setText("123456")
        show(login, "4-login")
        login.findViewById<Button>(R.id.confirm_button).performClick()
        // Waits up to the default 5 s for the login flag and for LoginActivity to start its next
        // screen.
        idleUntil { LoginHelper.isLoginSuccessfully && shadowOf(login).nextStartedActivity != null }

        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioButton>(R.id.mine_radio_button).performClick()
        // The ?. calls let the condition stay false instead of throwing while the mine page's
        // views are not yet in the window.
        idleUntil { main.findViewById<TextView>(R.id.userName)?.text?.isNotEmpty() == true && main.findViewById<TextView>(R.id.orderNum)?.text?.isNotEmpty() == true }
        show(main, "5-mine-logged-in")
    }

    private fun show(activity: Activity, name: String) {
        val decor = activity.window.decorView
        // 480x800 px equals the configured w480dp-h800dp at mdpi, where one dp is one pixel.
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        // Drawing in steps lets the pager finish its scroll.
        repeat(40) {
            // The condition is always false, so each call idles the looper by 20 ms and returns;
            // 40 rounds move the clock on by at least 800 ms.
            idleUntil(20) { false }
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 480, 800)
            decor.draw(Canvas(bitmap))
        }
        // Only texts that are shown and have a visible rect on screen count, which leaves out
        // pager pages scrolled away.
        val texts = views(decor).filter { it is TextView && it.isShown && it.getGlobalVisibleRect(Rect()) }
                .map { (it as TextView).text.toString() }.filter { it.isNotBlank() }
        println("\n== $name (${activity.javaClass.simpleName}): ${texts.joinToString(" | ")}")
        val file = File("target/screens/$name.png")
        // The path is relative to the working directory of the test run.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
