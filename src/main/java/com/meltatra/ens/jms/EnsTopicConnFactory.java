package com.meltatra.ens.jms;

import com.meltatra.ens.gap.Gap;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * ENS implementation of the JMSTopicConnectionFactory interface.
 * 
 * <p>
 * Each TopicConnection it creates is a new GAP connection to the ENS server
 * at host:port; the GAP traffic is written to the log stream, if one is
 * given.
 * </p>
 */
public class EnsTopicConnFactory implements TopicConnectionFactory {

    String _name;

    String _host;

    int _port;

    OutputStream _log;

    public EnsTopicConnFactory(String name, String host, int port,
        OutputStream log) {
        _name = name;
        _host = host;
        _port = port;
        _log = log;
    }

    public TopicConnection createTopicConnection() throws JMSException {
        try {
            Gap gap = new Gap(_host, _port, null, _log);
            gap.initSocketHandshake();
            return new EnsTopicConnection(gap);
        }
        catch (IOException | InterruptedException e) {
            throw new JMSException(e.toString());
        }
    }

    public TopicConnection createTopicConnection(String userName,
        String password) throws JMSException {
        throw new JMSException("not implemented");
    }

    public Connection createConnection() throws JMSException {
        throw new JMSException("not implemented");
    }

    public Connection createConnection(String userName, String password)
        throws JMSException {
        throw new JMSException("not implemented");
    }
}
