/*
 * Carries one ENS notification as a JMS TextMessage that is filled in through setters and read
 * back through getters. The body, JMS type and message ID are plain fields that start as null.
 * Properties share one table: setStringProperty and setIntProperty store values, importProperties
 * splits a url's parameter string into string properties, and getStringProperty, getObjectProperty
 * and getPropertyNames read them back.
 */
package com.meltatra.ens.jms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * ENS implementation of the JMSTextMessage interface.
 * 
 * <p>
 * Holds the text of an ENS notification, its JMS type and message ID, and
 * its properties in a table: the ENS header fields and the parameters of
 * the notification's url.
 * </p>
 */
public class EnsTextMessage implements TextMessage {

    /**
     * Body returned by getText; EnsTopicSession.createTextMessage sets it when the message is
     * made, and the publisher sends it as the notification payload.
     */
    String _text;

    String _type;

    String _messageID;

    /**
     * Keyed by property name, it holds String values from setStringProperty and importProperties
     * and Integer values from setIntProperty. Being a Hashtable, it rejects a null name or value
     * with NullPointerException, so a property can never be set to null.
     */
    Hashtable _properties = new Hashtable();

    public void setText(String text) throws JMSException {
        _text = text;
    }

    public String getText() throws JMSException {
        return _text;
    }

    public String getJMSType() throws JMSException {
        return _type;
    }

    public void setJMSType(String type) throws JMSException {
        _type = type;
    }

    public String getJMSMessageID() throws JMSException {
        return _messageID;
    }

    public void setJMSMessageID(String id) throws JMSException {
        _messageID = id;
    }

    public void setStringProperty(String name, String value)
        throws JMSException {
        // A later call with the same name replaces the earlier value, whatever type that value
        // had.
        _properties.put(name, value);
    }

    public void setIntProperty(String name, int value) throws JMSException {
        // Stored boxed, so getObjectProperty returns an Integer and getStringProperty returns its
        // decimal text: 42 reads back as "42".
        _properties.put(name, Integer.valueOf(value));
    }

    /**
     * Returns null for a property that is not set.
     */
    public String getStringProperty(String name) throws JMSException {
        Object value = _properties.get(name);
        // toString turns a stored Integer into text, so -3 becomes "-3", while a stored String
        // comes back unchanged.
        return value == null ? null : value.toString();
    }

    public Object getObjectProperty(String name) throws JMSException {
        // Returns the stored object itself, a String or an Integer, or null when the name has no
        // entry.
        return _properties.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException {
        // Hashtable enumerates keys in no fixed order, so callers cannot rely on the order in
        // which properties were set or imported.
        return _properties.keys();
    }

    /**
     * Sets each name=value pair of a url's parameters, such as
     * "calid=a&uid=b", as a string property. A piece without '=' is skipped.
     */
    public void importProperties(String params) throws JMSException {
        // StringTokenizer skips empty pieces, so "a=1&&b=2" and a trailing '&' add nothing for the
        // empty parts, and an empty string sets no property.
        StringTokenizer toks = new StringTokenizer(params, "&");
        while (toks.hasMoreTokens()) {
            String pair = toks.nextToken();
            // Only the first '=' splits a piece, so "q=x=y" gives name q and value "x=y"; "=v"
            // gives an empty name and "k=" an empty value.
            int i = pair.indexOf('=');
            if (i != -1) {
                // Names and values are stored as written, with no url decoding, so "a%20b" stays
                // "a%20b"; a name that repeats keeps its last value.
                setStringProperty(pair.substring(0, i), pair.substring(i + 1));
            }
        }
    }

    public long getJMSTimestamp() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
        throw new JMSException("not implemented");
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException {
        throw new JMSException("not implemented");
    }

    public String getJMSCorrelationID() throws JMSException {
        throw new JMSException("not implemented");
    }

    public Destination getJMSReplyTo() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException {
        throw new JMSException("not implemented");
    }

    public Destination getJMSDestination() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSDestination(Destination destination) throws JMSException {
        throw new JMSException("not implemented");
    }

    public int getJMSDeliveryMode() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        throw new JMSException("not implemented");
    }

    public boolean getJMSRedelivered() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        throw new JMSException("not implemented");
    }

    public long getJMSExpiration() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSExpiration(long expiration) throws JMSException {
        throw new JMSException("not implemented");
    }

    public int getJMSPriority() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setJMSPriority(int priority) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void clearProperties() throws JMSException {
        throw new JMSException("not implemented");
    }

    public boolean propertyExists(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public byte getByteProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public short getShortProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public int getIntProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public long getLongProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public float getFloatProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public double getDoubleProperty(String name) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setBooleanProperty(String name, boolean value)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setShortProperty(String name, short value) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setLongProperty(String name, long value) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setFloatProperty(String name, float value) throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setDoubleProperty(String name, double value)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public void setObjectProperty(String name, Object value)
        throws JMSException {
        throw new JMSException("not implemented");
    }

    public void acknowledge() throws JMSException {
        throw new JMSException("not implemented");
    }

    public void clearBody() throws JMSException {
        throw new JMSException("not implemented");
    }
}
