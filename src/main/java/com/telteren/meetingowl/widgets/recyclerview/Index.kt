/*
 * Mutable section and row pair with value equality; the hash XORs both fields, so (1,2) and (2,1)
 * collide but stay unequal.
 */
package com.telteren.meetingowl.widgets.recyclerview

class Index(var section: Int = 0, var row: Int = 0) {
  override fun hashCode(): Int {
    return section.hashCode().xor(row.hashCode())
  }

  override fun equals(other: Any?): Boolean {
    val index = other as? Index
    return index != null && this.section == index.section && this.row == index.row
  }
}
