/*
 * Shows a short toast with the given text, centered on the screen.
 */
package com.talvidor.ktcrmc.helpers

import android.content.Context
import android.view.Gravity
import android.widget.Toast

object HintHelper {
    fun showHint(context: Context, message: String) {
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
