/*
 * Runs the registration step of owl setup. It first asks the server whether the current owl is
 * already registered. If not, it walks the user through country selection, optional data-sharing
 * consent and a registration form, swapping each screen as a fragment in one container. Fragment
 * delegates report back through the override methods, which store the country and consent choice
 * on the activity so that submitRegistration can bundle them into one RegistrationForm. Server
 * failures open a retry or go-back dialog whose button resolves a promise. On success the step is
 * marked complete, a local broadcast is sent and a done screen is shown, after which back press
 * finishes setup.
 */
package com.telteren.meetingowl.activity

import android.app.AlertDialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.elvivan.promisekt.ensure
import com.elvivan.promisekt.recover
import com.elvivan.promisekt.Promise
import com.elvivan.promisekt.done
import com.elvivan.promisekt.map
import com.elvivan.promisekt.thenMap
import com.elvivan.promisekt.fulfill
import com.telteren.meetingowl.OwlApp
import com.telteren.meetingowl.R
import com.telteren.meetingowl.fragment.RegisterDoneFragment
import com.telteren.meetingowl.fragment.RegisterFormFragment
import com.telteren.meetingowl.fragment.SetupCountryFragment
import com.telteren.meetingowl.fragment.SetupCountryListFragment
import com.telteren.meetingowl.fragment.SetupPrivacyComplianceFragment
import com.telteren.meetingowl.managers.ConfigurationManager
import com.telteren.meetingowl.models.Owl
import com.telteren.meetingowl.models.interfaces.OwlBLEInterface
import com.telteren.meetingowl.models.interfaces.OwlDataSharingOptionsInterface
import com.telteren.meetingowl.models.types.OwlSetupStep
import com.telteren.meetingowl.util.network.BarnService
import com.telteren.meetingowl.util.network.BarnServiceError
import com.telteren.meetingowl.util.network.RegistrationForm

import java.util.Locale

class RegisterActivity : BaseOwlSetupActivity(), SetupCountryDelegate, SetupPrivacyComplianceDelegate,
    SetupRegistrationFormDelegate, SetupRegistrationCompleteDelegate {

    companion object {
        /**
         * Action of the local broadcast sent only after a registration submission succeeds.
         */
        const val SETUP_STEP_REGISTRATION_DONE_EVENT =
            "com.telteren.meetingowl.SETUP_STEP_REGISTRATION_DONE_EVENT"
    }

    @Suppress("unused")
    enum class OptInState(val value: String) {
        USER_OPTED_IN("UserOptedIn"),
        USER_OPTED_OUT("UserOptedOut"),
        USER_NOT_GIVEN_CHOICE("UserNotGivenChoice")
    }

    @Suppress("unused")
    enum class OptDefaultState(val value: String) {
        OPT_IN("In"),
        OPT_OUT("Out"),
        NOT_SHOWN("NotShown")
    }

    /**
     * Visible only while the existing-registration check is running.
     */
    private var progressBar: ProgressBar? = null
    /**
     * The toast and progress dialog are held so hideRegistrationProgressIndicator can close both;
     * they are nulled afterwards, so a second hide does nothing.
     */
    private var regToast: Toast? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Set once the done screen is shown; it changes what back press does.
     */
    private var registrationDone: Boolean = false

    /**
     * Stays null for owls that skip the country screens, because only onFinishCountrySelection
     * assigns it first.
     */
    private var dataSharingChoice: OptInState? = null
    /**
     * Defaulted to the device locale the first time the country screen opens.
     */
    override var selectedCountry: Locale? = null

    override fun getSetupStep(): OwlSetupStep = OwlSetupStep.REGISTER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_container)
        actionBar?.title = resources.getString(R.string.register_activity_title)

        mixpanelTrack("REG:Start")

        progressBar = findViewById(R.id.setup_progress_bar)
        progressBar?.visibility = View.GONE

        startNewRegistration()
    }

    /**
     * Returning false means no options menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onBackPressed() {
        // After the done screen, back press finishes setup instead of returning to the submitted
        // form.
        if (registrationDone) {
            finishSetup()
        } else {
            super.onBackPressed()
        }
    }

    fun startNewRegistration() {
        // A null result means validateCurrentOwl has already shown the error dialog, so there is
        // nothing more to do here.
        val owl = validateCurrentOwl() ?: return
        progressBar?.visibility = View.VISIBLE

        // done handles the answer, ensure hides the spinner on either outcome, and recover handles
        // failures. A BarnServiceError with code 509 logs the 509 event and opens the dialog; any
        // other throwable has a null code, logs no code event and opens the dialog as a 500.
        BarnService().checkExistingRegistration(owl)
            .done { isRegistered ->
                if (isRegistered) {
                    mixpanelTrack("REG:Success>AlreadyRegistered")
                    showNextSetupStep()
                } else {
                    showNextRegistrationStep()
                }
            }
            .ensure {
                progressBar?.visibility = View.GONE
            }
            .recover { throwable ->
                val exception = throwable as? BarnServiceError
                val code = exception?.code

                when (code) {
                    500 -> mixpanelTrack("REG:Failure>ServerError500")
                    509 -> mixpanelTrack("REG:Failure>ServerError509")
                    else -> {}
                }

                showServerError(code ?: 500).done { which ->
                    when (which) {
                        // Retry reruns the whole check with a new promise chain.
                        DialogInterface.BUTTON_NEUTRAL -> startNewRegistration()
                        DialogInterface.BUTTON_POSITIVE -> backToNearbyActivity()
                    }
                }
            }
    }

    private fun validateCurrentOwl(): Owl? {
        if (currentOwl != null) {
            return currentOwl
        }

        mixpanelTrack("DEBUG:REG:Warning>currentOwlWasNull")

        // Falls back to the app-level owl when this activity has none.
        val owlApp = application as? OwlApp
        currentOwl = owlApp?.currentOwlOrPair

        if (currentOwl != null) {
            return currentOwl
        }

        mixpanelTrack("DEBUG:REG:Warning>currentOwlWasNullAgain")

        (currentOwl as? OwlBLEInterface)?.disconnect()

        // The dialog resolves later, but null is returned now so the caller stops; retrying from
        // the dialog restarts the check.
        showServerError(500).done { which ->
            when (which) {
                DialogInterface.BUTTON_NEUTRAL -> startNewRegistration()
                DialogInterface.BUTTON_POSITIVE -> backToNearbyActivity()
            }
        }

        return null
    }

    private fun showNextRegistrationStep() {
        val owlVersion = currentOwl?.owlVersion ?: return
        // Version 2 owls go through country selection first. Others open the form as the first
        // screen, without a back stack entry.
        if (owlVersion == 2) {
            showSetupCountry()
        } else {
            showRegistrationForm(false)
        }
    }

    fun showServerError(code: Int): Promise<Int> {
        if (isFinishing) {
            // no dialog can be shown; resolve with a value that matches no button
            return Promise.value(-1000)
        }

        mixpanelTrack("REG:Failure>ServerError$code")
        // pending gives a pair: first is the promise handed back to the caller, second is the
        // resolver that a button click fulfills. Because the dialog cannot be cancelled, only the
        // two buttons settle it.
        val promiseTemplate = Promise.pending<Int>()

        AlertDialog.Builder(this)
            .setTitle(R.string.alert_dialog_title_error)
            .setCancelable(false)
            .setMessage(getString(R.string.alert_dialog_register_server_error))
            .setPositiveButton(R.string.dialog_go_back_button) { dialog, which ->
                dialog.dismiss()
                promiseTemplate.second.fulfill(which) // button click triggers this.
            }
            .setNeutralButton(R.string.dialog_retry_button) { dialog, which ->
                dialog.dismiss()
                promiseTemplate.second.fulfill(which) // button click triggers this.
            }
            .create().show()

        return promiseTemplate.first
    }

    private fun showNextSetupStep() {
        // The step is marked complete before moving on, so the next step sees it finished.
        setStepComplete()
        proceed()
    }

    private fun showSetupCountry() {
        mixpanelTrack("COUNTRY:Start")
        // Keeps an earlier pick if the user comes back to this screen.
        if (selectedCountry == null) {
            selectedCountry = Locale.getDefault()
        }
        // Not on the back stack, so popping fragments never returns past the country screen.
        showFragment(SetupCountryFragment(), false)
    }

    private fun showSetupCountryList() {
        mixpanelTrack("COUNTRYLIST:Start")
        showFragment(SetupCountryListFragment())
    }

    private fun showPrivacyCompliance() {
        mixpanelTrack("DATASHARING:Start")
        showFragment(SetupPrivacyComplianceFragment())
    }

    private fun showRegistrationForm(addToBackStack: Boolean = true) {
        // Email opt-out is allowed unless the country code is on the configured no-opt-out list.
        // If the list holds "XX" and the code is "XX", allowOptOutOfEmail is false. A null code
        // always allows opt-out.
        val noOptOutCountryCodes = ConfigurationManager.config.emailCompliance().noOptOutCountryCodes

        // Version 2 owls use the user's pick; others use the device locale's country.
        val countryCode = if (currentOwl?.owlVersion == 2) {
            selectedCountry?.country
        } else {
            Locale.getDefault().country
        }

        val allowOptOutOfEmail = (countryCode == null || !noOptOutCountryCodes.contains(countryCode))
        val registerFormFragment = RegisterFormFragment()
        val args = Bundle().also {
            it.putBoolean(RegisterFormFragment.ALLOW_OPT_OUT_OF_EMAIL_ARG, allowOptOutOfEmail)
        }
        registerFormFragment.arguments = args

        showFragment(registerFormFragment, addToBackStack)
    }

    private fun showRegistrationDone() {
        // Set before the fragment swap so that any later back press ends setup.
        registrationDone = true
        showFragment(RegisterDoneFragment())
    }

    private fun showFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        // No transaction is committed once the activity is finishing.
        if (isFinishing) { return }

        val fragmentTransaction = fragmentManager.beginTransaction()
            .replace(R.id.container, fragment)

        if (addToBackStack) {
            // The fragment class name is used as the back stack entry name.
            fragmentTransaction.addToBackStack(fragment.javaClass.name)
        }

        fragmentTransaction.commit()
    }

    private fun showRegistrationProgressIndicator() {
        regToast = Toast.makeText(this, R.string.toast_registering_owl, Toast.LENGTH_LONG)
        regToast?.show()
        // The trailing true and false make the dialog indeterminate and not cancelable.
        progressDialog = ProgressDialog.show(this,
            resources.getString(R.string.progress_dialog_register_title),
            resources.getString(R.string.progress_dialog_register_body),
            true, false)
    }

    fun hideRegistrationProgressIndicator() {
        progressDialog?.dismiss()
        progressDialog = null
        regToast?.cancel()
        regToast = null
    }

    override fun onSelectCountry() {
        mixpanelTrack("COUNTRYLIST:Start")
        showSetupCountryList()
    }

    override fun onCountrySelected(locale: Locale) {
        this.selectedCountry = locale
        // Pops the country list, which was added with a back stack entry, and returns to the
        // country screen.
        fragmentManager.popBackStack() // go back out of the select country menu
    }

    override fun onFinishCountrySelection() {
        // Reset on each pass so an earlier consent choice does not survive a change of country.
        dataSharingChoice = OptInState.USER_NOT_GIVEN_CHOICE

        val privacyConfig = ConfigurationManager.config.privacyCompliance()
        // Only countries on the required-compliance list see the consent screen; all others go
        // straight to the form.
        if (selectedCountry?.country != null &&
            privacyConfig.requiredComplianceCountryCodes.contains(selectedCountry?.country)
        ) {
            showPrivacyCompliance()
        } else {
            // show the reg form with email opt in
            showRegistrationForm()
        }
    }

    override fun onShareData(share: Boolean) {
        if (share) {
            mixpanelTrack("DATASHARING:ShareButtonPressed")
            dataSharingChoice = OptInState.USER_OPTED_IN
        } else {
            mixpanelTrack("DATASHARING:DontShareButtonPressed")
            dataSharingChoice = OptInState.USER_OPTED_OUT
        }

        // Warn user if they have opted out and their Owl doesn't support the data sharing choice.
        if (!share) {
            // != true also treats a null owl as lacking support, so the warning is shown.
            if (currentOwl?.isDataSharingChoiceSupported() != true) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.setup_data_sharing_required_update_title)
                    .setCancelable(false)
                    .setMessage(R.string.setup_data_sharing_required_update_message)
                    .setPositiveButton(R.string.dialog_continue_button) { dialog, _ ->
                        mixpanelTrack("DATASHARING:UserUnderstandsOwlUpdateRequiredSinceFirmwareBelow2.5")
                        dialog.dismiss()
                        showRegistrationForm()
                    }.create().show()
                // Returning here means the form opens only from the dialog's continue button.
                return
            }
        }

        // follow up with the reg form with email opt in
        showRegistrationForm()
    }

    override fun submitRegistration(
        name: String,
        company: String,
        email: String,
        emailOptInState: OptInState,
        emailOptInDefault: OptDefaultState
    ): Promise<Unit> {
        // The failed promise lets the form's caller stop; validateCurrentOwl has already shown the
        // error dialog.
        val owl = validateCurrentOwl() ?: return Promise(IllegalStateException("Current owl is null"))

        var appVersion = "UNKNOWN"
        // If the package lookup throws, the version stays "UNKNOWN".
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            appVersion = packageInfo.versionName
        } catch (ignored: Throwable) {
        }

        val language = Locale.getDefault()
        val form = RegistrationForm(
            name,
            company,
            email,
            emailOptInState,
            emailOptInDefault,
            appVersion,
            language,
            selectedCountry,
            dataSharingChoice
        )

        mixpanelTrack("REG:Submit")
        showRegistrationProgressIndicator()
        // Captures this submission's dialog so that ensure can tell it apart from one opened by a
        // retry.
        val shownProgressDialog = progressDialog

        // map runs only after the server accepts the form. It forwards the country and consent to
        // owls that support them. USER_NOT_GIVEN_CHOICE or null sends no data-sharing setting.
        return BarnService().submitRegistration(owl, form)
            .map {
                // pass the country and data sharing choice on to the owl
                if (!owl.isDataSharingChoiceSupported()) return@map

                val dataSharingOwl = owl as? OwlDataSharingOptionsInterface
                if (dataSharingOwl != null) {
                    if (selectedCountry?.country != null) {
                        dataSharingOwl.setCountryCode(selectedCountry!!.country)
                    }
                    when (dataSharingChoice) {
                        OptInState.USER_OPTED_IN -> dataSharingOwl.setDataSharing(true)
                        OptInState.USER_OPTED_OUT -> dataSharingOwl.setDataSharing(false)
                        else -> {}
                    }
                }
            }
            .recover { throwable ->
                hideRegistrationProgressIndicator()
                // A throwable that is not a BarnServiceError is reported as code 500.
                showServerError((throwable as? BarnServiceError)?.code ?: 500)
                    .thenMap { which ->
                        if (which == DialogInterface.BUTTON_NEUTRAL)
                            submitRegistration(name, company, email, emailOptInState, emailOptInDefault)

                        // the original chain always fails; a retry runs as a separate submission
                        throw throwable
                    }

            }
            .done {
                // Reached only on success, because recover always rethrows.
                setStepComplete()
                mixpanelTrack("REG:Success")
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(SETUP_STEP_REGISTRATION_DONE_EVENT))
                showRegistrationDone()
            }
            .ensure {
                // This runs on both success and failure. The recover step also hides the indicator
                // earlier so the error dialog is not covered; hiding twice does nothing because
                // the fields are nulled. An indicator shown since then belongs to a retry, which
                // hides its own.
                if (progressDialog === shownProgressDialog) hideRegistrationProgressIndicator()
            }
    }

    override fun finishSetup() {
        // Marking the step complete is not needed here, because the success handler of
        // submitRegistration already did so.
        proceed()
    }
}
