package com.meltatra.ens.test;

import com.meltatra.ens.jms.EnsTextMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * The EnsRigListener is the ENS implementation of the JMSMessageListener
 * interface.
 * This class is instantiated by the EnsRigSession.addSubscriber() method.
 */
public class EnsRigListener implements MessageListener {
OutputStream _output;

String _topicName;

String _sid;


public EnsRigListener(OutputStream out, String sid, String topicName) {
    _output = out;
    _sid = sid;
    _topicName = topicName;
}


/**
 * Prints the message, its JMS ID and type, each property, then the text body to the given stream.
 * The message must be an EnsTextMessage, because of the cast below.
 */
public void onMessage(Message msg) {
    String strMsg = msg.toString();
    String msgType = "";
    String msgId = "";

    try {
        msgType = msg.getJMSType();
        msgId = msg.getJMSMessageID();

        Enumeration propertyNames = msg.getPropertyNames();
        // Throws ClassCastException for any other Message type, which the handlers below do not
        // catch.
        String ensBody = ((EnsTextMessage) msg).getText();

        // For debugging only
        _output.write(("RECV[" + _sid 
            + "," + _topicName
            + "]: \n\t" 
            + strMsg + "\n").getBytes());

        _output.write(("\tID:\t" 
            + msgId + "\n").getBytes());
        
        _output.write(("\tType:\t" 
            + msgType + "\n").getBytes());

        // Property values are printed with toString(), so a property with a null value throws
        // NullPointerException.
        while (propertyNames.hasMoreElements()) {
            String message;

            Object obj = propertyNames.nextElement();
            String name = obj.toString();
            Object value = msg.getObjectProperty(name);

            // Printing out the attribute for debugging only
            message = "\t" + name + ":\t" + value.toString() + "\n";
            _output.write(message.getBytes());
        }

        // push body of JMS message to the output stream
        String message = "\tBody:\n\n" + ensBody + "\n\n";
        // A JMSException or IOException anywhere stops printing partway through without any
        // report.
        _output.write(message.getBytes());

    }
    catch (JMSException e) {
    }
    catch (IOException e) {
    }
}

} // EnsRigListener
