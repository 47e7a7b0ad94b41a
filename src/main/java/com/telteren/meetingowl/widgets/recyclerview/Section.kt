/*
 * Section number with its full span and its optional row-only span.
 */
package com.telteren.meetingowl.widgets.recyclerview

class Section internal constructor(var index: Int, var range: Range? = null, var itemRange: Range? = null)
