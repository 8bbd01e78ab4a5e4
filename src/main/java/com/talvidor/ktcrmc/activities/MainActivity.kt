/*
 * Hosts a five-page ViewPager kept in step with five radio buttons: selecting a page checks the
 * matching button through checkRadioButton, and checking a button moves the pager to that index.
 * The pages are two HomeFragment and two MineFragment instances around a WorkFragment, with the
 * second of each pair built with isHome or isMine set false. On page 0 back is handed to
 * homeFragment; on other pages two presses within two seconds send the task to the background.
 * Creation also asks UpgradeAppHelper to check the version.
 */
package com.talvidor.ktcrmc.activities

import android.os.Bundle
import android.view.KeyEvent
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.fragments.HomeFragment
import com.talvidor.ktcrmc.fragments.MineFragment
import com.talvidor.ktcrmc.fragments.WorkFragment
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.UpgradeAppHelper

class MainActivity : FragmentActivity() {

    /**
     * Built with the activity and kept in a field so back handling can reach page 0's fragment
     * directly.
     */
    private var homeFragment = HomeFragment()
    private var viewPager: ViewPager? = null
    private var homeRadioBtn: RadioButton? = null
    private var customerServiceRadioBtn: RadioButton? = null
    private var workRadioBtn: RadioButton? = null
    private var informationRadioBtn: RadioButton? = null
    private var mineRadioBtn: RadioButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved fragments are not restored, so the pager shows the five instances built below
        // and homeFragment is the page that back reaches.
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        initInjectViews()
        initEnterData()
        initViewPage()
        initRadioButtons()

        // 获取新版本信息，提示升级
        UpgradeAppHelper.testVersionNumber(this)
    }

    private fun initInjectViews(){
        viewPager = findViewById(R.id.main_view_pager)
        homeRadioBtn = findViewById(R.id.home_radio_button)
        customerServiceRadioBtn = findViewById(R.id.customer_service_radio_button)
        workRadioBtn = findViewById(R.id.work_radio_button)
        informationRadioBtn = findViewById(R.id.information_radio_button)
        mineRadioBtn = findViewById(R.id.mine_radio_button)
    }

    private fun initViewPage(){
        val customerServiceFragment = HomeFragment()
        customerServiceFragment.isHome = false
        val workFragment = WorkFragment()
        val informationFragment = MineFragment()
        informationFragment.isMine = false
        val mineFragment = MineFragment()
        val fragmentList = listOf<Fragment>(
                homeFragment,
                customerServiceFragment,
                workFragment,
                informationFragment,
                mineFragment)

        val mAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }

        viewPager?.apply {
            adapter = mAdapter
            // With five pages, a limit of 5 keeps every page attached, so switching tabs never
            // rebuilds a fragment.
            offscreenPageLimit = 5
            addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    checkRadioButton(position)
                }
            })
            // Opens on index 2, the work page; this runs before initRadioButtons attaches the
            // button listeners.
            currentItem = 2
        }
    }

    private fun initRadioButtons(){

        // Only a button becoming checked acts, and unchecked events are ignored. Example: tapping
        // workRadioBtn sets item 2, and onPageSelected(2) then re-checks an already checked
        // button. That raises no new change event, so the pager and buttons do not loop.
        val checkChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                val index = when(buttonView){
                    homeRadioBtn -> 0
                    customerServiceRadioBtn -> 1
                    workRadioBtn -> 2
                    informationRadioBtn -> 3
                    mineRadioBtn -> 4
                    else -> 0
                }
                viewPager?.currentItem = index
            }
        }
        homeRadioBtn?.setOnCheckedChangeListener(checkChangeListener)
        customerServiceRadioBtn?.setOnCheckedChangeListener(checkChangeListener)
        workRadioBtn?.setOnCheckedChangeListener(checkChangeListener)
        informationRadioBtn?.setOnCheckedChangeListener(checkChangeListener)
        mineRadioBtn?.setOnCheckedChangeListener(checkChangeListener)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean{
        // On page 0 the back key goes to homeFragment.goBack() and is reported as unhandled
        // (false); other keys and pages use default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && viewPager?.currentItem == 0){
            homeFragment.goBack()
        } else {
            return super.onKeyDown(keyCode, event)
        }

        return false
    }

    /**
     * Time of the last back press off page 0; 0 means no press has been recorded yet.
     */
    private var backKeyDownTime:Long = 0
    /**
     * Example off page 0: presses at t=0 and t=1500 ms move the task to the background rather than
     * finishing it. Presses at t=0 and t=2500 ms show the hint again and restart the two-second
     * window.
     */
    override fun onBackPressed() {
        if(viewPager?.currentItem == 0){
            homeFragment.goBack()
        } else if(backKeyDownTime != 0L && System.currentTimeMillis() - backKeyDownTime <= 2000) {
            backKeyDownTime = System.currentTimeMillis()
            this.moveTaskToBack(true)
        } else {
            HintHelper.showHint(this, "再次点击关闭")
            backKeyDownTime = System.currentTimeMillis()
        }
    }

    /**
     * Checks exactly the button for position and unchecks the rest; a position outside 0..4 leaves
     * every button unchecked.
     */
    private fun checkRadioButton(position: Int){
        homeRadioBtn?.isChecked = position == 0
        customerServiceRadioBtn?.isChecked = position == 1
        workRadioBtn?.isChecked = position == 2
        informationRadioBtn?.isChecked = position == 3
        mineRadioBtn?.isChecked = position == 4
    }

    private fun initEnterData(){

    }
}
