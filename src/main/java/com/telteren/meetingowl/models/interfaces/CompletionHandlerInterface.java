/*
 * Callback that receives one success flag when an asynchronous operation finishes.
 */
package com.telteren.meetingowl.models.interfaces;

public interface CompletionHandlerInterface {
    void completion(boolean success);
}
