/*
 * Checks startup without a login: LaunchActivity must start MainActivity and finish itself.
 * MainActivity, built from that intent, must show five pager pages opened on the third (work),
 * five labelled tabs, and a work list holding three entries besides its headers.
 */
package com.talvidor.ktcrmc

import android.content.Intent
import android.widget.ListView
import android.widget.RadioButton
import androidx.viewpager.widget.ViewPager
import com.talvidor.ktcrmc.activities.LaunchActivity
import com.talvidor.ktcrmc.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After fun tearDown() = settle()

    @Before
    fun setUp() = useStubServer()

    @Test
    fun launchWithoutLoginOpensMainOnWorkTab() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(launch.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.main_view_pager)
        assertEquals(5, pager.adapter?.count)
        // Index 2 is the work page, the third of five.
        assertEquals(2, pager.currentItem)
        assertTrue(main.findViewById<RadioButton>(R.id.work_radio_button).isChecked)
        val tabs = listOf(R.id.home_radio_button, R.id.customer_service_radio_button, R.id.work_radio_button,
                R.id.information_radio_button, R.id.mine_radio_button).map { main.findViewById<RadioButton>(it).text }
        assertEquals(listOf("首页", "在线客服", "工作台", "最新动态", "我的"), tabs)
        val work = (pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(2)
        // The work fragment's root view group must hold the ListView as its first child.
        val list = work.view!!.let { it as android.view.ViewGroup }.getChildAt(0) as ListView
        // Header rows are subtracted so that only the real work entries are counted.
        assertEquals(3, list.adapter.count - list.headerViewsCount)
    }
}
