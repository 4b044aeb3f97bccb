/*
 * Tests Gap in three ways. First, a Gap client program and the ENS server from stubs/ run as child
 * processes while an in-process Gap publishes and the test reads the files the client writes.
 * Second, GapMsg is given header lines to parse or reject. Third, a one-shot local socket plays
 * the server, so initSocketHandshake can be fed chosen greetings and replies.
 */
package com.meltatra.ens.gap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.ens.Child;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The Gap client program against the ENS stand-in, the header parsing of
 * GapMsg and the checks of Gap's handshake.
 */
public class GapTest {

    /** A broken close can leave a logout waiting forever. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * A fresh directory for each test; the client program runs in it and writes Gap.log and
     * Gap.out there.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void gapClientWritesTheNotificationsUnderItsUrl() throws Exception {
        Child server = Child.ensServer();
        Child gap = Child.program(dir.getRoot(), "com.meltatra.ens.gap.Gap",
            "localhost", "" + server.port);
        try {
            // The publishes wait until Gap.log contains " 2 0 AOK", so they are not sent before
            // the client program has written that line.
            awaitFile("Gap.log", " 2 0 AOK");
            Gap publisher = new Gap("localhost", server.port, null, null);
            publisher.initSocketHandshake();
            publisher.writeData("enp://127.0.0.1/store?item=7|ntfy|00000000", "\u00e9t\u00e9", true);
            publisher.writeData("enp://127.0.0.1/other|ntfy|00000000", "other", true);
            publisher.writeData("enp://127.0.0.1/store|ntfy|00000000", "last", true);
            publisher.close();
            // Only the two store urls appear, with SEQ:1 and SEQ:3, so the notification on the
            // other url is published but not written to Gap.out. The é in the first payload checks
            // that non-ASCII text arrives intact.
            assertEquals("[enp://127.0.0.1/store?item=7|ntfy|SEQ:1] \u00e9t\u00e9\n"
                + "[enp://127.0.0.1/store|ntfy|SEQ:3] last\n",
                awaitFile("Gap.out", "last\n"));
        }
        finally {
            gap.stop();
            server.stop();
        }
    }

    private String awaitFile(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        String content = "";
        // Polls up to 200 times at 100 ms, about 20 seconds. A file not yet created counts as
        // empty, and a miss fails with the file's content in the message.
        for (int i = 0; i < 200 && !content.contains(text); i++) {
            Thread.sleep(100);
            content = file.exists() ? Files.readString(file.toPath()) : "";
        }
        assertTrue(name + ":\n" + content, content.contains(text));
        return content;
    }

    @Test
    public void headerLinesAreParsedOrRejected() throws Exception {
        // The header splits on spaces into session ID 7, transaction ID 12, payload length 5 and
        // the address. The trailing CRLF is not part of the address, and with only a header given,
        // the payload stays null.
        GapMsg msg = new GapMsg("GAP/1.0 7 12 5 enp:///a?x=1|ntfy|SEQ:3\r\n");
        assertEquals("7", msg.getSessID());
        assertEquals("12", msg.getTxnID());
        assertEquals(5, msg.getLen());
        assertEquals("enp:///a?x=1|ntfy|SEQ:3", msg.getAddress());
        assertNull(msg.getPayload());
        // Each malformed line fails with its own exception type: the wrong version with
        // IOException, a missing length with NoSuchElementException and a non-numeric length with
        // NumberFormatException.
        try {
            new GapMsg("GAP/2.0 7 12 5 enp:///a");
            fail("wrong version");
        }
        catch (IOException e) {
        }
        try {
            new GapMsg("GAP/1.0 7 12");
            fail("no length");
        }
        catch (NoSuchElementException e) {
        }
        try {
            new GapMsg("GAP/1.0 7 12 five enp:///a");
            fail("length not a number");
        }
        catch (NumberFormatException e) {
        }
    }

    @Test
    public void handshakeChecksTheGreetingAndTheReply() throws Exception {
        handshake("GAP Service Ready\r\nGAP/1.0 7 -1234 0 7\r\n");
        // Each refused case differs from the accepted exchange in one place: extra text after the
        // greeting, a reply ID of -1235, a payload length of 2 with two payload bytes, or an
        // address of 8. The IOException message must start with the matching text.
        String[][] refused = {
            { "GAP Service Ready now\r\n", "Invalid initialization string" },
            { "GAP Service Ready\r\nGAP/1.0 7 -1235 0 7\r\n", "Invalid replyID" },
            { "GAP Service Ready\r\nGAP/1.0 7 -1234 2 7\r\nab", "Invalid payloadLen" },
            { "GAP Service Ready\r\nGAP/1.0 7 -1234 0 8\r\n", "Invalid address" } };
        for (String[] c : refused) {
            try {
                handshake(c[0]);
                fail(c[0]);
            }
            catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
    }

    /** Handshakes with a server that sends serverText and then waits. */
    private static void handshake(String serverText) throws Exception {
        try (ServerSocket server =
            new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts one client, sends serverText, then reads until the client closes or the
            // 2-second timeout ends, so the socket stays open while the handshake reads.
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(2000);
                    s.getOutputStream().write(serverText.getBytes());
                    while (s.getInputStream().read() != -1) {
                    }
                }
                catch (IOException e) {
                }
            });
            t.setDaemon(true);
            t.start();
            new Gap("localhost", server.getLocalPort(), null, null)
                .initSocketHandshake();
        }
    }
}
