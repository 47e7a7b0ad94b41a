/*
 * Asks the user for a passcode and reports the outcome through a CompletionHandlerInterface.
 */
package com.telteren.meetingowl.models.interfaces;

public interface PasscodePromptInterface {
    void promptUserForPasscode(CompletionHandlerInterface completion);
}
