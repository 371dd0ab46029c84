package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 (Wireless Messaging API) type, which no registry serves: only the
 * members this game calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
