/*
 * Lets an adapter choose, per adapter position, whether a divider offset applies.
 */
package com.telteren.meetingowl.widgets.recyclerview

interface ListDividerItemDecorationHint {
  fun shouldDividerVisibleAtItemPosition(position: Int): Boolean
}
