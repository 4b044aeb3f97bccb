package com.meltatra.ens.jms;

import com.meltatra.ens.gap.Gap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * ENS implementation of the JMSMessageConsumer interface.
 * 
 * <p>
 * Messages reach a consumer only through its MessageListener, which is
 * called on the reader thread of the GAP connection kept in gConn.
 * </p>
 */
public class EnsMessageConsumer implements MessageConsumer {

    Gap gConn;

    MessageListener _listener;

    EnsMessageConsumer(Gap gap) {
        gConn = gap;
    }

    public String getMessageSelector() throws JMSException {
        throw new JMSException("not implemented");
    }

    public MessageListener getMessageListener() throws JMSException {
        return _listener;
    }

    public void setMessageListener(MessageListener listener)
        throws JMSException {
        _listener = listener;
    }

    public Message receive() throws JMSException {
        throw new JMSException("not implemented");
    }

    public Message receive(long timeout) throws JMSException {
        throw new JMSException("not implemented");
    }

    public Message receiveNoWait() throws JMSException {
        throw new JMSException("not implemented");
    }

    /**
     * Clears the listener through setMessageListener, so that a subclass
     * drops its own copy too and ignores later notifications.
     */
    public void close() throws JMSException {
        setMessageListener(null);
    }
}
