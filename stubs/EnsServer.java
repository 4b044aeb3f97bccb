/*
 * Stand-in for the ENS server, which can't be had here: a small GAP server
 * for trying and testing the client. JDK only.
 *
 *   java stubs/EnsServer.java [port]      (default 7997, on the loopback address)
 *
 * It greets each connection with "GAP Service Ready", answers the handshake
 * with a new session id and every later message with AOK. A message's
 * address is <url>|<verb>|<number>: subs records the url for the
 * connection; ntfy delivers the content once to every connection that has
 * recorded a url with which the published url begins; logo closes the
 * connection after its AOK.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EnsServer {

    static final List<Connection> connections = new ArrayList<>();

    static int notifications = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7997;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("EnsServer listening on " + server.getLocalSocketAddress());
        for (int sessions = 1; ; sessions++) {
            new Thread(new Connection(server.accept(), String.valueOf(sessions))).start();
        }
    }

    /** Sends a notification to every connection with a recorded url that url begins with. */
    static void deliver(String url, String txnID, byte[] content) {
        List<Connection> to = new ArrayList<>();
        int n;
        synchronized (connections) {
            n = ++notifications;
            for (Connection c : connections) {
                for (String subscribed : c.urls) {
                    if (url.startsWith(subscribed)) {
                        to.add(c);
                        break;
                    }
                }
            }
        }
        for (Connection c : to) {
            try {
                c.send(c.sessID + " " + txnID + " " + content.length + " " + url + "|ntfy|SEQ:" + n, content);
            } catch (IOException e) {
                System.out.println("session " + c.sessID + ": " + e);
            }
        }
    }

    static class Connection implements Runnable {
        final Socket socket;
        final String sessID;
        final List<String> urls = new ArrayList<>();

        Connection(Socket socket, String sessID) {
            this.socket = socket;
            this.sessID = sessID;
        }

        synchronized void send(String header, byte[] content) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(("GAP/1.0 " + header + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                socket.getOutputStream().write("GAP Service Ready\r\n".getBytes(StandardCharsets.ISO_8859_1));
                boolean handshake = true;
                String line;
                while ((line = readLine(in)) != null) {
                    // GAP/1.0 <sessID> <txnID> <len> [<address>]
                    String[] header = line.trim().split(" +");
                    byte[] content = in.readNBytes(Integer.parseInt(header[3]));
                    String txnID = header[2];
                    if (handshake) {
                        send(sessID + " " + txnID + " 0 " + sessID, new byte[0]);
                        handshake = false;
                        synchronized (connections) {
                            connections.add(this);
                        }
                        continue;
                    }
                    String[] address = (header.length > 4 ? header[4] : "").split("\\|");
                    String verb = address.length > 1 ? address[1] : "";
                    if (verb.equals("subs")) {
                        synchronized (connections) {
                            urls.add(address[0]);
                        }
                    }
                    send(sessID + " " + txnID + " 0 AOK", new byte[0]);
                    if (verb.equals("ntfy")) {
                        deliver(address[0], txnID, content);
                    } else if (verb.equals("logo")) {
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("session " + sessID + ": " + e);
            } finally {
                synchronized (connections) {
                    connections.remove(this);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** A header line without its CRLF, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
