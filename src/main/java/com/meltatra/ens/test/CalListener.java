package com.meltatra.ens.test;

import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * CalListener is a simple class for testing purposes. It prints out
 * notifications it receives via an EnsTopicConnection and performs a new WCAP
 * request using wcap client support code (WCAPHttpSession) to fetch the
 * event named by the notification.
 */
public class CalListener extends EnsRigListener {
    public CalListener(OutputStream out, String sessionId, String topicName) {
        super(out, sessionId, topicName);
    }

    /**
     * Prints the notification first, then fetches the event it names from the calendar server
     * using its uid, calid and rid properties.
     */
    public void onMessage(Message msg) {
        // first print out the notification
        super.onMessage(msg);
        try {
            // parse selected fields out of notifications
            String pubId = msg.getStringProperty("uid");
            String calId = msg.getStringProperty("calid");
            String requestId = msg.getStringProperty("rid");

            // All the work happens in the constructor, and the object is not kept. Absent
            // properties come back as null and are sent as the text "null".
            new WCAPHttpSession("calserver.example", 8081,
                "testuser", "PASSWORD_PLACEHOLDER", calId, pubId, requestId);
        }
        catch (JMSException e) {
        }
    } // onMessage
} // CalListener
