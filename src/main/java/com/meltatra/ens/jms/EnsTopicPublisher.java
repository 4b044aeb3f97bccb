/*
 * Sends JMS text messages as ENS notifications over a Gap shared with its session. The session
 * creates it with a Gap and a default topic. publish(message) forwards to publish(topic, message),
 * which builds the notification address from the topic name and writes the message text through
 * Gap.writeData.
 */
package com.meltatra.ens.jms;

import com.meltatra.ens.gap.Gap;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * ENS implementation of the JMSTopicPublisher interface.
 * 
 * <p>
 * A published TextMessage is written to the GAP connection as an ENS
 * notification (ntfy) on the topic's url, its text as the content. The
 * write does not wait for the server's reply.
 * </p>
 */
public class EnsTopicPublisher implements TopicPublisher {

    /**
     * Shared with the connection and its sessions; this class only writes to it.
     */
    Gap _gap;

    /**
     * Default topic for the one-argument publish; a topic passed to the two-argument form is used
     * for that call only and is not stored.
     */
    Topic _topic;

    EnsTopicPublisher(Gap gap, Topic topic) {
        _gap = gap;
        _topic = topic;
    }

    public void publish(Message message) throws JMSException {
        publish(_topic, message);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        try {
            _gap.writeData(topic.getTopicName() + "|ntfy|00000000",
                ((TextMessage) message).getText(), false);
        }
        catch (IOException | InterruptedException e) {
            // IOException and InterruptedException from the write become a JMSException that
            // carries their toString text.
            throw new JMSException(e.toString());
        }
    }

    /**
     * Nothing to release: the GAP connection belongs to the TopicConnection.
     */
    public void close() throws JMSException {
    }

    public Topic getTopic() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void publish(Message message, int deliveryMode, int priority,
        long timeToLive) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void publish(Topic topic, Message message, int deliveryMode,
        int priority, long timeToLive) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        throw new JMSException("not implemented");
    }

    public boolean getDisableMessageID() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setDisableMessageTimestamp(boolean value)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        throw new JMSException("not implemented");
    }

    public int getDeliveryMode() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setPriority(int defaultPriority) throws JMSException {
        throw new JMSException("not implemented");
    }

    public int getPriority() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        throw new JMSException("not implemented");
    }

    public long getTimeToLive() throws JMSException {
        throw new JMSException("not implemented");
    }

    public Destination getDestination() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void send(Message message) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void send(Message message, int deliveryMode, int priority,
        long timeToLive) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void send(Destination destination, Message message)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public void send(Destination destination, Message message,
        int deliveryMode, int priority, long timeToLive) throws JMSException {
        throw new JMSException("not implemented");
    }
}
