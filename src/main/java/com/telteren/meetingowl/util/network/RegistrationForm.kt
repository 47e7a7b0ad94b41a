/*
 * Data class bundling a user's name, company and email with opt-in states, app version, two
 * optional country locales and an optional data-sharing choice.
 */
package com.telteren.meetingowl.util.network

import com.telteren.meetingowl.activity.RegisterActivity
import java.util.Locale

data class RegistrationForm(
  val name: String,
  val company: String,
  val email: String,
  val emailOptInState : RegisterActivity.OptInState,
  val emailOptDefaultState : RegisterActivity.OptDefaultState,
  val appVersion: String,
  val appLocationCountry: Locale?,
  val owlLocationCountry: Locale?,
  val owlDataSharingChoice: RegisterActivity.OptInState?
)
