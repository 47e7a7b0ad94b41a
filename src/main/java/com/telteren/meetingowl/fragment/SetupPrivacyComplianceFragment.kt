/*
 * Inflates the data-sharing layout and sends the pressed button to the hosting activity as a
 * boolean: true for share and false for don't share. The fragment keeps no state of its own.
 */
package com.telteren.meetingowl.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.telteren.meetingowl.R
import com.telteren.meetingowl.activity.SetupPrivacyComplianceDelegate

/**
 * The data-sharing step: each button hands the user's choice to the activity.
 */
class SetupPrivacyComplianceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setup_privacy_compliance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast runs once per created view. If the activity does not implement the
        // delegate, both buttons do nothing instead of throwing.
        val delegate = activity as? SetupPrivacyComplianceDelegate
        view.findViewById<Button>(R.id.data_sharing_share_button).setOnClickListener {
            delegate?.onShareData(true)
        }
        view.findViewById<Button>(R.id.data_sharing_dont_share_button).setOnClickListener {
            delegate?.onShareData(false)
        }
    }
}
