/*
 * Models one row of a system settings list: a row style, a split-line position and the operation
 * the row triggers. The constructor used fixes the style. The no-argument one makes a blank
 * SEPARATE row with operation NONE, the title-and-text one makes a NORMAL row, and the boolean one
 * makes a SWITCH or SELECT row with an initial selection. Only text and isSelected can change
 * after construction.
 */
package com.talvidor.ktcrmc.viewmodels

/**
 *  系统设置，列表项模型
 */
class SystemSettingModel {

    enum class Style {
        NORMAL,
        SWITCH,
        SELECT,
        SEPARATE
    }

    enum class SplitLineStyle {
        TOP,
        MIDDLE,
        BOTTOM,
        SINGLE
    }

    enum class OperationType {
        CLEAN_CACHE_MODULE,
        CLEAN_CACHE_PICTURE,
        WORK_MENU_OPEN,
        KEEP_360_VIEW,
        KEEP_FORM_VIEW,
        FORCE_NOTICE,
        ATTENDANCE_NOTICE,
        ATTENDANCE_NOTICE_SOUND,
        ATTENDANCE_NOTICE_VIBRATION,
        ATTENDANCE_GO_TO_WORK_NOTICE,
        ATTENDANCE_GO_OFF_WORK_NOTICE,
        MODIFY_PASSWORD,
        GESTURE_UNLOCK,
        GESTURE_SETTING,
        GESTURE_MODIFY,
        ARRIVAL_TIME_NOTICE,
        ADVANCE_5_MINUTES,
        ADVANCE_10_MINUTES,
        ADVANCE_15_MINUTES,
        ADVANCE_30_MINUTES,
        DELAY_5_MINUTES,
        DELAY_10_MINUTES,
        DELAY_15_MINUTES,
        DELAY_30_MINUTES,
        CONTACT_US,
        TO_UPDATE,
        NONE
    }

    val title: String
    var text: String
    /**
     * Selection state; it starts false for NORMAL and SEPARATE rows and is taken from the argument
     * only in the switch/select constructor.
     */
    var isSelected: Boolean
    val style: Style
    val splitLineStyle: SplitLineStyle
    val operationType: OperationType

    /**
     * 空的模型对象
     */
    constructor() {
        this.text = ""
        this.style = Style.SEPARATE
        this.title = ""
        this.splitLineStyle = SplitLineStyle.SINGLE
        this.operationType = OperationType.NONE
        this.isSelected = false
    }

    /**
     * 常规
     */
    constructor(
        title: String,
        splitLineStyle: SplitLineStyle,
        operationType: OperationType,
        text: String = ""
    ) {
        this.text = text
        this.style = Style.NORMAL
        this.title = title
        this.splitLineStyle = splitLineStyle
        this.operationType = operationType
        this.isSelected = false
    }

    /**
     * 开关 选择
     */
    constructor(
        title: String,
        splitLineStyle: SplitLineStyle,
        operationType: OperationType,
        isSelected: Boolean,
        isSwitch: Boolean
    ) {
        this.text = ""
        // isSwitch true gives SWITCH and false gives SELECT; text stays empty for both.
        this.style = if (isSwitch) Style.SWITCH else Style.SELECT
        this.title = title
        this.splitLineStyle = splitLineStyle
        this.operationType = operationType
        this.isSelected = isSelected
    }

}
