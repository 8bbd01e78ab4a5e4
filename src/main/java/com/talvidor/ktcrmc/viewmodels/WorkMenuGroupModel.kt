package com.talvidor.ktcrmc.viewmodels

/**
 * 菜单组模型
 */
class WorkMenuGroupModel(
    val titleModel: WorkMenuTitleModel,
    val itemList: MutableList<WorkMenuItemModel>
)
