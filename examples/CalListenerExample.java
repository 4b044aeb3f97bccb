import com.meltatra.ens.jms.EnsTopicConnFactory;
import com.meltatra.ens.test.CalListener;

import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Subscribes to calendar event changes with a CalListener, which prints each
 * notification and fetches the event it names from the calendar server.
 * Runs until its standard input ends.
 *
 *   java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:target/lib/*" examples/CalListenerExample.java [host [port]]
 */
public class CalListenerExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7997;
        String topicName = "enp:///ics/caleventmodify";

        TopicConnection connection = new EnsTopicConnFactory("CalListenerExample", host, port, null).createTopicConnection();
        TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(session.createTopic(topicName));
        subscriber.setMessageListener(new CalListener(System.out, "example", topicName));
        System.out.println("Listening on " + topicName + "; end the input to stop.");

        while (System.in.read() != -1) {
        }
        session.close();
        connection.close();
    }
}
