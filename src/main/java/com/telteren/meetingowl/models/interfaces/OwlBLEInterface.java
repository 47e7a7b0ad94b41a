/*
 * Device link contract: connect and disconnect, send an OwlCommand with a string-keyed value map,
 * and fetch an OwlAttribute.
 */
package com.telteren.meetingowl.models.interfaces;

import com.telteren.meetingowl.models.types.OwlAttribute;
import com.telteren.meetingowl.models.types.OwlCommand;

import java.util.Map;

public interface OwlBLEInterface {
void connect();
void disconnect();
void send(OwlCommand command, Map<String, ?> valueMap);
void fetchAttribute(OwlAttribute attribute);
}
