package com.meltatra.ens.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.ens.Child;
import com.meltatra.ens.jms.EnsTopicConnFactory;

import java.util.concurrent.TimeUnit;

import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The console tools EnsRig and EnsTest against the ENS stand-in, and the
 * parsing of the rig's command lines.
 */
public class EnsRigTest {

    /** A broken close can leave a logout waiting forever. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void rigDeliversAcknowledgesUnsubscribesAndLogsOut() throws Exception {
        Child server = Child.ensServer();
        Child rig = Child.program(null, "com.meltatra.ens.test.EnsRig",
            "" + server.port);
        try {
            rig.await(" *** EnsRig Ready", 1);
            for (int i = 1; i <= 3; i++) {
                // The reply line is the same for every login, so the i-th login waits until it has
                // appeared i times.
                type(rig, "login s" + i, ">> GAP/1.0 0 -1234", i);
            }
            type(rig, "subscribe s1 r1 enp:///ics/alarm", "|subs|", 1);
            type(rig, "rsub s2 r1 enp:///ics/alarm renl1", "|subs|", 2);
            // s3 listens on the topic where the durable subscription renl1 acknowledges.
            type(rig, "subscribe s3 r1 anp:///anonymous:anonymous:renl1", "|subs|", 3);
            // Two bodies appear, for s1 and s2, because s3 gets no alarm; the space before hello
            // is kept in the payload.
            type(rig, "publish s3 r1 enp:///ics/alarm?calid=a&uid=b hello", "Body:\n\n hello", 2);
            rig.await("RECV[s1,enp:///ics/alarm]", 1);
            rig.await("RECV[s2,enp:///ics/alarm]", 1);
            rig.await("\tensMsgParam:\trc=0&seqnum=1\n", 1);
            String out = rig.output();
            assertTrue(out, out.contains("RECV[s3,anp:///anonymous:anonymous:renl1]"));
            // Only the two alarm deliveries carry calid, uid and the alarm URI; the
            // acknowledgement's parameters are rc and seqnum.
            assertEquals(2, rig.count("\tcalid:\ta\n"));
            assertEquals(2, rig.count("\tuid:\tb\n"));
            assertEquals(2, rig.count("\tensMsgURI:\tenp:///ics/alarm\n"));

            rig.send("unsubscribe s1 r1 enp:///ics/alarm");
            // Unsubscribe has no output to wait for, so the pause lets it reach the server before
            // the next publication.
            Thread.sleep(500);
            type(rig, "ntfy s3 r1 enp:///ics/alarm?calid=a&uid=b again",
                "\tensMsgParam:\trc=0&seqnum=3\n", 1);
            // Leaves time for any stray delivery to s1 to print before the counts are taken.
            Thread.sleep(300);
            assertEquals(1, rig.count("Body:\n\n again"));
            assertEquals(1, rig.count("RECV[s1,"));

            type(rig, "logout s1", "|logo|", 1);
            // The fourth handshake reply overall shows that s1 can log in again after logging out.
            type(rig, "login s1", ">> GAP/1.0 0 -1234", 4);
            type(rig, "help", "Available commands", 1);
            // s9 is missing its rid and topic, so the rig reports the line and exits with 1.
            rig.send("subscribe s9");
            assertTrue(rig.process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(1, rig.process.exitValue());
            rig.await("invalid command line : subscribe s9", 1);
        }
        finally {
            rig.stop();
            server.stop();
        }
    }

    @Test
    public void rigTakesEveryPipedLineAndEndsWithItsInput() throws Exception {
        Child server = Child.ensServer();
        Child rig = Child.program(null, "com.meltatra.ens.test.EnsRig",
            "" + server.port);
        try {
            rig.send("login s1\nhelp");
            // Closing the rig's input is what ends it here, and both lines must have been taken
            // first.
            rig.process.getOutputStream().close();
            assertTrue(rig.process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, rig.process.exitValue());
            rig.await("Available commands", 1);
        }
        finally {
            rig.stop();
            server.stop();
        }
    }

    /** Types a line once the rig has read the one before, then waits for its effect. */
    private static void type(Child rig, String line, String shows, int times)
        throws Exception {
        rig.send(line);
        rig.await(shows, times);
    }

    @Test
    public void ensTestPrintsBothTopicsNotifications() throws Exception {
        Child server = Child.ensServer();
        Child ensTest = Child.program(null, "com.meltatra.ens.test.EnsTest",
            "localhost", "" + server.port);
        try {
            ensTest.await(" *** EnsTest Ready", 1);
            TopicConnection connection = new EnsTopicConnFactory("test",
                "localhost", server.port, null).createTopicConnection();
            TopicSession session = connection.createTopicSession(false,
                TopicSession.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = session.createPublisher(null);
            publisher.publish(session.createTopic("enp:///ics/caleventmodify?calid=c&uid=u"),
                session.createTextMessage("modified"));
            publisher.publish(session.createTopic("enp:///ics/alarm?calid=c&uid=v"),
                session.createTextMessage("ring"));
            session.close();
            connection.close();

            ensTest.await("Body:\n\nmodified", 1);
            ensTest.await("Body:\n\nring", 1);
            // Each topic's notification is printed exactly once, under its own label.
            assertEquals(1, ensTest.count("RECV[5555,enp:///ics/caleventmodify]"));
            assertEquals(1, ensTest.count("RECV[5556,enp:///ics/alarm]"));
            ensTest.send("help\nexit");
            assertTrue(ensTest.process.waitFor(10, TimeUnit.SECONDS));
            ensTest.await("Available commands", 1);
            assertEquals(0, ensTest.process.exitValue());
        }
        finally {
            ensTest.stop();
            server.stop();
        }
    }

    @Test
    public void parseFillsTheFieldsOfEachCommand() throws Exception {
        EnsRigCommand cmd = EnsRigCommand.parse("publish s1 r1 enp:///a?x=1 two words");
        assertEquals(EnsRigCommand.PUBLISH, cmd.type);
        assertEquals("s1", cmd.sid);
        assertEquals("r1", cmd.rid);
        assertEquals("enp:///a?x=1", cmd.eventRef);
        // Everything after the event reference, including the separating space, is the payload.
        assertEquals(" two words", cmd.payload);
        // ntfy parses as a publish.
        assertEquals(EnsRigCommand.PUBLISH, EnsRigCommand.parse("ntfy s1 r1 u p").type);

        cmd = EnsRigCommand.parse("rsub s1 r1 enp:///a renl1");
        assertEquals(EnsRigCommand.SUBSCRIBE_R, cmd.type);
        assertEquals("enp:///a", cmd.eventRef);
        assertEquals("renl1", cmd.renlId);

        // Words after unsubscribe's topic are ignored.
        cmd = EnsRigCommand.parse("unsubscribe s1 r1 enp:///a extra");
        assertEquals(EnsRigCommand.UNSUBSCRIBE, cmd.type);
        assertEquals("enp:///a", cmd.eventRef);

        // logoff also parses as a logout, and a missing rid stays null.
        cmd = EnsRigCommand.parse("logoff s2");
        assertEquals(EnsRigCommand.LOGOUT, cmd.type);
        assertEquals("s2", cmd.sid);
        assertNull(cmd.rid);
        // help ignores trailing words, while exit stands alone.
        assertEquals(EnsRigCommand.HELP, EnsRigCommand.parse("help me").type);
        assertEquals(EnsRigCommand.EXIT, EnsRigCommand.parse("exit").type);
    }

    @Test
    public void parseRefusesMalformedLines() {
        // In order: a misspelt exit, an unknown verb, login without a session, subscribe without a
        // topic, rsub without a renl id and publish without a payload.
        String[] lines = { "exits", "bogus s1", "login", "subscribe s1 r1",
            "rsub s1 r1 enp:///a", "publish s1 r1 enp:///a" };
        for (String line : lines) {
            try {
                EnsRigCommand.parse(line);
                fail(line);
            }
            catch (EnsRigException e) {
                // The message is the fixed prefix followed by the whole refused line.
                assertEquals("invalid command line : " + line, e.getMessage());
            }
        }
    }
}
