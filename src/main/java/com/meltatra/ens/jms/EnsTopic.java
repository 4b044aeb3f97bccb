package com.meltatra.ens.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * ENS implementation of the JMSTopic interface: the topic name is the ENS
 * event reference url, such as enp:///ics/alarm.
 */
public class EnsTopic implements Topic {

    String _name;

    EnsTopic(String url) {
        _name = url;
    }

    public String getTopicName() throws JMSException {
        return _name;
    }

    public String toString() {
        return _name;
    }
}
