/*
 * Contract holding a nullable selected country locale and the country selection callbacks.
 */
package com.telteren.meetingowl.activity

import java.util.Locale

interface SetupCountryDelegate {

    var selectedCountry: Locale?

    fun onCountrySelected(locale: Locale)
    fun onFinishCountrySelection()
    fun onSelectCountry()
}
