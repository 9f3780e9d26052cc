package message;

/** Metadata of a message handed to a converter. */
public class MessageInfo {
}
