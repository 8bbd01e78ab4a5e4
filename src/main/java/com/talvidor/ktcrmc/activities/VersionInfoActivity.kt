/*
 * Lists two settings rows under a VersionInfoHeaderView. One row places a phone call, and the
 * other shows a hint built from UpgradeAppHelper's version strings. Tapping the update row reruns
 * UpgradeAppHelper.testVersionNumber.
 */
package com.talvidor.ktcrmc.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ListView
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.adapters.SystemSettingAdapter
import com.talvidor.ktcrmc.helpers.UpgradeAppHelper
import com.talvidor.ktcrmc.viewmodels.SystemSettingModel
import com.talvidor.ktcrmc.views.CustomTitleView
import com.talvidor.ktcrmc.views.VersionInfoHeaderView

class VersionInfoActivity : Activity() {

    private var titleView: CustomTitleView? = null
    private var listView: ListView? = null

    private var listAdapter: SystemSettingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version_info)

        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
    }

    private fun initInjectViews(){
        titleView = findViewById(R.id.title_view)
        listView = findViewById(R.id.list_view)
    }

    private fun initTitleView(){
        titleView?.apply {
            setTitle("版本信息")
            bindBack(titleViewBackHandle)
        }
    }

    private fun initListView(){

        val headerView = VersionInfoHeaderView(this)
        listView?.addHeaderView(headerView)
        // The header takes list position 0, so subtracting one maps a list position to the
        // adapter's row index.
        listView?.setOnItemClickListener { parent, view, i, l ->
            listAdapter?.getItem(i - 1)?.let {
                when(it.operationType){
                    SystemSettingModel.OperationType.CONTACT_US -> contactUs()
                    SystemSettingModel.OperationType.TO_UPDATE -> UpgradeAppHelper.testVersionNumber(this)
                    else -> {}
                }
            }
        }
        refreshListView()
    }

    private fun refreshListView(){

        // Fresh rows are built on each call. The first call creates and attaches the adapter, and
        // later calls hand the new list to the existing adapter.
        val modelList = getItemList().toMutableList()

        if(listAdapter == null){
            listAdapter = SystemSettingAdapter(this, modelList)
            listView?.adapter = listAdapter
        } else {
            listAdapter?.setModelList(modelList)
        }
    }

    private fun getItemList():List<SystemSettingModel>{
        var modelList = ArrayList<SystemSettingModel>()

        // 联系我们
        modelList.add(
            SystemSettingModel(
                "联系我们",
                SystemSettingModel.SplitLineStyle.TOP,
                SystemSettingModel.OperationType.CONTACT_US
            )
        )

        // 版本更新
        val rightHint = if(UpgradeAppHelper.newVersionStr.isNotEmpty() && UpgradeAppHelper.newVersionStr == UpgradeAppHelper.localVersionStr){
            "已是最新版本"
        } else if(UpgradeAppHelper.newVersionStr.isNotEmpty()) {
            "v${UpgradeAppHelper.newVersionStr}"
        } else {""}
        // The right-hand hint shows the up-to-date text when the new and local version strings
        // match, and "v" plus the new version when they differ. When no new version string is
        // known yet, it is empty. Example: new "2.1" and local "2.0" give "v2.1".
        modelList.add(SystemSettingModel(
            "最新版本",
            SystemSettingModel.SplitLineStyle.BOTTOM,
            SystemSettingModel.OperationType.TO_UPDATE,
            rightHint)
        )

        return modelList
    }

    private fun contactUs(){
        // The call starts only when checkCallPhonePermission returns true; otherwise nothing more
        // happens here.
        if(PermissionHelper.checkCallPhonePermission(this, 0)){
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"))
            startActivity(intent)
        }
    }

    private fun initEnterData(){

    }

    /**
     * Kept as a lambda so bindBack can call it; the title bar's back button then acts like the
     * system back key.
     */
    private val titleViewBackHandle = {onBackPressed()}
}
