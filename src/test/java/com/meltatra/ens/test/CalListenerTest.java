package com.meltatra.ens.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.ens.Child;
import com.meltatra.ens.jms.EnsTopicConnFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * CalListener as a subscriber's listener fetches the notified event from the
 * calendar stand-in; calserver.example reaches it through stubs/hosts.
 */
public class CalListenerTest {

    /** A broken close can leave a logout waiting forever. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void printsTheNotificationThenTheFetchedEvent() throws Exception {
        Child ens = Child.ensServer();
        Child wcap = new Child(null, "stubs/WcapServer.java");
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The listener fetches from port 8081, so the stub must be listening before anything
            // is published.
            wcap.awaitPort(8081);
            // System.out is swapped before the CalListener is built with it, so the listener
            // prints into the buffer; autoflush lets await see lines as they arrive.
            System.setOut(new PrintStream(out, true));
            TopicConnection connection = new EnsTopicConnFactory("test",
                "localhost", ens.port, null).createTopicConnection();
            TopicSession session = connection.createTopicSession(false,
                TopicSession.AUTO_ACKNOWLEDGE);
            String topic = "enp:///ics/caleventmodify";
            session.createSubscriber(session.createTopic(topic))
                .setMessageListener(new CalListener(System.out, "c1", topic));
            TopicPublisher publisher = session.createPublisher(null);
            publisher.publish(session.createTopic(topic
                + "?calid=testuser&uid=meeting-1@calserver.example&rid=0"),
                session.createTextMessage("changed"));
            await(out, "SUMMARY: Team meeting");
            publisher.publish(session.createTopic(topic
                + "?calid=testuser&uid=nosuch&rid=0"),
                session.createTextMessage("gone"));
            // For an unknown uid the stub returns no event and errno 1.
            await(out, "X-NSCP-WCAP-ERRNO: 1");
            session.close();
            connection.close();

            String text = out.toString();
            assertTrue(text, text.indexOf("Body:\n\nchanged")
                < text.indexOf("Trying URL: http://calserver.example:8081/login.wcap"));
            assertTrue(text, text.contains("Body:\n\ngone"));
            // Splitting with limit -1 gives one piece more than there are matches, so exactly one
            // SUMMARY means the failed fetch printed no event.
            assertEquals(text, 1, text.split("SUMMARY:", -1).length - 1);
        }
        finally {
            System.setOut(stdout);
            ens.stop();
            wcap.stop();
        }
    }

    /**
     * Polls every 100 ms, up to 200 times, then asserts with the whole output as the message.
     */
    private static void await(ByteArrayOutputStream out, String text)
        throws InterruptedException {
        for (int i = 0; i < 200 && !out.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.toString(), out.toString().contains(text));
    }
}
