/*
 * Lists every ISO country by its display name in the default locale, sorted by collation and
 * grouped under first-letter headers. When a country is tapped, its Locale goes to the hosting
 * activity if that activity implements SetupCountryDelegate. The fragment builds a name-to-Locale
 * map and the grouped name lists once per instance. It hands these to the inner adapter along with
 * the activity's current selection and a callback. A tapped row passes its name back, and the
 * fragment resolves that name through the map.
 */
package com.telteren.meetingowl.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import com.telteren.meetingowl.R
import com.telteren.meetingowl.activity.SetupCountryDelegate
import com.telteren.meetingowl.widgets.recyclerview.Index
import com.telteren.meetingowl.widgets.recyclerview.RecyclerListView
import java.text.Collator
import java.util.Locale

class SetupCountryListFragment : Fragment() {
    /**
     * Keyed by display name (for example Locale("", "FR") gives "France"); if two codes shared a
     * name, associateBy keeps only the last Locale.
     */
    private val countryDisplayNameLocale = Locale.getISOCountries().map { Locale("", it) }.associateBy { it.displayCountry }
    // Display names in collation order, grouped by their first letter
    private val countryNames = Collator.getInstance().let { uca ->
        countryDisplayNameLocale.values.map { uca.getCollationKey(it.displayCountry) }
                .sorted()
                .map { it.sourceString }
                .groupBy { it.first().toString() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setup_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.actionBar?.title = resources.getString(R.string.setup_select_owl_location)

        val countryListView = view.findViewById(R.id.country_list) as RecyclerListView
        countryListView.setHasFixedSize(true)
        countryListView.setAdapter(CountryListAdapter(
                countryNames,
                (activity as? SetupCountryDelegate)?.selectedCountry?.displayCountry) {
            // A name missing from the map, or a host that is not a SetupCountryDelegate, makes the
            // tap do nothing.
            countryDisplayNameLocale[it]?.let { selectedLocale ->
                (activity as? SetupCountryDelegate)?.onCountrySelected(selectedLocale)
            }
        })
    }

    inner class CountryListAdapter(
            private val countryNames: Map<String, List<String>>,
            private val selectedCountryName: String?,
            val onCountrySelected: ((String) -> Unit)?)
        : RecyclerListView.Adapter() {

        /**
         * onCreateView inflates the item layout only for viewTypeItem; any other type gets the
         * header layout.
         */
        private val viewTypeItem = 1
        private val viewTypeHeader = 2
        /**
         * Section index i maps to the letter key sections[i]; the keys are re-sorted with the
         * Collator, so section order does not depend on the map's key order.
         */
        private val sections = Collator.getInstance().let { uca ->
            countryNames.keys
                    .map { uca.getCollationKey(it) }
                    .sorted()
                    .map { it.sourceString }
        }

        /**
         * Every section gets a letter header.
         */
        override fun hasHeaderInSection(section: Int): Boolean {
            return true
        }

        override fun getItemViewTypeAtIndex(index: Index): Int {
            return viewTypeItem
        }

        override fun getHeaderViewTypeInSection(section: Int): Int {
            return viewTypeHeader
        }

        override fun numberOfSections(): Int {
            return sections.size
        }

        override fun numberOfRowsInSection(section: Int): Int {
            // A section key with no group yields zero rows instead of failing.
            return countryNames[sections[section]]?.size ?: 0
        }

        override fun onCreateView(parent: ViewGroup, viewType: Int): View {
            val inflater = LayoutInflater.from(parent.context)
            val view = if (viewType == viewTypeItem) {
                inflater.inflate(R.layout.list_item_country, parent, false)
            } else {
                inflater.inflate(R.layout.view_country_list_header, parent, false)
            }

            return view
        }

        override fun onBindView(view: View, index: Index) {
            val name = countryNames[sections[index.section]]?.get(index.row)
            val countryNameText = view.findViewById(R.id.country_name) as CheckedTextView
            countryNameText.text = name

            // The selection is matched by display name against the value captured when the adapter
            // was built. Tapping another country does not move the checkmark unless a new adapter
            // is set.
            val selectedMark = if (name == selectedCountryName) {
                view.context.resources.getDrawable(R.drawable.ic_checkmark_blue)
            } else {
                null
            }
            // Passing null removes the checkmark, so a reused view never keeps an earlier one.
            countryNameText.setCheckMarkDrawable(selectedMark)

            countryNameText.setOnClickListener {
                // The text read here is the name bound above, which the fragment's callback looks
                // up in countryDisplayNameLocale.
                onCountrySelected?.invoke(countryNameText.text.toString())
            }
        }

        override fun onBindHeaderView(view: View, section: Int) {
            view.let {
                it.findViewById<TextView>(R.id.section_header_text).let {
                    it.text = sections[section]
                }
            }
        }
    }
}
