/*
 * Turns a WorkMenuType into the three values a menu entry shows and uses: a display title, an Int
 * icon and a router string. All three are fixed in the constructor by one when over the enum, so
 * an item never changes after it is built. The router holds either a short route name or a full
 * web address. Several types share one route, so code that dispatches on router treats those types
 * alike.
 */
package com.talvidor.ktcrmc.viewmodels

import com.talvidor.ktcrmc.R

/**
 * menuType stays a public val, so callers keep the enum for branching while also reading the
 * derived fields.
 */
class WorkMenuItemModel(val menuType:WorkMenuType) {
    /**
     * title, icon and router have no initializers; the class compiles only because each branch of
     * the when below assigns all three exactly once.
     */
    val title:String
    val icon:Int
    val router: String
    init {
        // The branches cover every WorkMenuType constant, and that is what lets the three vals
        // count as definitely assigned; a new enum constant without a branch here makes the class
        // fail to compile.
        when(menuType){
            WorkMenuType.ORDERCHAXUN->{
                title = "订单查询"
                icon = R.mipmap.dingdanchaxun1
                router = "orderList"
            }
            WorkMenuType.SHOUHOUFUWU->{
                title = "售后服务"
                icon = R.mipmap.shouhoufuwu1
                router = "repair1"
            }
            WorkMenuType.DAXIU->{
                title = "抛丸机大修"
                icon = R.mipmap.paowanjidaxiu1
                router = "repair2"
            }
            WorkMenuType.VIP->{
                title = "会员商城"
                icon = R.mipmap.hiuyuanshangcheng1
                // Here router is a full web address instead of a route name, as it also is for
                // GONGSIVR and FUWUWANGLUO.
                router = "https://mall.example/"
            }

            // ORDERLIST shares the orderList route with ORDERCHAXUN but has its own title and
            // icon, so a lookup on router alone cannot tell the two apart.
            WorkMenuType.ORDERLIST->{
                title = "订单列表"
                icon = R.mipmap.orderlist
                router = "orderList"
            }
            WorkMenuType.JINDUCHAXUN->{
                title = "进度查询"
                icon = R.mipmap.jinduchaxun
                router = "orderProgress"
            }
            WorkMenuType.FAHUOCHAXUN->{
                title = "发货查询"
                icon = R.mipmap.fahuochaxun
                router = "deliveryInfo"
            }
            WorkMenuType.FIELCHAXUN->{
                title = "文件查询"
                icon = R.mipmap.wenjianchaxun
                router = "drawingList"
            }
            // REPAIR through MAINTAIN map to repair1 through repair6 in enum order; REPAIR also
            // shares repair1 with SHOUHOUFUWU, and OVERHAUL shares repair2 with DAXIU.
            WorkMenuType.REPAIR->{
                title = "报修"
                icon = R.mipmap.baoxiu
                router = "repair1"
            }
            WorkMenuType.OVERHAUL->{
                title = "大修"
                icon = R.mipmap.daxiu
                router = "repair2"
            }
            WorkMenuType.UPGRADE->{
                title = "升级"
                icon = R.mipmap.shengji
                router = "repair3"
            }
            WorkMenuType.RELOCATE->{
                title = "搬迁"
                icon = R.mipmap.banqian
                router = "repair4"
            }
            WorkMenuType.LEASE->{
                title = "租赁"
                icon = R.mipmap.zulin
                router = "repair5"
            }
            WorkMenuType.MAINTAIN->{
                title = "保养"
                icon = R.mipmap.baoyang
                router = "repair6"
            }
            // QIUGOU and SECONDHAND_PURCHASE both give seekBuy, and ZHUANRANG and TRANSFER_INFO
            // both give giveWay, each pair with different titles and icons.
            WorkMenuType.QIUGOU->{
                title = "求购"
                icon = R.mipmap.qiugou
                router = "seekBuy"
            }
            WorkMenuType.ZHUANRANG->{
                title = "转让"
                icon = R.mipmap.zhuanrang
                router = "giveWay"
            }
            WorkMenuType.MINE_ORDER->{
                title = "我的工单"
                icon = R.mipmap.wodegongdan
                router = "workOrderList"
            }
            WorkMenuType.DEVICE_ARCHIVES->{
                title = "设备档案"
                icon = R.mipmap.shebeidangan
                router = "equipment"
            }
            WorkMenuType.KNOWLEDGE_BASE->{
                title = "知识库"
                icon = R.mipmap.zhishiku
                router = "knowledgeBase"
            }

            WorkMenuType.ACCESSORIES_LIST->{
                title = "配件列表"
                // ACCESSORIES_LIST reuses the orderlist icon of ORDERLIST, so the two entries look
                // alike and differ only in title and router.
                icon = R.mipmap.orderlist
                router = "parts"
            }

            WorkMenuType.GONGSIWANGZHAN->{
                title = "公司网站"
                icon = R.mipmap.gongsiwangzhan
                router = "GSWZ"
            }

            WorkMenuType.XINWENZIXUN->{
                title = "新闻咨询"
                icon = R.mipmap.xinwenzixun
                router = "newsNotice1"
            }

            WorkMenuType.GONGZHONGHAO->{
                title = "公众号"
                icon = R.mipmap.gongzhonghao
                router = "GZH"
            }

            WorkMenuType.GONGSIVR->{
                title = "公司VR"
                icon = R.mipmap.gongsivr
                router = "https://vr-demo.example/tour/"
            }

            WorkMenuType.LOT->{
                title = "物联网"
                icon = R.mipmap.wulianwang
                router = ""
            }

            WorkMenuType.SECONDHAND_PURCHASE->{
                title = "二手求购"
                icon = R.mipmap.ershouqiugou
                router = "seekBuy"
            }
            WorkMenuType.TRANSFER_INFO->{
                title = "转让信息"
                icon = R.mipmap.zhuanrangxinxi
                router = "giveWay"
            }
            WorkMenuType.FUWUWANGLUO->{
                title = "服务网络"
                icon = R.mipmap.fuwuwangluo
                router = "https://m.company.example/col.jsp?id=109"
            }
            WorkMenuType.SERVICE_HOTLINE->{
                title = "服务热线"
                icon = R.mipmap.fuwurexian
                router = ""
            }
            WorkMenuType.COMPLAINT->{
                title = "投诉建议"
                icon = R.mipmap.tousujianyi
                router = "complain"
            }

        }
    }
}
