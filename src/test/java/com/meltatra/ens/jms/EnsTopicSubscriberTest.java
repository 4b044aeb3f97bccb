package com.meltatra.ens.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meltatra.ens.Child;
import com.meltatra.ens.gap.GapMsg;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Which notifications a subscriber hands to its listener, what the message
 * holds, and the acknowledgement of a durable subscriber.
 */
public class EnsTopicSubscriberTest {

    /** A broken close can leave a logout waiting forever. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    Child server;

    TopicConnection connection;

    TopicSession session;

    @Before
    public void connect() throws Exception {
        server = Child.ensServer();
        connection = new EnsTopicConnFactory("test", "localhost", server.port,
            null).createTopicConnection();
        session = connection.createTopicSession(false,
            TopicSession.AUTO_ACKNOWLEDGE);
    }

    @After
    public void disconnect() throws Exception {
        session.close();
        connection.close();
        server.stop();
    }

    @Test
    public void routesOnlyItsTopicsNotificationsUntilClosed() throws Exception {
        Vector got = new Vector();
        EnsTopicSubscriber subscriber = (EnsTopicSubscriber) session
            .createSubscriber(session.createTopic("enp:///ics/alarm"));
        subscriber.setMessageListener(got::add);
        // The third argument, 6, is the length of "hello!", and the address has the form
        // url?params|verb|number.
        GapMsg alarm = new GapMsg("7", "12", 6, "enp:///ics/alarm?calid=a&uid=b|ntfy|SEQ:3", "hello!");
        subscriber.onMessage(alarm);
        subscriber.onMessage(new GapMsg("7", "14", 0, "enp:///ics/other?calid=a|ntfy|SEQ:4", null));
        subscriber.onMessage(new GapMsg("7", "16", 0, "AOK", null));

        // Only the alarm is handed on: the notification for another topic and the bare AOK reply
        // are dropped.
        assertEquals(1, got.size());
        TextMessage msg = (TextMessage) got.get(0);
        assertEquals("hello!", msg.getText());
        assertEquals("ntfy", msg.getJMSType());
        // The message ID comes from the second GapMsg argument, and the address splits at '?' and
        // '|' into the URI, parameters, verb and number checked below.
        assertEquals("ID: 12", msg.getJMSMessageID());
        assertEquals("a", msg.getStringProperty("calid"));
        assertEquals("b", msg.getStringProperty("uid"));
        assertEquals("enp:///ics/alarm", msg.getStringProperty("ensMsgURI"));
        assertEquals("calid=a&uid=b", msg.getStringProperty("ensMsgParam"));
        assertEquals("SEQ:3", msg.getStringProperty("ensMsgNum"));
        assertEquals(6, msg.getObjectProperty("ensPayloadLen"));
        assertNull(msg.getStringProperty("rid"));
        // An address without parameters is still delivered.
        subscriber.onMessage(new GapMsg("7", "18", 4, "enp:///ics/alarm|ntfy|SEQ:5", "bare"));
        assertEquals("bare", ((TextMessage) got.get(1)).getText());

        subscriber.close();
        // Once the subscriber is closed, the same alarm no longer reaches the listener, so the
        // count stays at two.
        subscriber.onMessage(alarm);
        assertEquals(2, got.size());
    }

    @Test
    public void durableSubscriberAcknowledgesOnItsRenlTopic() throws Exception {
        BlockingQueue acks = new LinkedBlockingQueue();
        // The acknowledgement of a durable subscriber named renl1 goes out on this anp topic, so a
        // plain subscriber there collects it.
        session.createSubscriber(
            session.createTopic("anp:///anonymous:anonymous:renl1"))
            .setMessageListener(acks::add);
        EnsTopicSubscriber durable = (EnsTopicSubscriber) session
            .createDurableSubscriber(session.createTopic("enp:///ics/alarm"),
                "renl1");
        durable.setMessageListener(m -> { });
        // SEQ:17 becomes seqnum=17 in the acknowledgement's parameters.
        durable.onMessage(new GapMsg("7", "12", 5, "enp:///ics/alarm?calid=a|ntfy|SEQ:17", "hello"));

        // The acknowledgement travels through the server, so the test waits for it rather than
        // reading it at once.
        TextMessage ack = (TextMessage) acks.poll(10, TimeUnit.SECONDS);
        assertEquals("anp:///anonymous:anonymous:renl1",
            ack.getStringProperty("ensMsgURI"));
        assertEquals("rc=0&seqnum=17", ack.getStringProperty("ensMsgParam"));
        assertNull(ack.getText());
    }
}
