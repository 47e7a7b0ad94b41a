/*
 * Position span; endLocation is its last position, e.g. (3,4) gives 6.
 */
package com.telteren.meetingowl.widgets.recyclerview

class Range(var location: Int = 0, var length: Int = 0) {

  fun endLocation(): Int {
    return Math.max(location, location + length - 1)
  }
}
