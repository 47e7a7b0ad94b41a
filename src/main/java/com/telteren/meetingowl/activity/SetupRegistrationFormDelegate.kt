/*
 * Submits name, company, email and the email opt-in state plus its default, returning a
 * Promise<Unit>.
 */
package com.telteren.meetingowl.activity

import com.elvivan.promisekt.Promise

interface SetupRegistrationFormDelegate {

    fun submitRegistration(
        name: String,
        company: String,
        email: String,
        emailOptInState: RegisterActivity.OptInState,
        emailOptInDefault: RegisterActivity.OptDefaultState
    ): Promise<Unit>

}
