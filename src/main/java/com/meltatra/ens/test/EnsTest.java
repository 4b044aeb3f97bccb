/*
 * Starts a fixed test setup against an ENS server. It opens two topic connections from one
 * factory, wraps each in an EnsRigSession under a fixed session id, and subscribes each one to a
 * fixed topic so that incoming notifications are printed. It then reads command lines from
 * standard input with the same parser as EnsRig, but it acts only on help and exit. The
 * subscriptions keep delivering while it waits for input.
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

public class EnsTest {

    // standard input, read one line at a time
    private static BufferedReader __input =
        new BufferedReader(new InputStreamReader(System.in));

    private static EnsRigCommand readCommand() throws IOException,
        EnsRigException {
        EnsRigCommand cmd;
        String line = __input.readLine();

        if (line == null) {
            cmd = EnsRigCommand.parse("exit");
        }
        else if (line.length() > 0) {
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
        Hashtable table = new Hashtable();
        String host = "127.0.0.1";
        int port = 7997;

        if (args.length == 1) {
            port = new Integer(args[0]).intValue();
        }
        else if (args.length > 1) {
            host = args[0];
            port = new Integer(args[1]).intValue();
        }

        try {
            /*
             * Create the ENS topic connection factory.
             */
            tf = new EnsTopicConnFactory("EnsText", host, port, System.out);

            // First simulate bootstrapping connection action
            tc = tf.createTopicConnection();
            // The session is non-transacted with automatic acknowledgement, the same as the
            // sessions EnsRig creates at login.
            ts = tc.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            ens = new EnsRigSession("5555", tc, ts);
            table.put("5555", ens);
            ens.addSubscriber("enp:///ics/caleventmodify");

            // tc and ts are reused for the second session; the first session's objects stay
            // reachable through the table.
            tc = tf.createTopicConnection();
            ts = tc.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            ens = new EnsRigSession("5556", tc, ts);
            table.put("5556", ens);
            ens.addSubscriber("enp:///ics/alarm");

            // next loop looking for user input.
            System.out.println(" *** EnsTest Ready");
            while (true) {
                if ((cmd = readCommand()) != null) {
                    // Commands that parse but are not handled here, such as login or publish, only
                    // print a message. A line that does not parse throws and ends the program
                    // through the catch below.
                    switch (cmd.type) {
                    case EnsRigCommand.HELP:
                        System.out.println("Available commands: ");
                        System.out.println(
                        "    help");
                        System.out.println(
                        "    exit");
                        break;

                    case EnsRigCommand.EXIT:
                        System.out.println("EnsRig says bye bye");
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
