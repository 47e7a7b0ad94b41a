package com.telteren.meetingowl

import android.util.Log
import errors.SuppressibleException
import exceptions.UndeliverableException

// Global error handler: only undeliverable errors caused by a suppressible failure are
// logged and swallowed; everything else is rethrown.
internal object UndeliverableErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val undeliverable = error as? UndeliverableException
            ?: throw error

        // Only the direct cause is checked, so a SuppressibleException nested deeper inside the
        // cause chain is still rethrown.
        if (undeliverable.cause is SuppressibleException) {
            Log.d("MeetingOwlApp", "Suppressed UndeliverableException: $undeliverable")
            return
        }

        throw error
    }
}
