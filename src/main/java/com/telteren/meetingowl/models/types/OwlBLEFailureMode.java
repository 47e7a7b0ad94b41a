/*
 * Link failure categories by phase: connect, send, receive or disconnect, passed to onBLEFailure.
 */
package com.telteren.meetingowl.models.types;

public enum OwlBLEFailureMode {
    FAILED_TO_CONNECT,
    FAILED_TO_SEND,
    FAILED_TO_RECEIVE,
    FAILED_TO_DISCONNECT
}
