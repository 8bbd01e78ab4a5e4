/*
 * Binds each MineListItemModel to a MineListItemView and reuses a recycled row only when it is
 * already that type. The list is fixed at construction, so content changes come from editing that
 * same list and calling notifyDataSetChanged.
 */
package com.talvidor.ktcrmc.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.ktcrmc.viewmodels.MineListItemModel
import com.talvidor.ktcrmc.views.MineListItemView

class MineListAdapter(context: Context, objects: MutableList<MineListItemModel>)
    : ArrayAdapter<MineListItemModel>(context, 0, objects) {


    /**
     * This keeps the caller's list reference, so the caller's edits to that list appear after a
     * data-set change notice.
     */
    private val modelList = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): MineListItemModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val item = getItem(position)

        val view = if (convertView is MineListItemView) convertView
        else MineListItemView(context)

        view.setModel(item)

        return view
    }

}
