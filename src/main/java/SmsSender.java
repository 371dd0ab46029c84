import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an SMS message to the given address.
 */
public final class SmsSender implements Runnable {

    public String address;
    public String message;

    public SmsSender(String message, String address) {
        this.message = message;
        this.address = address;
    }

    public final void run() {
        String url = "sms://" + this.address;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(url);
        } catch (Exception e) {
            System.out.println("Server connection could not be obtained");
            e.printStackTrace();
        }
        // If opening failed, connection is still null, so newMessage throws and is caught here,
        // and the close step is skipped.
        try {
            TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(url);
            textMessage.setPayloadText(this.message);
            connection.send(textMessage);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                System.out.println("Closing connection caught: ");
                e.printStackTrace();
            }
        }
    }
}
