/*
 * Shows the country the hosting activity has selected and passes country taps and Continue on to
 * it as SetupCountryDelegate. The fragment keeps no country of its own: it asks the activity each
 * time it resumes, so a country chosen while it was paused appears once it returns.
 */
package com.telteren.meetingowl.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.telteren.meetingowl.R
import com.telteren.meetingowl.activity.SetupCountryDelegate

class SetupCountryFragment : Fragment() {

    private lateinit var messageTextView: TextView
    private lateinit var countryTextView: TextView

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_setup_country, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Overwrite the action bar title
        if (activity != null && activity.actionBar != null)
            activity.actionBar.title = resources.getString(R.string.setup_owl_location)

        messageTextView = view!!.findViewById(R.id.location_message_text)

        // If the activity is not a SetupCountryDelegate, both taps do nothing.
        val setupCountryDelegate = activity as? SetupCountryDelegate

        countryTextView = view.findViewById(R.id.current_country_text)
        countryTextView.setOnClickListener {
            setupCountryDelegate?.onSelectCountry()
        }

        val nextButton = view.findViewById<Button>(R.id.continue_button)
        nextButton.setOnClickListener {
            setupCountryDelegate?.onFinishCountrySelection()
        }
    }

    override fun onResume() {
        super.onResume()

        val setupCountryDelegate = activity as? SetupCountryDelegate
        val selectedCountry = setupCountryDelegate?.selectedCountry
        val selectedCountryDisplayName = selectedCountry?.displayCountry

        // With no country selected, an empty string fills the message's placeholder.
        messageTextView.text = resources.getString(R.string.setup_location_message, selectedCountryDisplayName ?: "")
        // Falls back to a prompt when no country is selected, so the tappable text is never blank.
        countryTextView.text = selectedCountryDisplayName ?: resources.getString(R.string.setup_select_owl_location)
    }
}
