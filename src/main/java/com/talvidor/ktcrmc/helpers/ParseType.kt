/*
 * Lists the kinds of value a parse can be asked to return.
 */
package com.talvidor.ktcrmc.helpers

/**
 * 解析数据的类型
 */
internal enum class ParseType {

    STRING,

    INT,

    LONG,

    DOUBLE,

    BOOLEAN,

    JSON_OBJECT,

    JSON_ARRAY,

    ANY,
}
