package com.talvidor.ktcrmc.helpers

/**
 * 格式校验
 */
object PatternMatchHelper {

    /**
     * 大陆手机号：1开头，第二位3-9，共11位数字
     */
    fun matchMobilePhoneNumber(mobile: String): Boolean = Regex("1[3-9]\\d{9}").matches(mobile)
}
