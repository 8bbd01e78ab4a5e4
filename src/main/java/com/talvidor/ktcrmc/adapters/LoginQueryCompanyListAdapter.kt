/*
 * Supplies a list adapter that shows each LoginQueryCompanyItemModel in a
 * LoginQueryCompanyItemView. Rows come from a list field that can be replaced. updateModelList
 * swaps that list and triggers a redraw, and getView marks the final row through isLast.
 */
package com.talvidor.ktcrmc.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.ktcrmc.viewmodels.LoginQueryCompanyItemModel
import com.talvidor.ktcrmc.views.LoginQueryCompanyItemView

class LoginQueryCompanyListAdapter(context: Context, objects: MutableList<LoginQueryCompanyItemModel>)
    : ArrayAdapter<LoginQueryCompanyItemModel>(context, 0, objects) {


    /**
     * updateModelList replaces this field. getCount and getItem read it instead of the list handed
     * to ArrayAdapter, so a swapped list is what the rows show.
     */
    private var modelList = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): LoginQueryCompanyItemModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val item = getItem(position)

        // A recycled view is reused only when it is already a LoginQueryCompanyItemView; any other
        // view type gets a fresh instance.
        val view = if (convertView is LoginQueryCompanyItemView) convertView
        else LoginQueryCompanyItemView(context)

        view.setModel(item)

        // This is set on every bind, so a recycled row loses a stale flag. With count 3, only
        // position 2 gets isLast true.
        view.isLast = position == count - 1

        return view
    }

    fun updateModelList(modelList: MutableList<LoginQueryCompanyItemModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }

}
