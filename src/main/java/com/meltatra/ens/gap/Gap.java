package com.meltatra.ens.gap;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * This class implements the GAP protocol.  An easy-to-use
 * interface is enabled by readData() and writeData().
 * 
 */

public class Gap
{
    /**
     * Assigned by the server during initSocketHandshake() and sent in every later header.
     */
    String      sessID;

    // The following variables store the transaction ID.
    long        txnID = 0;

    Socket      gapSocket;

    InputStream tis;    // Socket's input stream
    OutputStream tos;   // Socket's output stream

    GapReader   _reader;
    /**
     * Created here but started only in initSocketHandshake(), after the greeting line has been
     * read directly, so the greeting is never parsed as a GapMsg.
     */
    Thread      _readerThread;

    // This variable is used for debug/logging.
    OutputStream _logStream = null;

    public Gap(String host, int port, String encoding, OutputStream logStream) throws IOException
    {
        gapSocket = new Socket(host, port);
        // The buffered stream is shared with GapReader, which does all reading from it.
        tis = new BufferedInputStream(gapSocket.getInputStream(), 8192);
        tos = gapSocket.getOutputStream();
        _logStream = logStream;
        _reader = new GapReader(tis, encoding, logStream);
        _readerThread = new Thread(_reader);
    }

    /**
     * The timeout applies to socket reads, so a read blocking longer than timeOutMillis throws
     * SocketTimeoutException on the reader thread.
     */
    public Gap(String host, int port, int timeOutMillis, String encoding, 
                    OutputStream logStream) throws IOException
    {
        this(host, port, encoding, logStream);
        gapSocket.setSoTimeout(timeOutMillis);
    }

    /**
     * Uses the platform default charset; the encoding passed to the constructor applies only to
     * reading.
     */
    void write(String data, boolean log) throws IOException
    {
        tos.write(data.getBytes());
        
        if ((_logStream != null) && log)
        {
            String out = ">> " + data;
            _logStream.write(out.getBytes());
        }
    }

    void flush() throws IOException
    {
        tos.flush();
    }

    int avail() throws IOException
    {
        return tis.available();
    }

    /**
     * Perform initialization handsake.
     */
    public void initSocketHandshake() throws IOException, InterruptedException
    {

        String init = "GAP Service Ready";
        String readString = "";

        // Test that it is a valid Gap server.
        readString = _reader.readLine();
        // The greeting must match exactly, with no trailing text.
        if (readString.compareTo(init) != 0)
        {
            System.err.println("Invalid initialization string:" + readString + " s.b. " + init);
            throw new IOException("Invalid initialization string:" + readString + " s.b. " + init);
        }

        // Now start the reader thread
        _readerThread.start();

        // Required for handshake.
        String expectedVersion = GapMsg.getVersion();
        // Session "0" and transaction "-1234" are fixed values the server must echo back: the
        // reply carries the same transaction ID and the new session ID as its address.
        String initialSessID = "0";
        String txnID = "-1234";

        // Write handshake purposely with invalid session ID.
        String initStr = expectedVersion + " " + initialSessID + " " + txnID + " 0 " + "\r\n";
        write(initStr, true);
        // Store expected values.
        String expectedTxnID = txnID;
        int payloadLen = 0;

        // Relies on the reply being queued, which happens only while no listener is registered, so
        // addListener() must come after the handshake.
        GapMsg msg = readData();
        if (msg == null)
            throw new IOException("Unexpected response: (null) s.b. handshake reply");
        
        // Extract values from incoming stream.
        sessID = msg.getSessID();
        txnID = msg.getTxnID();
        int len = msg.getLen();
        String addr = msg.getAddress();

        // Verify that the txnID is correct.
        if (txnID.compareTo(expectedTxnID) != 0)
        {
            System.err.println("Invalid replyID:" + txnID + " s.b. " + expectedTxnID);
            throw new IOException("Invalid replyID:" + txnID + " s.b. " + expectedTxnID);
        }
        // Verify payload is empty
        if (len != payloadLen)
        {
            System.err.println("Invalid payloadLen:" + len + " s.b. " + payloadLen);
            throw new IOException("Invalid payloadLen:" + len + " s.b. " + payloadLen);
        }
        // Verify address == session ID
        if (addr.compareTo(sessID) != 0)
        {
            System.err.println("Invalid address:" + addr + " s.b. " + sessID);
            throw new IOException("Invalid address:" + addr + " s.b. " + sessID);
        }

        _reader.releaseMsg(msg);
    }

    public InputStream getInputStream()
    {
        return tis;
    }

    /**
     * Returns true if there is data ready to be read. Otherwise false.
     */
    public boolean hasData() throws IOException
    {
        if (avail() > 0)
            return true;
        else
            return false;
    }

    /**
     * Reads the next message from the reader. Blocks until a message is
     * queued or the reader stops; returns null if none is available.
     */
    public GapMsg readData() throws ParseException, InterruptedException, IOException
    {
        return _reader.readMsg();
    }

    /**
     * Write GAP data. The header gives the length of the content in bytes, as
     * write() encodes it, or 0 when content is null or empty.
     * @throws GapProtocolException if a reply is expected and it is not AOK
     */
    public void writeData(String destUrl, String content, boolean expectReply)
        throws IOException, InterruptedException
    {
        // Advances by 2 per write, so the writes after the handshake use 2, 4, 6 and so on.
        txnID = txnID + 2;
        // Null or empty content sends a length of 0 and no body.
        if ((content != null) && (content.length() != 0))
        {
            String data = GapMsg.getVersion() + " " + sessID + " " + txnID + " " + content.getBytes().length + " " + destUrl + "\r\n";
            write(data, true);
            write(content, false);
        }
        else
        {
            String data = GapMsg.getVersion() + " " + sessID + " " + txnID + " 0 " + destUrl + "\r\n";
            write(data, true);
        }
        flush();
        
        if ( expectReply )
        {
            // Same rule as the handshake: replies reach readData() only when there are no
            // listeners.
            GapMsg response = readData();
            if ( response == null )
                throw new GapProtocolException("Unexpected response: (null) s.b. AOK");
            String responseAddress = response.getAddress();
            if (responseAddress.compareTo("AOK") != 0)
            {
                System.err.println("Unexpected response: " + responseAddress + " s.b. AOK");
                throw new GapProtocolException("Unexpected response: " + responseAddress + " s.b. AOK");
            }
            _reader.releaseMsg(response);
        }
    }

    public void addListener(GapMsgListener l)
    {
        _reader.addListener(l);
    }
    

    /**
     * Sends a final message and waits for its reply. A non-AOK reply or a failed write still
     * stops the reader and closes the streams. join() returns only after the reader leaves its
     * loop, which happens after its current readLine() returns or fails.
     */
    public void close() throws IOException, InterruptedException
    {
        try
        {
            String destURL = "-|logo|00000000";
            writeData (destURL, null, true);
        }
        catch (GapProtocolException e) {}
        finally
        {
            _reader.close();
            _readerThread.join();
            tos.close();
            tis.close();
        }
    }

    public static void main(String[] args)
    {
        String host    = "localhost";
        int    port    = 7997;
        try
        {
            // Missing arguments keep the defaults; with only a host given, the host is kept and
            // the port stays 7997. A non-numeric port is not caught here.
            host = args[0];
            port = Integer.parseInt(args[1]);
        }
        catch (ArrayIndexOutOfBoundsException e) {}
        
        try
        {
            boolean append = false;
            // append is false, so each run overwrites Gap.err, Gap.out and Gap.log.
            System.setErr( new PrintStream( new FileOutputStream("Gap.err", append) ) );
            System.setOut( new PrintStream( new FileOutputStream("Gap.out", append) ) );
            OutputStream log = new FileOutputStream("Gap.log", append);
            Gap g = new Gap(host, port, null, log);
            g.initSocketHandshake();
            
            GapMsg msg;
            String destURL = "enp://127.0.0.1/store|subs|00000000";
            // Empty content sends a zero-length message. The loop below ends only through an
            // exception.
            g.writeData(destURL, "", true);

            while(true)
            {
                msg = g.readData();
                System.out.println("[" + msg.getAddress() + "] " + msg.getPayload());
                System.out.flush();
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        System.out.println("Done!");
        System.exit(0);
    }

}
