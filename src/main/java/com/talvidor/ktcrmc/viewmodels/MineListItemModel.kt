package com.talvidor.ktcrmc.viewmodels

/**
 * 我的列表项模型
 */
data class MineListItemModel(
    val title: String,
    val icon: Int,
    val splitStyle: MineListItemSplitStyle,
    val itemType: MineListItemType,
    val router: String
)
