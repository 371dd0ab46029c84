package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS network, which is a device and not rebuilt. MicroEmulator's
 * Connector opens this class for sms:// URLs. A sent message is delivered the only way a
 * stand-in can: its address and text are written to standard output, one line per message.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        System.out.println(text.address + " " + text.payload);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
