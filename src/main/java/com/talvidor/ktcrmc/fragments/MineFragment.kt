/*
 * A two-mode screen: when isMine is true it shows a personal page with an avatar header, order
 * totals and account actions, and otherwise a news page with an image header and four web-routed
 * entries. onCreateView builds the list header and adapter, shows the not-logged-in panel when
 * needed, and in personal mode starts the avatar and order loads. An avatar change runs from the
 * sheet dialog to the camera or gallery and returns through onActivityResult. The image is then
 * compressed and uploaded, written into the contact's extendDocFile3 field by updateContact, and
 * the header is reloaded. isMine must be set before the view is created, because every setup step
 * reads it.
 */
package com.talvidor.ktcrmc.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.talvidor.crmv.views.MineHeaderView
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.activities.LoginActivity
import com.talvidor.ktcrmc.activities.VersionInfoActivity
import com.talvidor.ktcrmc.activities.WebViewActivity
import com.talvidor.ktcrmc.adapters.MineListAdapter
import com.talvidor.ktcrmc.helpers.ExternalStorageHelper
import com.talvidor.ktcrmc.helpers.FileHelper
import com.talvidor.ktcrmc.helpers.HTTPRequestHelper
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.PhotoHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.ktcrmc.helpers.parseBoolean
import com.talvidor.ktcrmc.helpers.parseDouble
import com.talvidor.ktcrmc.helpers.parseInt
import com.talvidor.ktcrmc.helpers.parseJSONArray
import com.talvidor.ktcrmc.helpers.parseString
import com.talvidor.ktcrmc.helpers.putAnyOfCrude
import com.talvidor.ktcrmc.helpers.toJSONArray
import com.talvidor.ktcrmc.helpers.toJSONList
import com.talvidor.ktcrmc.viewmodels.MineListItemModel
import com.talvidor.ktcrmc.viewmodels.MineListItemSplitStyle
import com.talvidor.ktcrmc.viewmodels.MineListItemType
import com.talvidor.ktcrmc.views.NotLoggedInView
import com.talvidor.ktcrmc.widgets.AlertDialog
import com.talvidor.ktcrmc.widgets.SheetDialog
import com.talvidor.ktcrmc.widgets.WaitingDialog

import java.io.File
import java.util.Date

import org.json.JSONObject

class MineFragment : Fragment()
{
    private var listView: ListView? = null
    private var listAdapter: MineListAdapter? = null
    private var notLoggedInView: NotLoggedInView? = null
    /**
     * Read by the title, the item list and the header choice during view creation, so changing it
     * after the view exists leaves the screen in its old mode.
     */
    var isMine = true
    /**
     * Created only in personal mode while logged in; otherwise it stays null, which is why every
     * use goes through a safe call.
     */
    internal var mineHeaderView: MineHeaderView? = null
    /**
     * Set when the camera action is chosen; the capture branch of onActivityResult reads the photo
     * from this file instead of from the result Intent.
     */
    internal var photographFilePath: File? = null

    /**
     * Same as the login handler below but passes view style 1, and both finish the host activity
     * so the user cannot go back to this screen.
     */
    private val enterRegisterHandler: () -> Unit = {
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra(LoginActivity.INTENT_EXTRA_VIEW_STYLE, 1)
        startActivity(intent)
        activity?.finish()
    }

    private val enterLoginHandler: () -> Unit = {
        val intent = Intent(activity, LoginActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }
    /**
     * Offers three actions: take a photo, pick from the gallery, or clear the avatar.
     */
    private val avatarClickHandler: () -> Unit = {
        val dialog = SheetDialog(requireContext())
        dialog.addAction("拍照") {
            // The path is stored before the camera starts so the result handler can find the file;
            // a null intent from goCamera means nothing is launched.
            val file = ExternalStorageHelper.createPhotoPath(requireContext())
            photographFilePath = file
            val intent = PhotoHelper.goCamera(requireActivity(), file)
            intent?.let { startActivityForResult(it, REQUEST_CODE_ACTION_IMAGE_CAPTURE) }
        }
        dialog.addAction("相册") {
            val intent = PhotoHelper.goAlbum(requireActivity())
            intent?.let {
                startActivityForResult(it, REQUEST_CODE_ACTION_GET_CONTENT)
            }
        }
        dialog.addAction("清空头像") {
            // Clearing writes an empty string into extendDocFile3; the waiting dialog is dismissed
            // on both outcomes.
            val waitingDialog = WaitingDialog(requireContext())
            updateContact(mapOf("extendDocFile3" to "")) {
                if (it) {
                    waitingDialog.dismiss()
                    // If the fragment has lost its context, the return here also skips resetting
                    // the header avatar.
                    HintHelper.showHint(context ?: return@updateContact, "头像更新${if (it) "成功" else "失败"}！")
                    mineHeaderView?.setAvatar("")
                } else {
                    waitingDialog.dismiss()
                    HintHelper.showHint(context ?: return@updateContact, "头像更新${if (it) "成功" else "失败"}！")
                }
            }
        }
        dialog.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // initInjectViews must run first, since the next two steps use listView and
        // notLoggedInView.
        val view = inflater.inflate(R.layout.fragment_mine, container, false)
        initInjectViews(view)
        initListView()
        initNotLoggedInView()

        // Both loads go through LoginHelper.check and stop early when it reports false.
        if (isMine)
        {
            loadAvatar()
            loadOrderInfo()
        }

        return view
    }

    private fun initInjectViews(view: View)
    {
        view.findViewById<TextView>(R.id.title_text_view)?.text = if (isMine) "我的信息" else "最新动态"
        listView = view.findViewById(R.id.list_view)
        notLoggedInView = view.findViewById(R.id.not_logged_in_view)
    }

    private fun initListView()
    {
        // In personal mode while logged out, the list is hidden and no header or adapter is
        // created; initNotLoggedInView uses the same condition to show its panel instead.
        if (!LoginHelper.isLoginSuccessfully && isMine)
        {
            listView?.visibility = View.GONE
            return
        }

        if (isMine)
        {
            mineHeaderView = MineHeaderView(requireContext())
            // An empty listener makes the header view clickable; the avatar tap is bound
            // separately on the next line.
            mineHeaderView?.setOnClickListener {}
            mineHeaderView?.bindAvatarClick(avatarClickHandler)
            listView?.addHeaderView(mineHeaderView)
        }
        else
        {
            val headerView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.work_header_view, null, false)
            val imageView = headerView.findViewById<ImageView>(R.id.image_view)
            imageView.setImageResource(R.mipmap.information_header_image)
            listView?.addHeaderView(headerView)
        }

        // The itemList getter builds a new list on each access, and a mutable copy is handed to
        // the adapter.
        listAdapter = MineListAdapter(requireContext(), itemList.toMutableList())
        listView?.adapter = listAdapter
        listView?.onItemClickListener = object : AdapterView.OnItemClickListener
        {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {
                // Position 0 is the header in both modes, so rows are offset by one: tapping
                // position 3 reads adapter item 2, which is the version entry in personal mode.
                if (position == 0)
                {
                    return
                }

                val model:MineListItemModel = listAdapter?.getItem(position - 1) ?: return
                // Version, log-off and logout types are handled here; every other type, such as
                // MINE_INFO or the news entries, opens its router string in the web view.
                when (model.itemType)
                {
                    MineListItemType.VERSION_INFO -> versionInfo()
                    MineListItemType.LOGOFF -> logoff()
                    MineListItemType.LOGOUT -> logout()

                    else -> enterWebView(model)
                }
            }
        }
    }

    private fun initNotLoggedInView()
    {
        if (!LoginHelper.isLoginSuccessfully && isMine)
        {
            notLoggedInView?.visibility = View.VISIBLE
            notLoggedInView?.setHeaderImage(R.mipmap.mine_header_image)
            notLoggedInView?.bindRegister(enterRegisterHandler)
            notLoggedInView?.bindLogin(enterLoginHandler)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // Only one of the two is filled, depending on which request returned.
        var photoPath: String? = null
        var imageURL: Uri? = null
        when ( requestCode )
        {
            REQUEST_CODE_ACTION_GET_CONTENT ->
                {
                    // A gallery result is first copied to a local file by saveImage; a null path
                    // means nothing is uploaded.
                    imageURL = data?.data
                    if (resultCode == Activity.RESULT_OK && imageURL != null)
                    {
                        val saveImagePath = PhotoHelper.saveImage(requireContext(), imageURL)
                        if (saveImagePath != null)
                            uploadAvatar(FileHelper.compressImage(requireContext(), saveImagePath))
                    }
                }

            REQUEST_CODE_ACTION_IMAGE_CAPTURE ->
                {
                    // If the stored file is null, for example in a new fragment instance, no
                    // upload happens.
                    photoPath = photographFilePath?.absolutePath
                    if (resultCode == Activity.RESULT_OK && photoPath != null)
                        uploadAvatar(FileHelper.compressImage(requireContext(), photoPath))
                }
        }
    }

    /**
     * The router string in each entry is passed to URLHelper.getMenuRouter; the last entry of each
     * mode uses the BOTTOM split style.
     */
    private val itemList: List<MineListItemModel>
        get()
        {
            val itemList = ArrayList<MineListItemModel>()
            if (isMine)
            {
                itemList.add(MineListItemModel("我的资料", R.mipmap.menu_mine_info, MineListItemSplitStyle.MIDDLE, MineListItemType.MINE_INFO, "me"))
                itemList.add(MineListItemModel("修改密码", R.mipmap.menu_modify_password, MineListItemSplitStyle.MIDDLE, MineListItemType.MODIFY_PASSWORD, "changePwd"))
                // Version and logout entries have empty routers because they are handled without
                // the web view.
                itemList.add(MineListItemModel("版本信息", R.mipmap.menu_version_info, MineListItemSplitStyle.MIDDLE, MineListItemType.VERSION_INFO, ""))
                itemList.add(MineListItemModel("退出登录", R.mipmap.menu_logout, MineListItemSplitStyle.BOTTOM, MineListItemType.LOGOUT, ""))
            }
            else
            {
                itemList.add(MineListItemModel("新闻公告", R.mipmap.menu_news_bulletin, MineListItemSplitStyle.MIDDLE, MineListItemType.NEWS_BULLETIN, "newsNotice1"))
                itemList.add(MineListItemModel("优惠活动", R.mipmap.menu_sale_activity, MineListItemSplitStyle.MIDDLE, MineListItemType.SALE_ACTIVITY, "newsNotice2"))
                itemList.add(MineListItemModel("客户案例", R.mipmap.menu_customer_case, MineListItemSplitStyle.MIDDLE, MineListItemType.CUSTOMER_CASE, "newsNotice3"))
                itemList.add(MineListItemModel("行业资讯", R.mipmap.menu_industry_info, MineListItemSplitStyle.BOTTOM, MineListItemType.INDUSTRY_INFO, "newsNotice4"))
            }

            return itemList
        }

    internal fun loadOrderInfo()
    {
        LoginHelper.check {
            if (!it) return@check
            //request
            val url = URLHelper.getOrderInfo
            val params = mapOf(
                    "authToken" to LoginHelper.accountModel.authToken,
                    "isExcludeEmp" to true,
                    "contact" to LoginHelper.accountModel.contactId)
            HTTPRequestHelper.request(url, params) { success, data ->
                // A failed request keeps the order info already shown
                if (!success) return@request
                System.out.print(data)
                val count = data.parseInt("total")
                // Picks the summary entry whose fieldName is sumMoney: with summary
                // [{fieldName:"sumMoney", summary:1250.5}] and total 3, the header shows 3 orders
                // and 1250.5; with no such entry the sum falls back to 0.0.
                val sumObj = data.parseJSONArray("summary").toJSONList().find {
                    it.parseString("fieldName") == "sumMoney"
                }
                val sum = sumObj?.parseDouble("summary") ?: 0.0
                mineHeaderView?.setOrderInfo(count, sum)
            }
        }
    }

    internal fun loadAvatar()
    {
        // The hint appears before the login check completes.
        HintHelper.showHint(requireContext(), "加载头像...")
        LoginHelper.check {
            if (!it) return@check

            //to display avatar and customer
            LoginHelper.loadContact {
                // extendDocFile3 holds a JSON array string and only its first object is used; when
                // that array is empty, neither the avatar nor the contact info is set, since both
                // sit inside this block.
                it.parseString("extendDocFile3").toJSONArray().optJSONObject(0)?.let {
                    val name = it.parseString("name")
                    val avatarURL = URLHelper.getFileAddress(name)
                    mineHeaderView?.setAvatar(avatarURL)
                    val customer = LoginHelper.accountModel.customerName
                    val contactName = LoginHelper.accountModel.contactName
                    val mobile = LoginHelper.accountModel.mobile
                    mineHeaderView?.setContactInfo(customer, contactName, mobile)
                }
            }
        }

    }

    private fun versionInfo()
    {
        val intent = Intent(activity, VersionInfoActivity::class.java)
        startActivity(intent)
    }

    private fun logout()
    {
        // Clears the login state before returning to the login screen and finishing the host
        // activity.
        LoginHelper.logout(requireContext())
        val intent = Intent(activity, LoginActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }

    private fun logoff()
    {
        // After confirmation it does the same as logout; the cancel action does nothing.
        val dialog = AlertDialog(requireContext(), "警告", "账号一旦注销，数据将会丢失，请慎重！")
        dialog.addCancel("取消") {}
        dialog.addAction("仍然注销") {
            LoginHelper.logout(requireContext())
            val intent = Intent(activity, LoginActivity::class.java)
            startActivity(intent)
            activity?.finish()
        }
        dialog.show()
    }

    private fun enterWebView(model: MineListItemModel)
    {
        // The router string becomes the URL passed to WebViewActivity.
        val enterURL = URLHelper.getMenuRouter(model.router)
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.INTENT_EXTRA_ENTER_URL, enterURL)
        startActivity(intent)
    }

    private fun uploadAvatar(avatarPath: String)
    {
        val dialog = WaitingDialog(requireContext(), "上传中...")
        HTTPRequestHelper.upload(File(avatarPath))
        {
            // success is the transport result and the success flag comes from the server; both must
            // hold before the contact record is updated.
            success, data ->
            if (success && data.parseBoolean("success"))
            {
                val fileInfo = JSONObject()
                // The file id joins the contact id and the current time in milliseconds, e.g.
                // contact 42 at 1234567890 ms gives "42-1234567890".
                fileInfo.putAnyOfCrude("id", LoginHelper.accountModel.contactId.toString() + "-" + Date().time)
                fileInfo.putAnyOfCrude("name", data.parseString("serverFile"))
                fileInfo.putAnyOfCrude("orgName", data.parseString("orgName"))
                // Stored as a one-element JSON array string, the same shape loadAvatar reads back
                // at index 0 by name.
                updateContact(mapOf("extendDocFile3" to listOf(fileInfo).toJSONArray().toString())) {
                    dialog.dismiss()
                    // The user may have left the page while the update was in flight
                    HintHelper.showHint(context ?: return@updateContact, "头像更新${if (it) "成功" else "失败"}！")
                    if (it) {
                        // Both loads rerun so the header shows the new avatar and the current
                        // order totals.
                        loadAvatar()
                        loadOrderInfo()
                    }
                }

            }
            else
            {
                dialog.dismiss()
                // The waiting dialog is dismissed before the context check, so it closes even when
                // no hint can be shown.
                HintHelper.showHint(context ?: return@upload, "头像上传失败！")
            }
        }
    }

    /**
     * Copies the given fields, then sets id and authToken, which replace any entries with those
     * keys; the callback gets true only when the request succeeded and the server's success flag
     * is true.
     */
    internal fun updateContact(fieldParam: Map<String, Any>, response: (Boolean)->Unit) {
        val url = URLHelper.updateRecord("contact")
        val param = fieldParam.toMutableMap()
        param["id"] = LoginHelper.accountModel.contactId
        param["authToken"] = LoginHelper.accountModel.authToken

        HTTPRequestHelper.request(url, param) { success, data ->
            response(success && data.parseBoolean("success"))
        }
    }

    companion object
    {
        // These codes let onActivityResult tell a camera result from a gallery result.
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 101
        const val REQUEST_CODE_ACTION_GET_CONTENT = 102
    }
}
