/*
 * Keeps two sets of country codes in immutable holders that initialize replaces, and callers reach
 * them through the shared config instance. Before initialize runs, both sets are empty, so no
 * country is listed for either kind of compliance.
 */
package com.telteren.meetingowl.managers

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's compliance settings, read by initialize() from configuration.json, which ships with
 * the app.
 */
class ConfigurationManager {

    class EmailCompliance(val noOptOutCountryCodes: Set<String>)
    class PrivacyCompliance(val requiredComplianceCountryCodes: Set<String>)

    companion object {
        val config = ConfigurationManager()
    }

    private var emailCompliance = EmailCompliance(emptySet())
    private var privacyCompliance = PrivacyCompliance(emptySet())

    fun initialize() {
        // The !! throws if the resource is absent, and getJSONObject or getJSONArray throw on a
        // missing key. A missing privacy section throws after the email set has already been
        // replaced.
        val text = ConfigurationManager::class.java.getResourceAsStream("/configuration.json")!!
            .bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        emailCompliance = EmailCompliance(
            codes(json.getJSONObject("emailCompliance").getJSONArray("noOptOutCountryCodes")))
        privacyCompliance = PrivacyCompliance(
            codes(json.getJSONObject("privacyCompliance").getJSONArray("requiredComplianceCountryCodes")))
    }

    fun emailCompliance() = emailCompliance

    fun privacyCompliance() = privacyCompliance

    /**
     * Reading by index and collecting into a set folds any repeated code into one entry.
     */
    private fun codes(array: JSONArray): Set<String> = (0 until array.length()).map { array.getString(it) }.toSet()
}
