/*
 * Link callbacks: connect, disconnect and reconnect-start events, failures tagged with an
 * OwlBLEFailureMode, attribute updates, and a success flag for each command's response.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlBLEFailureMode;
import com.telteren.meetingowl.models.types.OwlCommand;

public interface OwlListener {
    void onConnect();
    void onDisconnect();
    void onBLEFailure(OwlBLEFailureMode errorMode);
    void onReconnectStart();
    void onAttributeUpdate(OwlAttribute attribute);
    void onCommandResponse(OwlCommand command, boolean success);
}
