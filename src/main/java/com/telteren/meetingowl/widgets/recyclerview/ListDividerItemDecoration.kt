/*
 * Divider decoration that lets the adapter decide, item by item, whether a divider offset is
 * reserved. If the adapter implements ListDividerItemDecorationHint and returns false for an
 * item's adapter position, outRect is left untouched. In every other case the platform
 * DividerItemDecoration computes the offset.
 */
package com.telteren.meetingowl.widgets.recyclerview

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

open class ListDividerItemDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    if (parent.adapter !is ListDividerItemDecorationHint) {
      super.getItemOffsets(outRect, view, parent, state)
    } else {
      val hint = parent.adapter as ListDividerItemDecorationHint
      if (hint.shouldDividerVisibleAtItemPosition(parent.getChildAdapterPosition(view))) {
        super.getItemOffsets(outRect, view, parent, state)
      }
    }
  }
}
