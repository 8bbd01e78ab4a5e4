/*
 * Robolectric tests for app launch and the main screen. LaunchActivity finishes at once when it is
 * not the task root, and otherwise logs in once with the saved parameters and opens MainActivity.
 * The tests also cover keeping the radio buttons and the pager in step, and back-key handling,
 * where WebView history comes first and then a two-press exit. The last test covers the news tab's
 * list, which opens pages without login.
 */
package com.talvidor.ktcrmc

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.*
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.talvidor.ktcrmc.activities.*
import com.talvidor.ktcrmc.fragments.HomeFragment
import com.talvidor.ktcrmc.helpers.*
import com.talvidor.stubserver.CrmStubServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After fun tearDown() = settle()

    @Before
    fun setUp() = useStubServer()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.pager() = findViewById<ViewPager>(R.id.main_view_pager)
    private fun MainActivity.tab(i: Int) = (pager().adapter as FragmentPagerAdapter).getItem(i)
    private fun logins() = CrmStubServer.requests.count { it.first == "pub/login" }

    @Test
    fun savedLoginOpensMainOnceRepeatEntryFinishes() {
        assertTrue(JPushInterface.isInited)
        SharedPreferencesHelper.putLoginParam(RuntimeEnvironment.getApplication(), mapOf("mobile" to "13800138000", "password" to "123456"))
        // A launcher intent on an instance that is not the task root finishes during create and,
        // even after 300 ms, starts nothing and sends no login.
        val again = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        shadowOf(again.get()).setIsTaskRoot(false)
        assertTrue(again.create().get().isFinishing)
        idleUntil(300) { false }
        assertNull(shadowOf(again.get()).nextStartedActivity)
        assertEquals(0, logins())

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // A normal launch logs in once and opens MainActivity within 2 s; idling four more seconds
        // starts nothing else.
        assertTrue(idleUntil(2000) { shadowOf(launch).peekNextStartedActivity() != null })
        assertTrue(LoginHelper.isLoginSuccessfully)
        assertEquals(1, logins())
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(launch).nextStartedActivity)
    }

    @Test
    fun radioPagerSyncAndBackKey() {
        val main = main()
        main.findViewById<RadioButton>(R.id.home_radio_button).performClick()
        assertEquals(0, main.pager().currentItem)
        val web = (main.tab(0) as HomeFragment).webView!!
        listOf("a", "b").forEach { shadowOf(web).pushEntryToHistory(it) }
        val hints = ShadowToast.shownToastCount()
        // On the home tab with history, back moves the WebView back and shows no exit toast.
        main.onBackPressed()
        assertEquals(1 to hints, shadowOf(web).goBackInvocations to ShadowToast.shownToastCount())

        // Moving the pager checks the matching radio button, showing that the two stay in step.
        main.pager().currentItem = 3
        assertTrue(main.findViewById<RadioButton>(R.id.information_radio_button).isChecked)
        // With no web history to go back through, the first back press only shows the "press again
        // to close" toast.
        main.onBackPressed()
        assertEquals("再次点击关闭", ShadowToast.getTextOfLatestToast())
        // After 2.1 s the first press has expired, so the next press shows the toast again instead
        // of leaving; only an immediate second press moves the task back.
        idleUntil(2100) { false }
        main.onBackPressed()
        assertEquals(hints + 2, ShadowToast.shownToastCount())
        assertFalse(shadowOf(main).isTaskMovedToBack)
        main.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun recreatedMainBacksOnHomeOnlyForTheBackKey() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        main.findViewById<RadioButton>(R.id.home_radio_button).performClick()
        val web = (main.tab(0) as HomeFragment).webView!!
        listOf("a", "b").forEach { shadowOf(web).pushEntryToHistory(it) }
        // A volume key must not reach the WebView's back navigation; only a back press does.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(0, shadowOf(web).goBackInvocations)
        main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun newsItemsOpenPagesWithoutLogin() {
        val main = main()
        main.findViewById<RadioButton>(R.id.information_radio_button).performClick()
        val view = main.tab(3).requireView()
        assertEquals("最新动态", view.findViewById<TextView>(R.id.title_text_view).text)
        val list = view.findViewById<ListView>(R.id.list_view)
        // With a header, the ListView's adapter count includes it: one header and four news items
        // give 5, so position 4 is the fourth item.
        assertEquals(listOf(1, 5), listOf(list.headerViewsCount, list.adapter.count))
        list.performItemClick(null, 4, 0)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component?.className)
        // The fourth item opens the newsNotice4 router in WebViewActivity.
        assertEquals(URLHelper.getMenuRouter("newsNotice4"), next.getStringExtra(WebViewActivity.INTENT_EXTRA_ENTER_URL))
    }
}
