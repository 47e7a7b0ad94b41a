/*
 * Single callback that receives a true or false data-sharing choice.
 */
package com.telteren.meetingowl.activity

interface SetupPrivacyComplianceDelegate {

    fun onShareData(share: Boolean)

}
