/*
 * Runs an interactive console driver for the ENS JMS client. It builds one topic connection
 * factory for the host and port given as arguments, then reads commands from standard input one
 * line at a time. Each line is parsed by EnsRigCommand and dispatched on its type code. Login
 * creates an EnsRigSession with its own connection and session and stores it in a table keyed by
 * session id; every other session command looks the session up there first. Exit or the end of
 * input stops the process with status 0, while any exception, including a parse or session error,
 * stops it with status 1.
 */
package com.meltatra.ens.test;

import com.meltatra.ens.jms.EnsTopicConnFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

public class EnsRig {

    // standard input, read one line at a time
    private static BufferedReader __input =
        new BufferedReader(new InputStreamReader(System.in));

    /**
     * Reads one line. An empty line gives null, which the main loop skips; the end of input gives
     * the exit command.
     */
    private static EnsRigCommand readCommand() throws IOException,
        EnsRigException {
        EnsRigCommand cmd;
        String line = __input.readLine();

        if (line == null) {
            cmd = EnsRigCommand.parse("exit");
        }
        else if (line.length() > 0) {
            // Only the line length is tested before trimming, so a line of blanks is not skipped:
            // it reaches parse as an empty string, and parse rejects it with an EnsRigException.
            cmd = EnsRigCommand.parse(line.trim());
        }
        else {
            cmd = null;
        }
        return cmd;
    }


    public static void usage() {
        System.out.println("Usage: EnsRig <server-host> <server-port>");
    }


    public static void main(String args[]) {
        TopicConnectionFactory tf;
        TopicConnection tc;
        TopicSession ts;
        EnsRigSession ens;
        EnsRigCommand cmd;
        // Maps each session id string to its EnsRigSession; entries are added at login and removed
        // at logout.
        Hashtable table = new Hashtable();
        String host = "127.0.0.1";
        int port = 7997;

        // One argument is taken as the port and keeps the default host; two or more set the host
        // and the port, and any further arguments are ignored.
        if (args.length == 1) {
            port = new Integer(args[0]).intValue();
        }
        else if (args.length > 1) {
            host = args[0];
            port = new Integer(args[1]).intValue();
        }

        // Every failure inside the loop, such as an unknown command or a bad session id, ends up
        // in the catch below, which ends the program.
        try {
            /*
             * Create the ENS topic connection factory.
             */
            tf = new EnsTopicConnFactory("EnsText", host, port, System.out);

            System.out.println(" *** EnsRig Ready");
            while (true) {
                // readCommand returns null for an empty line, so nothing is dispatched and the
                // next line is read.
                if ((cmd = readCommand()) != null) {
                    switch (cmd.type) {
                    case EnsRigCommand.LOGIN:
                        // Logging in twice with the same session id is an error and is not treated
                        // as a reuse of the open session.
                        if (table.get(cmd.sid) != null) {
                            throw new EnsRigException(
                                "session "
                                    + cmd.sid
                                    + " already active");
                        }
                        // Each login gets its own connection and a non-transacted,
                        // auto-acknowledging session, so logging out one session id closes only
                        // that session's resources.
                        tc = tf.createTopicConnection();
                        ts = tc.createTopicSession(false,
                            TopicSession.AUTO_ACKNOWLEDGE);
                        ens = new EnsRigSession(cmd.sid, tc, ts);
                        table.put(cmd.sid, ens);
                        break;

                    case EnsRigCommand.LOGOUT:
                        ens = (EnsRigSession) table.get(cmd.sid);
                        if (ens == null) {
                            throw new EnsRigException(
                                "session " + cmd.sid + " inactive");
                        }
                        // The session is dropped from the table before its publisher, session and
                        // connection are closed, in that order.
                        table.remove(cmd.sid);
                        ens.close();
                        break;

                    case EnsRigCommand.SUBSCRIBE:
                        ens = (EnsRigSession) table.get(cmd.sid);
                        if (ens == null) {
                            throw new EnsRigException(
                                "session " + cmd.sid + " inactive");
                        }
                        // The event reference is used directly as the topic url; the request id
                        // parsed with it is not passed on.
                        ens.addSubscriber(cmd.eventRef);
                        break;

                    case EnsRigCommand.SUBSCRIBE_R:
                        ens = (EnsRigSession) table.get(cmd.sid);
                        if (ens == null) {
                            throw new EnsRigException(
                                "session " + cmd.sid + " inactive");
                        }
                        // rsub passes its durable id along, and EnsRigSession uses it as the name
                        // of a durable subscriber.
                        ens.addSubscriber(cmd.eventRef, cmd.renlId);
                        break;

                    case EnsRigCommand.UNSUBSCRIBE:
                        ens = (EnsRigSession) table.get(cmd.sid);
                        if (ens == null) {
                            throw new EnsRigException(
                                "session " + cmd.sid + " inactive");
                        }
                        ens.removeSubscriber(cmd.eventRef);
                        break;

                    case EnsRigCommand.PUBLISH:
                        ens = (EnsRigSession) table.get(cmd.sid);
                        if (ens == null) {
                            throw new EnsRigException(
                                "session " + cmd.sid + " inactive");
                        }
                        // The payload keeps the blank that separated it from the event reference,
                        // because parse reads it with a different delimiter set.
                        ens.publish(cmd.eventRef, cmd.payload);
                        break;

                    case EnsRigCommand.HELP:
                        System.out.println("Available commands: ");
                        System.out.println(
                            "    login <sid>");
                        System.out.println(
                            "    logout <sid>");
                        System.out.println(
                            "    subscribe <sid> <rid> <event_ref>");
                        System.out.println(
                            "    rsub <sid> <rid> <event_ref> <renl_id>");
                        System.out.println(
                            "    unsubscribe <sid> <rid> <event_ref>");
                        System.out.println(
                            "    publish <sid> <rid> <event_ref> <event_data>");
                        System.out.println(
                            "    help");
                        System.out.println(
                            "    exit");
                        System.out.println("");
                        System.out.println("Arguments:");
                        System.out.println(
                            "    <sid>       session id");
                        System.out.println(
                            "    <rid>       request id (for reply correlation)");
                        System.out.println(
                            "    <event_ref> event reference");
                        System.out.println("");
                        break;

                    case EnsRigCommand.EXIT:
                        System.out.println("EnsRig says bye bye");
                        // System.exit does not return, so control never falls through into the
                        // default branch.
                        System.exit(0);
                    default:
                        System.out.println("Unsupported command");
                        break;

                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("EnsRig says bye bye");
        System.exit(0);
    }
}
