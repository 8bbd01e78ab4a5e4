/*
 * A ViewGroup subclass whose measuring uses the default measurement from the superclass and reads
 * the size and mode of both measure specs before looping over child indices.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

class GGCustomGroup : ViewGroup {
    constructor(context: Context) : super(context)

    /**
     * Delegates to the single-argument constructor, so attrs is not passed on to the superclass.
     */
    constructor(
        context: Context,
        attrs: AttributeSet
    ) : this(context)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        TODO("Not yet implemented")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The superclass call sets the measured width and height; the values read below do not
        // change them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)

        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)

        for (i in 0 until childCount) {
        }
    }



}
