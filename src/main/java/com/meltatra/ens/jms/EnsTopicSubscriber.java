package com.meltatra.ens.jms;

import com.meltatra.ens.gap.Gap;
import com.meltatra.ens.gap.GapMsg;
import com.meltatra.ens.gap.GapMsgListener;

import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * ENS implementation of the JMSTopicSubscriber interface.
 * 
 * <p>
 * An ENS notification is delivered as a JMSTextMessage. If the
 * TopicSubscriber has been created as a reliable subscriber (i.e. as a
 * DurableSubscriber) the receipt of the JMSTextMessage is acknowledged by
 * publishing an empty message onto the reverse topic built from the renl id
 * and the notification sequence number.
 * </p>
 */

public class EnsTopicSubscriber extends EnsMessageConsumer implements
    TopicSubscriber, GapMsgListener {

    Topic topic;

    String _renlUrl;

    TopicSession _topicSession;

    TopicPublisher _topicPublisher;

    boolean _reliable;

    MessageListener _ml;

    /**
     * Plain subscriber: no publisher or reverse-topic prefix is set up, so received notifications
     * are never acknowledged.
     */
    EnsTopicSubscriber(Gap gap, Topic topic) {
        super(gap);
        this.topic = topic;
        _reliable = false;
    }

    /**
     * Reliable subscriber: each delivered notification is acknowledged by publishing an empty text
     * message on a topic built from the renl id and the notification's sequence number.
     */
    EnsTopicSubscriber(Gap gap, Topic topic, String renlId,
        EnsTopicSession ensTopicSession) throws JMSException {
        super(gap);
        this.topic = topic;
        _topicSession = ensTopicSession;
        // The publisher has no default topic, so each acknowledgement names its own destination.
        _topicPublisher = ensTopicSession.createPublisher(null);
        _renlUrl = "anp:///anonymous:anonymous:" + renlId + "?rc=0" + "&"
            + "seqnum" + "=";
        _reliable = true;
    }

    public Topic getTopic() throws JMSException {
        return topic;
    }

    public boolean getNoLocal() throws JMSException {
        throw new JMSException("not implemented");
    }

    /**
     * An implementation of the standard JMSTopicSubscriber.
     * 
     * <p>
     * Sets the MessageListener onMessage callback for this
     * EnsTopicSubscriber. Messages are delivered automatically to the
     * subscriber via the supplied MessageListener.
     * </p>
     * 
     * @param listener
     *            The MessageListener to be invoked by this EnsTopicSubscriber.
     */
    public void setMessageListener(MessageListener listener)
        throws JMSException {
        // Call superclass operation.
        super.setMessageListener(listener);

        // Subscribe to notification delivery only if a valid message listener
        // has been set.
        if (listener != null)
            this.gConn.addListener(this);

        // With a null listener onMessage ignores notifications, but the registration with the
        // connection is not undone.
        _ml = listener;
    }


    /**
     * The implementation of the onMessage callback defined in the GapMsgListener
     * interface.
     * 
     * <p>
     * When notifications are received they are delivered to the registered
     * MessageListener if the notification's address starts with the Topic
     * Name set when this EnsTopicSubscriber was created.
     * </p>
     */
    public void onMessage(GapMsg msg) {
        // A null notification is passed on to the listener as null, and no acknowledgement is
        // sent.
        if (msg == null && _ml != null) {
            _ml.onMessage(null);
            return;
        }
        try {
            // If a MessageListener has been registered then pass received
            // messages to that EnsListener/MessageListener for processing.
            // Messages will only be passed to the registered EnsListener
            // if the received message's address starts with the JMSTopicName
            // property for this EnsTopicSubscriber object.

            if (_ml != null && msg.getAddress().startsWith(topic.getTopicName())) {
                // The address must look like "<uri>[?<params>]|<type>|<seqnum>". If type or
                // seqnum is missing, nextToken throws NoSuchElementException, which the
                // JMSException handler below does not catch.
                String addrURI = msg.getAddress();

                StringTokenizer toks = new StringTokenizer(addrURI, "|");
                String msgURI = toks.nextToken();
                String msgType = toks.nextToken();
                String msgNum = toks.nextToken();

                // Only the first two '?'-separated pieces are used; a uri without parameters
                // gives empty ones.
                toks = new StringTokenizer(msgURI, "?");
                String topicName = toks.nextToken();
                String topicParam = toks.hasMoreTokens() ? toks.nextToken() : "";

                EnsTextMessage jmsMsg = new EnsTextMessage();
                jmsMsg.setText(msg.getPayload());

                // Push Ens properties onto JMS message.
                jmsMsg.setStringProperty("ensMsgURI", topicName);
                jmsMsg.setStringProperty("ensMsgParam", topicParam);

                // Import Ens properties associated with topic to be message
                // properties
                jmsMsg.importProperties(topicParam);

                jmsMsg.setJMSType(msgType);
                // The message ID is "ID: " followed by the ENS transaction id.
                jmsMsg.setJMSMessageID("ID: " + msg.getTxnID());

                // Ens header fields
                jmsMsg.setStringProperty("ensMsgNum", msgNum);
                jmsMsg.setStringProperty("ensSessID", msg.getSessID());
                jmsMsg.setStringProperty("ensTxnID", msg.getTxnID());
                jmsMsg.setIntProperty("ensPayloadLen", msg.getLen());

                // Pass the newly created notification message to the
                // registered MessageListener.

                _ml.onMessage(jmsMsg);

                // Should we publish an ACK notification on the reverse topic.
                if (_reliable) {
                    // msgNum must start with "SEQ:". Those four characters are dropped, so
                    // "SEQ:17" is acknowledged on "...seqnum=17".
                    Topic t = _topicSession.createTopic(_renlUrl
                        + msgNum.substring("SEQ:".length()));
                    TextMessage rmsg = _topicSession.createTextMessage(null);
                    this._topicPublisher.publish(t, rmsg);
                }
            }
        }
        catch (JMSException e) {
            // A JMS failure while building, delivering or acknowledging drops the notification
            // and is reported here. A failure after the listener ran means no acknowledgement is
            // published.
            e.printStackTrace();
        }
    }

}
