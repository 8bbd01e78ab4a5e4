/*
 * Shows a list of work menu groups, one WorkMenuGroupView per group, and passes item taps and
 * title-message taps on to callbacks set on the adapter. getView reuses a recycled view when it is
 * a WorkMenuGroupView, gives it the group's model and wires its taps through, while
 * setNoticeUnreadNum changes an unread count in place and redraws the list.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.ktcrmc.viewmodels.WorkMenuGroupModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuItemModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuTitleModel
import com.talvidor.ktcrmc.views.WorkMenuGroupView

class WorkListAdapter(context: Context, objects: List<WorkMenuGroupModel>) : ArrayAdapter<WorkMenuGroupModel>(context, 0, objects) {
    private var selectItemHandle: ((item: WorkMenuItemModel) -> Unit)? = null
    private var titleMsgSelectHandler: ((item: WorkMenuTitleModel) -> Unit)? = null
    /**
     * getCount and getItem read this copy, taken at construction, not the list handed to
     * ArrayAdapter.
     */
    private var modelList:MutableList<WorkMenuGroupModel> = objects.toMutableList()

    override fun getCount(): Int {
        return modelList.count()
    }

    override fun getItem(position: Int): WorkMenuGroupModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: WorkMenuGroupView
        if (convertView is WorkMenuGroupView) {
            view = convertView
        } else {
            view = WorkMenuGroupView(context)
        }

        view.setModel(getItem(position))
        // The lambdas read the handler fields at tap time, so a handler bound after the view
        // exists still takes effect; with none bound the tap is dropped.
        view.bindSelectItem { selectItemHandle?.invoke(it) }
        view.bindTitleMsgSelect { titleMsgSelectHandler?.invoke(it) }

        return view
    }

    //工作台固定公告最新未读消息
    fun setNoticeUnreadNum(num:Int){
        // Only the first group whose title has messages of type 1 is updated; if none matches, the
        // list still redraws.
        for(item in modelList){
            if(item.titleModel.isHaveMsg && item.titleModel.msgType == 1){
                item.titleModel.unreadNum=num
                break
            }
        }

        notifyDataSetChanged()
    }

    fun bindSelectItem(handle: (item: WorkMenuItemModel) -> Unit) {
        selectItemHandle = handle
    }

    fun bindTitleMsgSelect(handler: (item: WorkMenuTitleModel) -> Unit) {
        titleMsgSelectHandler = handler
    }
}
