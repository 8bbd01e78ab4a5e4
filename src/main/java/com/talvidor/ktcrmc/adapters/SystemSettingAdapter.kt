/*
 * Adapter that shows SystemSettingModel entries as SystemSettingNormalItem rows and recycles a
 * convertView only when it is that type. setModelList replaces the backing list and refreshes the
 * rows. bindItemSwitch stores a callback that takes a model and a Boolean.
 */
package com.talvidor.ktcrmc.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.ktcrmc.viewmodels.SystemSettingModel
import com.talvidor.ktcrmc.views.SystemSettingNormalItem

class SystemSettingAdapter(context: Context, objects: MutableList<SystemSettingModel>)
    : ArrayAdapter<SystemSettingModel>(context, 0, objects) {


    /**
     * getCount and getItem read this field, so a list passed to setModelList replaces what is
     * shown without touching ArrayAdapter's own list.
     */
    private var modelList = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): SystemSettingModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val item = getItem(position)

        val view = if (convertView is SystemSettingNormalItem) convertView
        else SystemSettingNormalItem(context)

        view.setModel(item)

        return view
    }

    private var itemSwitchHandle: ((SystemSettingModel, Boolean) -> Unit)? = null

    fun setModelList(modelList: MutableList<SystemSettingModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }

    fun bindItemSwitch(handle: ((SystemSettingModel, Boolean) -> Unit)) {
        this.itemSwitchHandle = handle
    }

}
