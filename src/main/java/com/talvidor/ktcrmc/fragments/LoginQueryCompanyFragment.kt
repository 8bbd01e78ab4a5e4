/*
 * Shows a search bar above a list of company results and passes user actions to handlers that the
 * host sets with the bind methods. The host pushes results through setModelList, which feeds one
 * adapter shared with the list view, and reads the typed text with getQueryKeyword. Handlers are
 * looked up only when an event fires, so binding them after the view exists still takes effect.
 */
package com.talvidor.ktcrmc.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.adapters.LoginQueryCompanyListAdapter
import com.talvidor.ktcrmc.viewmodels.LoginQueryCompanyItemModel
import com.talvidor.ktcrmc.views.SearchTitleView

import org.json.JSONObject

class LoginQueryCompanyFragment : Fragment() {

    private var searchTitleView: SearchTitleView? = null
    private var listView: ListView? = null

    private var listAdapter: LoginQueryCompanyListAdapter? = null

    private var queryKeyword: String = ""
    private var itemModelList: List<LoginQueryCompanyItemModel> = emptyList()

    /**
     * Each handler stays null until it is bound, and the safe calls drop any event that fires
     * before then.
     */
    private var backHandler: (() -> Unit)? = null
    private var queryHandler: ((keyword: String) -> Unit)? = null
    private var selectCompanyHandler: ((company: JSONObject) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_query_company_login, container, false)

        initInjectViews(view)
        initSearchTitleView()
        initListView()

        return view
    }

    private fun initInjectViews(view: View) {
        searchTitleView = view.findViewById(R.id.search_title_view)
        listView = view.findViewById(R.id.list_view)
    }

    private fun initSearchTitleView() {
        searchTitleView?.bindBack {
            backHandler?.invoke()
        }
        searchTitleView?.bindSearch { keyword ->
            queryHandler?.invoke(keyword)
        }
        searchTitleView?.setHint("请输入公司全称")
        // The stored keyword reaches the search bar only here, during view creation, so
        // setQueryKeyword must run before onCreateView for the text to show.
        searchTitleView?.setKeyword(queryKeyword)
    }

    private fun initListView() {
        // This is still null if setModelList has not run yet; setModelList attaches the adapter
        // when it creates it.
        listView?.adapter = listAdapter
        listView?.setOnItemClickListener { adapterView, view, i, l ->
            if (itemModelList.size > i) {
                selectCompanyHandler?.invoke(itemModelList[i].data)
            }
        }
    }

    fun setModelList(modelList: List<LoginQueryCompanyItemModel>) {
        itemModelList = modelList
        // The first call creates the adapter and attaches it; a list view created later gets it in
        // initListView. Later calls reuse it, so the list is not re-attached and keeps its scroll
        // position. requireContext() throws if the fragment is not attached yet.
        if (listAdapter == null) {
            listAdapter = LoginQueryCompanyListAdapter(requireContext(), modelList.toMutableList())
            listView?.apply {
                adapter = listAdapter
            }
        } else {
            listAdapter?.updateModelList(modelList.toMutableList())
        }
    }

    fun setQueryKeyword(keyword: String) {
        this.queryKeyword = keyword
    }

    fun getQueryKeyword(): String {
        // This reads the live text from the search bar rather than queryKeyword, so it sees the
        // user's edits, and it returns empty before the view exists.
        return searchTitleView?.getKeyword() ?: ""
    }

    fun bindBack(handler: () -> Unit) {
        backHandler = handler
    }

    fun bindQuery(handler: (keyword: String) -> Unit) {
        queryHandler = handler
    }

    fun bindSelectCompany(handler: (company: JSONObject) -> Unit) {
        selectCompanyHandler = handler
    }
}
