/*
 * Runs the registration form screen: it reads name, company and email, asks the hosting activity
 * to submit them, and records whether the user was offered an email opt-out. Setup happens once in
 * onViewCreated, which wires the listeners, applies the opt-out argument and builds the three
 * policy links. The argument must be set before that, since it decides both which views show and
 * which default state goes with the submission. Submitting validates the email first, then derives
 * the opt-in state and hands everything to the activity as SetupRegistrationFormDelegate, locking
 * the button until that call settles.
 */
package com.telteren.meetingowl.fragment

import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.elvivan.promisekt.ensure
import com.telteren.meetingowl.R
import com.telteren.meetingowl.activity.HelpActivity
import com.telteren.meetingowl.activity.RegisterActivity
import com.telteren.meetingowl.activity.SetupRegistrationFormDelegate
import com.telteren.meetingowl.util.AndroidHelpers

class RegisterFormFragment : Fragment() {

    private lateinit var inputTextName: EditText
    private lateinit var inputTextCompany: EditText
    private lateinit var inputTextEmail: EditText
    private lateinit var addressSeparator: View
    private lateinit var addressTextView: TextView
    private lateinit var checkBoxEmailOpt: CheckBox
    private lateinit var registerButton: Button

    /**
     * Its initial value never reaches a submission, because onViewCreated overwrites it from the
     * fragment arguments; Bundle.getBoolean returns false when the key is absent, which hides the
     * opt-out views.
     */
    private var showOptOutOfEmailOption = true

    /**
     * Stays NOT_SHOWN unless the opt-out checkbox is shown, in which case it becomes OPT_OUT; it
     * is passed along with every submission.
     */
    private var emailOptDefault = RegisterActivity.OptDefaultState.NOT_SHOWN

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_register_form, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Overwrite the action bar title
        if (activity != null && activity.actionBar != null)
            activity.actionBar.title = resources.getString(R.string.register_activity_title)
        showOptOutOfEmailOption = arguments.getBoolean(ALLOW_OPT_OUT_OF_EMAIL_ARG)

        registerButton = view!!.findViewById(R.id.register_button)
        registerButton.setOnClickListener {
            onSubmitRegistration()
        }

        inputTextName = view.findViewById(R.id.registration_name_input_text)
        inputTextCompany = view.findViewById(R.id.registration_company_input_text)

        inputTextEmail = view.findViewById(R.id.registration_email_input_text)
        inputTextEmail.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AndroidHelpers.hideKeyboard(activity)
            }
            // Returns true for every editor action, not only Done, so the email field consumes
            // them all.
            true
        }

        addressSeparator = view.findViewById(R.id.telteren_address_separator)
        addressTextView = view.findViewById(R.id.telteren_address_text_view)

        checkBoxEmailOpt = view.findViewById(R.id.registration_email_opt_checkbox)
        checkBoxEmailOpt.setOnCheckedChangeListener { compoundButton, b ->
            AndroidHelpers.hideKeyboard(activity)
        }

        // When the option is shown, the checkbox starts unchecked, so submitting without touching
        // it yields USER_OPTED_OUT.
        if (showOptOutOfEmailOption) {
            checkBoxEmailOpt.isChecked = false
            emailOptDefault = RegisterActivity.OptDefaultState.OPT_OUT
        } else {
            addressSeparator.visibility = View.GONE
            addressTextView.visibility = View.GONE
            checkBoxEmailOpt.visibility = View.GONE
        }

        // Local factory shared by the three policy links; each span opens HelpActivity with its
        // own URL and hides the keyboard first.
        fun clickableUrlSpan(url: String) = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                AndroidHelpers.hideKeyboard(activity)
                val intent = Intent(activity, HelpActivity::class.java)
                intent.putExtra(HelpActivity.HELP_DISPLAY_URL, url)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                // Drops the underline the base ClickableSpan draws, so the links look like plain
                // text.
                ds!!.isUnderlineText = false
            }
        }

        val eulaTextView = view.findViewById<TextView>(R.id.registration_enduser_text_view)
        val eulaString = SpannableString(eulaTextView.resources.getString(R.string.app_info_list_item_eula))
        // The span covers the whole string, from 0 to its length, so the entire label is
        // clickable.
        eulaString.setSpan(clickableUrlSpan(getString(R.string.web_preset_info_end_user_license)), 0, eulaString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        eulaTextView.text = eulaString
        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod.
        eulaTextView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the pressed link from being tinted.
        eulaTextView.setHighlightColor(Color.TRANSPARENT)

        val termsTextView = view.findViewById<TextView>(R.id.registration_termsservice_text_view)
        val termsString = SpannableString(termsTextView.resources.getString(R.string.app_info_list_item_terms))
        termsString.setSpan(clickableUrlSpan(getString(R.string.web_preset_info_terms_of_service)), 0, termsString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        termsTextView.text = termsString
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
        termsTextView.setHighlightColor(Color.TRANSPARENT)

        val privacyTextView = view.findViewById<TextView>(R.id.registration_privacy_text_view)
        val privacyString = SpannableString(privacyTextView.resources.getString(R.string.app_info_list_item_privacy))
        privacyString.setSpan(clickableUrlSpan(getString(R.string.web_preset_info_privacy_policy)), 0, privacyString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyTextView.text = privacyString
        privacyTextView.movementMethod = LinkMovementMethod.getInstance()
        privacyTextView.setHighlightColor(Color.TRANSPARENT)

        // The keyboard is shown only if the name field actually took focus.
        if (inputTextName.requestFocus()) {
            AndroidHelpers.showKeyboard(activity)
        }
    }

    private fun onSubmitRegistration() {
        val name = inputTextName.text.toString()
        val company = inputTextCompany.text.toString()
        // Only the email is trimmed, because the pattern must match the whole string; a trailing
        // space would fail validation.
        val email = inputTextEmail.text.toString().trim()

        if (!isValidEmail(email)) {
            showEmailValidationError()
            return
        }

        // If the hosting activity is not a SetupRegistrationFormDelegate, the submission is
        // dropped with no message.
        val setupDelegate = activity as? SetupRegistrationFormDelegate ?: return

        // Branch order matters: with the option hidden, the checkbox is ignored, so
        // USER_NOT_GIVEN_CHOICE wins even if it is checked.
        val optState = when {
            !showOptOutOfEmailOption -> {
                RegisterActivity.OptInState.USER_NOT_GIVEN_CHOICE
            }
            checkBoxEmailOpt.isChecked -> {
                RegisterActivity.OptInState.USER_OPTED_IN
            }
            else -> {
                RegisterActivity.OptInState.USER_OPTED_OUT
            }
        }

        AndroidHelpers.hideKeyboard(activity)

        // Re-enable the button once the submission finishes, whatever the outcome
        registerButton.isEnabled = false
        setupDelegate.submitRegistration(name, company, email, optState, emailOptDefault).ensure {
            registerButton.isEnabled = true
        }
    }

    private fun showEmailValidationError() {
        // Skips the dialog when the fragment is detached or its activity is finishing.
        if (activity != null && !activity.isFinishing) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.alert_dialog_title_error)
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.alert_dialog_register_email_field_error))
                    .setPositiveButton(R.string.dialog_ok_button, { dialog, which ->
                        dialog!!.dismiss()
                    })
                    .create()
                    .show()
        }
    }

    private fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    companion object {
        // Bundle key read in onViewCreated; the value decides whether the email opt-out checkbox
        // and address views appear.
        const val ALLOW_OPT_OUT_OF_EMAIL_ARG = "ALLOW_OPT_OUT_OF_EMAIL_ARG"
    }
}
