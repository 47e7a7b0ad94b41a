/*
 * RegisterDoneFragment calls finishSetup on its host activity when its primary button is clicked.
 */
package com.telteren.meetingowl.activity

interface SetupRegistrationCompleteDelegate {

    fun finishSetup()

}
