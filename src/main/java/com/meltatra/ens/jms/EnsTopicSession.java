/*
 * Creates the topics, subscribers, publishers and text messages of one JMS session, all over the
 * Gap passed in by its connection. createSubscriber and createDurableSubscriber first write a
 * subscription request through the private subscribe method, and only then build and record the
 * subscriber. createTopic and createPublisher contact nothing. Subscribers and publishers are kept
 * in two vectors so that close can close each one.
 */
package com.meltatra.ens.jms;

import com.meltatra.ens.gap.Gap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * ENS implementation of the JMSTopicSession interface.
 * 
 * <p>
 * Subscribing writes a subs request on the GAP connection. No write waits
 * for the server's reply: once a listener is registered, the reader hands
 * every reply to the listeners instead of queueing it. Closing the session
 * closes every subscriber and publisher it made.
 * </p>
 */
public class EnsTopicSession implements TopicSession {

    /**
     * Shared with the connection and with every subscriber and publisher made here; close leaves
     * it open, and closing it is left to the connection.
     */
    Gap _gap;

    /**
     * EnsTopicSubscriber objects in creation order, read by close; a topic subscribed twice
     * appears twice.
     */
    Vector _subscribers = new Vector();

    Vector _publishers = new Vector();

    EnsTopicSession(Gap gap) {
        _gap = gap;
    }

    public Topic createTopic(String topicName) throws JMSException {
        return new EnsTopic(topicName);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        // The request is written before the subscriber exists, so if the write fails, the
        // JMSException leaves nothing recorded in _subscribers.
        subscribe(topic);
        EnsTopicSubscriber subscriber = new EnsTopicSubscriber(_gap, topic);
        _subscribers.addElement(subscriber);
        return subscriber;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException {
        subscribe(topic);
        // Writes the same subscription request as createSubscriber; the name and this session are
        // only handed on to the subscriber.
        EnsTopicSubscriber subscriber =
            new EnsTopicSubscriber(_gap, topic, name, this);
        _subscribers.addElement(subscriber);
        return subscriber;
    }

    private void subscribe(Topic topic) throws JMSException {
        try {
            _gap.writeData(topic.getTopicName() + "|subs|00000000", null,
                false);
        }
        catch (IOException | InterruptedException e) {
            throw new JMSException(e.toString());
        }
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        // No request is written here; the publisher writes only when publish is called.
        EnsTopicPublisher publisher = new EnsTopicPublisher(_gap, topic);
        _publishers.addElement(publisher);
        return publisher;
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        // The type and message ID stay null and no properties are set.
        EnsTextMessage msg = new EnsTextMessage();
        msg.setText(text);
        return msg;
    }

    public void close() throws JMSException {
        // Subscribers are closed before publishers. If one close throws, the loop stops there:
        // later subscribers and publishers stay open and both vectors keep their entries.
        for (Enumeration e = _subscribers.elements(); e.hasMoreElements();) {
            ((MessageConsumer) e.nextElement()).close();
        }
        for (Enumeration e = _publishers.elements(); e.hasMoreElements();) {
            ((MessageProducer) e.nextElement()).close();
        }
        // Emptying the vectors makes a second close do nothing, and lets the closed objects be
        // collected.
        _subscribers.clear();
        _publishers.clear();
    }

    public TopicSubscriber createSubscriber(Topic topic,
        String messageSelector, boolean noLocal) throws JMSException {
        throw new JMSException("not implemented");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name,
        String messageSelector, boolean noLocal) throws JMSException {
        throw new JMSException("not implemented");
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void unsubscribe(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public BytesMessage createBytesMessage() throws JMSException {
        throw new JMSException("not implemented");
    }

    public MapMessage createMapMessage() throws JMSException {
        throw new JMSException("not implemented");
    }

    public Message createMessage() throws JMSException {
        throw new JMSException("not implemented");
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        throw new JMSException("not implemented");
    }

    public ObjectMessage createObjectMessage(Serializable object)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public StreamMessage createStreamMessage() throws JMSException {
        throw new JMSException("not implemented");
    }

    public TextMessage createTextMessage() throws JMSException {
        throw new JMSException("not implemented");
    }

    public boolean getTransacted() throws JMSException {
        throw new JMSException("not implemented");
    }

    public int getAcknowledgeMode() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void commit() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void rollback() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void recover() throws JMSException {
        throw new JMSException("not implemented");
    }

    public MessageListener getMessageListener() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setMessageListener(MessageListener listener)
        throws JMSException {
        // Listeners are registered on each subscriber instead, as the example does with its
        // CalListener.
        throw new JMSException("not implemented");
    }

    /**
     * Runnable.run declares no JMSException.
     */
    public void run() {
        throw new UnsupportedOperationException("not implemented");
    }

    public MessageProducer createProducer(Destination destination)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public MessageConsumer createConsumer(Destination destination)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public MessageConsumer createConsumer(Destination destination,
        String messageSelector) throws JMSException {
        throw new JMSException("not implemented");
    }

    public MessageConsumer createConsumer(Destination destination,
        String messageSelector, boolean noLocal) throws JMSException {
        throw new JMSException("not implemented");
    }

    public Queue createQueue(String queueName) throws JMSException {
        throw new JMSException("not implemented");
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new JMSException("not implemented");
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new JMSException("not implemented");
    }
}
