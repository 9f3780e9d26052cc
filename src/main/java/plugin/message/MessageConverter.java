/*
 * Turns a payload into another object, given the message's MessageInfo.
 */
package plugin.message;

import message.MessageInfo;

public interface MessageConverter {
    Object convert(Object payload, MessageInfo messageInfo);
}
