/*
 * Final registration screen whose primary button asks the host activity to finish setup; it also
 * turns off the action bar home and up buttons and shows no menu items.
 */
package com.telteren.meetingowl.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.telteren.meetingowl.R
import com.telteren.meetingowl.activity.SetupRegistrationCompleteDelegate

class RegisterDoneFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val doneButton = view.findViewById<Button>(R.id.setup_primary_button)
        // The safe call skips wiring when the layout lacks this button, and the as? cast makes
        // clicks do nothing if the host activity isn't the delegate.
        doneButton?.run {
            setOnClickListener {
                (activity as? SetupRegistrationCompleteDelegate)?.finishSetup()
            }
        }

        setHasOptionsMenu(true)
        activity.actionBar?.setHomeButtonEnabled(false)
        activity.actionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Clearing on every prepare keeps all menu items off this screen.
        menu?.clear()
    }

}
