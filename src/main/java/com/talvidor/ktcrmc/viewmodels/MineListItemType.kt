/*
 * Enumerates the nine kinds of entry in the "mine" list.
 */
package com.talvidor.ktcrmc.viewmodels

enum class MineListItemType {
    NEWS_BULLETIN,
    SALE_ACTIVITY,
    CUSTOMER_CASE,
    INDUSTRY_INFO,
    MINE_INFO,
    MODIFY_PASSWORD,
    VERSION_INFO,
    LOGOUT,
    LOGOFF
}
