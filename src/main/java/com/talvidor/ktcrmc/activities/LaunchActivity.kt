/*
 * Shows the launch layout, then opens MainActivity and finishes. With no saved login parameter
 * this happens at once; otherwise it happens on the login reply or after three seconds, whichever
 * comes first.
 */
package com.talvidor.ktcrmc.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.SharedPreferencesHelper

class LaunchActivity : Activity() {

    /**
     * Guards enterMain so that whichever of the login callback and the timeout arrives second does
     * nothing.
     */
    private var endLaunch = false

    /**
     * True only for a launcher MAIN intent that lands on a task where this activity is not the
     * root.
     */
    private fun isRepeatLaunch(): Boolean{
        if(!this.isTaskRoot){
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)){
                if(intent.action == Intent.ACTION_MAIN){
                    return true
                }
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 如果是从后台恢复的Activity则抛弃
        if(isRepeatLaunch()){
            finish()
            return
        }

        setContentView(R.layout.activity_launch)

        login()
    }

    private fun login(){
        val loginParam = SharedPreferencesHelper.getLoginParam(this)
        if(loginParam == null || loginParam.isEmpty()){
            enterMain()
        } else {
            LoginHelper.login(this, loginParam){
                    _, _ ->
                enterMain()
            }
            // This fires even if login has already answered; endLaunch turns that second call into
            // a no-op.
            Handler().postDelayed({
                enterMain()
            }, 3000)
        }
    }

    private fun enterMain(){
        if(endLaunch) return

        startActivity(Intent(this, MainActivity::class.java))
        finish()
        endLaunch = true
    }
}
