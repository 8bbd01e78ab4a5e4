/*
 * Enumerates the four split-line positions for a "mine" list item.
 */
package com.talvidor.ktcrmc.viewmodels

enum class MineListItemSplitStyle {
    TOP,
    MIDDLE,
    BOTTOM,
    SINGLE
}
