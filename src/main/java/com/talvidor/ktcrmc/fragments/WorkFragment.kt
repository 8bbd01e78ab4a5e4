/*
 * Builds the work tab as a FrameLayout holding a grouped menu list, with a hidden NetView overlay
 * stacked above it. A tap on a list item is routed by its router prefix or menu type. It can open
 * a web page in WebViewActivity, reveal and animate the overlay, start another activity, or place
 * a phone call. The list and its adapter are built once per view creation from fixed menu-type
 * ranges. Each resume asks the server for the unread notice count and passes it to the adapter.
 */
package com.talvidor.ktcrmc.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.talvidor.crmv.adapter.WorkListAdapter
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.activities.GGWebView
import com.talvidor.ktcrmc.activities.PublicNumActivity
import com.talvidor.ktcrmc.activities.WebViewActivity
import com.talvidor.ktcrmc.helpers.HTTPRequestHelper
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.ktcrmc.helpers.parseBoolean
import com.talvidor.ktcrmc.helpers.parseInt
import com.talvidor.ktcrmc.viewmodels.WorkMenuGroupModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuItemModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuTitleModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuType
import com.talvidor.ktcrmc.views.NetView

class WorkFragment : Fragment()
{
    /**
     * These views are created in onCreateView and are null before it runs, hence the safe calls
     * throughout.
     */
    private var listView: ListView? = null
    private var listAdapter: WorkListAdapter? = null
    private var netView: NetView? = null

    /**
     * Branch order matters: any router starting with "http" opens directly, even for a special
     * menu type. Only the remaining items are matched by type. Whatever is still left has its
     * router passed through URLHelper.getMenuRouter.
     */
    private val selectItemHandler: (WorkMenuItemModel) -> Unit = { item ->
        when
        {
            item.router.startsWith("http") -> enterWebView(item.router)
            item.menuType == WorkMenuType.GONGSIWANGZHAN -> netView?.apply {
                // The overlay starts GONE and is only made visible here, so it covers the list
                // only after the matching menu item is tapped.
                visibility = View.VISIBLE
                startAnim()
            }
            item.menuType == WorkMenuType.GONGZHONGHAO -> startActivity(Intent(activity, PublicNumActivity::class.java))
            item.menuType == WorkMenuType.LOT -> enterWebView(URLHelper.lot)
            item.menuType == WorkMenuType.SERVICE_HOTLINE -> serviceHotline()
            else -> enterWebView(URLHelper.getMenuRouter(item.router))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // A FrameLayout draws children in the order they are added, so the NetView added after the
        // list sits on top of it.
        val view = FrameLayout(requireContext())
        listView = ListView(requireContext())
        view.addView(listView)
        netView = NetView(requireContext())
        netView?.visibility = View.GONE
        // A URL chosen inside the overlay opens in WebViewActivity, the same as web menu items.
        netView?.bindClick { enterWebView(it) }
        view.addView(netView)
        // This must come after listView is assigned, because the header and the adapter are
        // attached to it.
        initListView(inflater)
        return view
    }

    override fun onResume()
    {
        super.onResume()
        // Refreshing on every resume updates the badge after returning from the notice page, not
        // only on first display.
        loadNoticeUnreadNum()
    }

    private fun initListView(inflater: LayoutInflater)
    {
        // The header is inflated without a parent because ListView.addHeaderView supplies its own
        // layout params.
        val headerView = inflater.inflate(R.layout.work_header_view, null, false)
        headerView.findViewById<ImageView>(R.id.image_view).setOnClickListener {
            startActivity(Intent(activity, GGWebView::class.java))
        }
        listView?.addHeaderView(headerView)

        listAdapter = WorkListAdapter(requireContext(), groupList)
        listAdapter?.bindSelectItem(selectItemHandler)
        // The group title's message area opens the notice list page rather than an individual menu
        // item.
        listAdapter?.bindTitleMsgSelect { enterWebView(URLHelper.getMenuRouter("newsNotice1")) }
        listView?.adapter = listAdapter
    }

    /**
     * One group for each blank-line block of WorkMenuType, in enum order.
     */
    private val groupList: List<WorkMenuGroupModel>
        get() = listOf(
                WorkMenuGroupModel(WorkMenuTitleModel("服务中心", R.mipmap.wodegongdan, true, 1),
                        itemList(WorkMenuType.REPAIR, WorkMenuType.COMPLAINT)),
                WorkMenuGroupModel(WorkMenuTitleModel("常用功能", R.mipmap.dingdanchaxun1),
                        itemList(WorkMenuType.ORDERCHAXUN, WorkMenuType.VIP)),
                WorkMenuGroupModel(WorkMenuTitleModel("企业服务", R.mipmap.gongsiwangzhan),
                        itemList(WorkMenuType.ORDERLIST, WorkMenuType.FUWUWANGLUO)))

    /**
     * Each enum constant whose ordinal lies between first and last, inclusive, becomes an item, so
     * groups depend on declaration order. For example, first at ordinal 2 and last at ordinal 4
     * gives three items; if last is declared before first, the range is empty and the group has no
     * items.
     */
    private fun itemList(first: WorkMenuType, last: WorkMenuType): MutableList<WorkMenuItemModel> =
            WorkMenuType.values().filter { it.ordinal in first.ordinal..last.ordinal }
                    .map { WorkMenuItemModel(it) }.toMutableList()

    private fun loadNoticeUnreadNum()
    {
        // The adapter is updated only when the request succeeds and the reply's "success" flag is
        // true; otherwise the previous count stays.
        HTTPRequestHelper.request(URLHelper.unreadNoticeNum, mapOf("ctoken" to LoginHelper.accountModel.ctoken)) { success, data ->
            if (success && data.parseBoolean("success")) listAdapter?.setNoticeUnreadNum(data.parseInt("data"))
        }
    }

    private fun serviceHotline()
    {
        // The call starts only when the permission check returns true; request code 0 identifies
        // the permission request.
        if (PermissionHelper.checkCallPhonePermission(requireActivity(), 0))
        {
            // ACTION_CALL dials without user confirmation and requires the CALL_PHONE permission
            // checked just above.
            startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000")))
        }
    }

    private fun enterWebView(url: String)
    {
        // Every web destination from this tab opens through WebViewActivity, with the URL passed
        // in the enter-URL extra.
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.INTENT_EXTRA_ENTER_URL, url)
        startActivity(intent)
    }
}
