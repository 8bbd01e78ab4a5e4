/*
 * Lists every kind of menu entry. WorkMenuItemModel maps each constant to its title, icon and
 * router, so a constant added here needs a matching branch there.
 */
package com.talvidor.ktcrmc.viewmodels

enum class WorkMenuType {
    REPAIR,//报修
    OVERHAUL,
    UPGRADE,
    RELOCATE,
    LEASE,
    MAINTAIN,
    MINE_ORDER,//我的工单
    DEVICE_ARCHIVES,//设备档案
    KNOWLEDGE_BASE,//知识库
    ACCESSORIES_LIST,//配件列表
    LOT,//物联网
    SECONDHAND_PURCHASE,//二手求购
    TRANSFER_INFO,//转让信息
    SERVICE_HOTLINE,//服务热线
    COMPLAINT,//投诉建议

    ORDERCHAXUN,
    SHOUHOUFUWU,
    DAXIU,
    VIP,

    ORDERLIST,
    JINDUCHAXUN,
    FAHUOCHAXUN,
    FIELCHAXUN,
    QIUGOU,
    ZHUANRANG,
    GONGSIWANGZHAN,
    XINWENZIXUN,
    GONGZHONGHAO,
    GONGSIVR,
    FUWUWANGLUO
}
