/*
 * Tap and long-press callbacks carrying the row position and the view, which may be null.
 */
package com.app.backup.backup.Interfaces

import android.view.View

interface OnItemClickListener {
    fun onItemClickListener(view: View?, position: Int)
    fun onItemLongClickListener(view: View?, position: Int)
}
