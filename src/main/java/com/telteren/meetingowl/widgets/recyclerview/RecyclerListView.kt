/*
 * Lays out a sectioned adapter in a linear list, where each section's optional header, rows and
 * optional footer take consecutive adapter positions. Subclasses answer section and row callbacks.
 * The final RecyclerView overrides map each flat position back to a header, a footer or an Index.
 * The flattened layout is cached and cleared on every adapter notification, so each data change
 * must be followed by a notify call. A ListDividerItemDecoration asks the adapter, so no divider
 * offset is given to headers, footers or the last row of a section.
 */
package com.telteren.meetingowl.widgets.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RecyclerListView : RecyclerView {

  /**
   * Current divider decoration, kept so that setItemDividerVisible(false) can remove it.
   */
  private var itemDivider: ListDividerItemDecoration? = null

  private var linearLayoutManager = LinearLayoutManager(context)

  constructor(context: Context) : super(context) {
    layoutManager = linearLayoutManager
    setItemDividerVisible(true)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    layoutManager = linearLayoutManager
    setItemDividerVisible(true)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    layoutManager = linearLayoutManager
    setItemDividerVisible(true)
  }

  /**
   * Any non-null adapter that is not a RecyclerListView.Adapter throws IllegalArgumentException;
   * null still detaches the current adapter.
   */
  override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
    if (adapter != null && adapter !is Adapter) {
      throw IllegalArgumentException("Adapter must be an instance of RecyclerListView.Adapter")
    }
    super.setAdapter(adapter)
  }

  fun setListAdapter(adapter: Adapter) {
    this.adapter = adapter
  }

  /**
   * With true, adds a decoration built from the layout manager's orientation and remembers it;
   * with false, removes the remembered one, or does nothing if none is held.
   */
  fun setItemDividerVisible(visible: Boolean) {
    if (visible) {
      val lineSeparator = ListDividerItemDecoration(context, linearLayoutManager.orientation)
      addItemDecoration(lineSeparator)
      itemDivider = lineSeparator
    } else if (itemDivider != null) {
      removeItemDecoration(itemDivider!!)
      itemDivider = null
    }
  }

  /**
   * Worked example: section 0 has a header, 3 rows and a footer, and section 1 has only 2 rows.
   * This gives ranges (0,5) and (5,2), item ranges (1,3) and (5,2), and 7 items. Position 4 is
   * section 0's footer and position 6 maps to Index(1,1).
   */
  abstract class Adapter : RecyclerView.Adapter<Adapter.ItemViewHolder>(), ListDividerItemDecorationHint {
    /**
     * Cached layout; an empty array means it must be rebuilt, so a list with no positions is
     * recounted on each read.
     */
    private var sections = emptyArray<Section>()

    private val computedSections: Array<Section>
      get() {
        if (sections.isNotEmpty()) {
          return sections
        }

        // Walks the sections in order. Each gets a range that starts at the running count and
        // covers its header, rows and footer, plus an item range that skips the header.
        val computedSections = ArrayList<Section>()
        val sectionCount = numberOfSections()

        var count = 0
        for (sectionIdx in 0 until sectionCount) {
          val section = Section(sectionIdx)
          val range = Range(count, 0)
          val sectionItemRange = Range(count, 0)

          if (hasHeaderInSection(sectionIdx)) {
            range.length = range.length + 1
            sectionItemRange.location = sectionItemRange.location + 1
          }

          val rowCount = numberOfRowsInSection(sectionIdx)
          range.length = range.length + rowCount
          sectionItemRange.length = rowCount

          if (hasFooterInSection(sectionIdx)) {
            range.length = range.length + 1
          }

          section.range = range
          // A section with no rows keeps a null item range, so each of its positions is a header
          // or a footer.
          if (sectionItemRange.length > 0) {
            section.itemRange = sectionItemRange
          }

          // Empty sections are dropped, but each kept Section keeps its original index, so
          // callbacks receive the subclass's own section numbers.
          if (range.length > 0) {
            computedSections.add(section)
          }

          count += range.length
        }

        sections = computedSections.toTypedArray()
        return sections
      }

    /**
     * Any notification clears the cache, so the next position lookup counts everything again.
     */
    init {
      onDataChanged()
      registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
          super.onChanged()
          onDataChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
          super.onItemRangeChanged(positionStart, itemCount)
          onDataChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
          super.onItemRangeChanged(positionStart, itemCount, payload)
          onDataChanged()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
          super.onItemRangeInserted(positionStart, itemCount)
          onDataChanged()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
          super.onItemRangeRemoved(positionStart, itemCount)
          onDataChanged()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
          super.onItemRangeMoved(fromPosition, toPosition, itemCount)
          onDataChanged()
        }
      })
    }

    open fun numberOfSections(): Int {
      return 1
    }

    abstract fun numberOfRowsInSection(section: Int): Int

    /**
     * Receives the type from the get…ViewType callbacks; all default to 0, so subclasses with
     * different header, footer and row views must return distinct types.
     */
    abstract fun onCreateView(parent: ViewGroup, viewType: Int): View

    abstract fun onBindView(view: View, index: Index)

    open fun hasHeaderInSection(section: Int): Boolean {
      return false
    }

    open fun getHeaderViewTypeInSection(section: Int): Int {
      return 0
    }

    open fun onBindHeaderView(view: View, section: Int) {

    }

    open fun hasFooterInSection(section: Int): Boolean {
      return false
    }

    open fun getFooterViewTypeInSection(section: Int): Int {
      return 0
    }

    open fun onBindFooterView(view: View, section: Int) {

    }

    open fun getItemViewTypeAtIndex(index: Index): Int {
      return 0
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
      val view = onCreateView(parent, viewType)
      return ItemViewHolder(view)
    }

    /**
     * Resolves the section first, then tests for a header before a footer; every other position is
     * bound as a row with a section-relative Index.
     */
    final override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
      val section = getSectionAtPosition(position)
      val itemView = holder.itemView

      if (isHeaderAtPosition(section, position)) {
        onBindHeaderView(itemView, section.index)
      } else if (isFooterAtPosition(section, position)) {
        onBindFooterView(itemView, section.index)
      } else {
        onBindView(itemView, indexForItemAtPosition(section, position))
      }
    }

    final override fun getItemViewType(position: Int): Int {
      val section = getSectionAtPosition(position)
      return if (isHeaderAtPosition(section, position)) {
        getHeaderViewTypeInSection(section.index)
      } else if (isFooterAtPosition(section, position)) {
        getFooterViewTypeInSection(section.index)
      } else {
        getItemViewTypeAtIndex(indexForItemAtPosition(section, position))
      }
    }

    final override fun getItemCount(): Int =
      computedSections.sumBy { section ->
        section.range?.length ?: 0
      }

    /**
     * Returns false for headers, footers and the last row of each section, so in the class example
     * positions 0, 3, 4 and 6 get no divider offset.
     */
    override fun shouldDividerVisibleAtItemPosition(position: Int): Boolean {
      val section = getSectionAtPosition(position)
      return !(isHeaderAtPosition(section, position) || isFooterAtPosition(section, position)) &&
          (section.itemRange == null || position != section.itemRange?.endLocation())
    }

    /**
     * Row number is relative to the item range, e.g. position 6 minus location 5 gives row 1.
     * Positions outside that range, or in a section with no rows, throw IndexOutOfBoundsException.
     */
    private fun indexForItemAtPosition(section: Section, position: Int): Index {
      val range = section.itemRange
      if (!(range == null || position < range.location || position > range.endLocation())) {
        return Index(section.index, position - range.location)
      } else {
        throw IndexOutOfBoundsException("Invalid section or position index")
      }
    }

    private fun isHeaderAtPosition(section: Section, position: Int): Boolean {
      if (hasHeaderInSection(section.index)) {
        val range = section.range
        return range != null && position <= range.endLocation() && position - range.location == 0
      } else {
        return false
      }
    }

    private fun isFooterAtPosition(section: Section, position: Int): Boolean {
      if (hasFooterInSection(section.index)) {
        val range = section.range
        // A footer sits at the last position of its section, which for a section with no header
        // and no rows is also its first.
        return range != null && position >= range.location && position == range.endLocation()
      } else {
        return false
      }
    }

    /**
     * Returns the first section whose end is at or past the position, which works because ranges
     * are ascending and contiguous; a position beyond the last end throws.
     */
    protected fun getSectionAtPosition(position: Int): Section {
      computedSections.forEach { section ->
        val range = section.range
        if (range != null && position <= range.endLocation()) {
          return section
        }
      }
      throw IndexOutOfBoundsException("Position $position is out of bounds.")
    }

    /**
     * Only drops the cache; the rebuild happens on the next read of computedSections.
     */
    private fun onDataChanged() {
      sections = emptyArray()
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
  }

}
