/*
 * Wraps one JMS topic connection and session for the test driver, together with a single publisher
 * that has no fixed topic. Subscribing creates a subscriber whose listener prints each
 * notification to standard output, and records it by topic url so that it can be closed later.
 * Publishing sends a text message to the named topic. Topic objects are cached in a table shared
 * by all instances, which is filled only when a subscriber is added.
 */
package com.meltatra.ens.test;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class EnsRigSession {

    private TopicConnection _topicConnection;

    private TopicSession _topicSession;

    private EnsRigListener _listener;

    /**
     * Maps topic url to its subscriber, one entry per url; a later subscribe to the same url
     * replaces the entry.
     */
    private Hashtable _subscribers;

    private TopicPublisher _topicPublisher;

    private String _sid;

    // topics already created, keyed by topic url
    static Hashtable __topics = new Hashtable();


    public EnsRigSession(String sid,
        TopicConnection topicConnection, TopicSession topicSession)
        throws JMSException {

        _topicConnection = topicConnection;
        _topicSession = topicSession;
        // A publisher created with a null topic must be given the topic on each publish call,
        // which lets one publisher serve every topic url.
        _topicPublisher = _topicSession.createPublisher(null);
        _subscribers = new Hashtable();
        _sid = sid;
    }

    // reuse a previously registered topic, or create a new one
    private static Topic getTopic(TopicSession session, 
        String topicUrl) throws JMSException {
            // Only addSubscriber stores into the cache; a topic first used by publish is created
            // anew each time until someone subscribes to it.
            Topic topic = (Topic)__topics.get(topicUrl);
            if (topic == null)
                topic = session.createTopic(topicUrl);
            return topic;
        }
        
    public TopicSession getTopicSession() {
        return _topicSession;
    }


    public TopicConnection getTopicConnection() {
        return _topicConnection;
    }


    /**
     * The publisher and session are closed before the connection that owns them.
     */
    public void close() throws JMSException {
        _topicPublisher.close();
        _topicSession.close();
        _topicConnection.close();
    }


    public void addSubscriber(String topicUrl) throws JMSException {
        // support for finding a prior registered topic id.
        Topic topic = getTopic(_topicSession,topicUrl);

        TopicSubscriber topicSubscriber =
            _topicSession.createSubscriber(topic);
        topicSubscriber.setMessageListener(
            new EnsRigListener(System.out, _sid, topicUrl));
        // The same topic object is stored in the static cache, so other sessions reuse it for this
        // url.
        _subscribers.put(topicUrl, topicSubscriber);

        // hash a copy of this topic for future use..
        __topics.put(topicUrl, topic);
    }

    public void addSubscriber(String topicUrl, String renlId) throws JMSException {
        // support for finding a prior registered topic id.
        Topic topic = getTopic(_topicSession,topicUrl);

        // renlId is passed as the JMS durable subscription name.
        TopicSubscriber topicSubscriber =
            _topicSession.createDurableSubscriber(topic, renlId);
            
        topicSubscriber.setMessageListener(
            new EnsRigListener(System.out, _sid, topicUrl));
        _subscribers.put(topicUrl, topicSubscriber);
            
        // hash a copy of this topic for future use..
        __topics.put(topicUrl, topic);
    }


    public void removeSubscriber(String topicUrl) throws JMSException {
        TopicSubscriber topicSubscriber;
        topicSubscriber =
            (TopicSubscriber) _subscribers.get(topicUrl);
        // An unknown url is ignored rather than reported.
        if (topicSubscriber != null) {
            _subscribers.remove(topicUrl);
            topicSubscriber.close();
        }
    }


    public void publish(String topicUrl, String msgText) throws JMSException {

        // support for finding a prior registered topic id.
        Topic topic = getTopic(_topicSession,topicUrl);

        TextMessage msg = _topicSession.createTextMessage(msgText);

        msg.setText(msgText);
        _topicPublisher.publish(topic, msg);
    }
}
