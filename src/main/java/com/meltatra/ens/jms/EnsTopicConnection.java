/*
 * Wraps one connected Gap as a JMS TopicConnection. The factory hands in a Gap that has already
 * done its socket handshake. createTopicSession gives each new session that same Gap, and close
 * shuts it for all of them. Sessions are not tracked here, so closing the connection does not
 * close them; the example program closes its session before the connection.
 */
package com.meltatra.ens.jms;

import com.meltatra.ens.gap.Gap;

import java.io.IOException;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * ENS implementation of the JMSTopicConnection interface: one GAP
 * connection, shared by the sessions created on it.
 */
public class EnsTopicConnection implements TopicConnection {

    /**
     * The one Gap behind this connection, also held by every session, subscriber and publisher
     * created from it.
     */
    Gap _gap;

    EnsTopicConnection(Gap gap) {
        _gap = gap;
    }

    public TopicSession createTopicSession(boolean transacted,
        int acknowledgeMode) throws JMSException {
        // transacted and acknowledgeMode are ignored. Each call returns a new session, so two
        // sessions write on the same Gap.
        return new EnsTopicSession(_gap);
    }

    /**
     * Logs out of the ENS server and closes the GAP connection.
     */
    public void close() throws JMSException {
        try {
            _gap.close();
        }
        catch (IOException | InterruptedException e) {
            // The cause survives only as the text of its toString, which is the exception class
            // and its message.
            throw new JMSException(e.toString());
        }
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic,
        String messageSelector, ServerSessionPool sessionPool,
        int maxMessages) throws JMSException {
        throw new JMSException("not implemented");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
        String subscriptionName, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("not implemented");
    }

    public Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public String getClientID() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setClientID(String clientID) throws JMSException {
        throw new JMSException("not implemented");
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        throw new JMSException("not implemented");
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setExceptionListener(ExceptionListener listener)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public void start() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void stop() throws JMSException {
        throw new JMSException("not implemented");
    }

    public ConnectionConsumer createConnectionConsumer(
        Destination destination, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("not implemented");
    }
}
