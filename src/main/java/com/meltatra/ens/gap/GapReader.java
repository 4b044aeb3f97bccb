/*
 * Reads GAP messages from a byte stream on its own thread. Each header line is parsed into a
 * GapMsg, then exactly len payload bytes are read and decoded into its payload. Each message goes
 * to every registered listener on the reader thread. When no listener is registered, it goes into
 * a queue that readMsg() drains under this object's monitor. Clearing _keepGoing and calling
 * notifyAll() makes waiting readers return null, and any exception ends the loop.
 */
package com.meltatra.ens.gap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public class GapReader implements Runnable
{
    /**
     * run() checks this only between messages, and readMsg() checks it before waiting. Once it is
     * false, readMsg() returns null even if messages are still queued.
     */
    private boolean      _keepGoing = true;
    
    private GapMsgListener _listener;
    /**
     * FIFO of messages received while no listener is registered, guarded by this object's monitor
     * for wait/notify.
     */
    private Vector         _messages;
    private Vector         _listeners;
    private Reader         _inputReader; // for text data only
    private InputStream    _inputStream;
    private Exception      _exception;
    OutputStream _log;
    String       _encoding;
    
    /**
     * Limit on header characters before the '\r': a line of 1024 characters passes, and the 1025th
     * character throws.
     */
    public int MAX_LINE_LENGTH = 1024;
    
    public GapReader (InputStream in, String encoding, OutputStream log)
        throws UnsupportedEncodingException
    {
        _messages = new Vector();
        _listeners = new Vector();
        _log = log;
        _inputStream = in;
        // A null encoding means payloads are decoded with the platform default charset.
        _encoding = encoding;
        // An unsupported encoding is refused here, before any payload is read.
        if ( encoding != null )
            _inputReader = new InputStreamReader(in, encoding);
        else
            _inputReader = new InputStreamReader(in);
    }
    
    // Reads a header line up to the carriage return
    public String readLine() throws IOException
    {
        int       b;
        StringBuffer result = new StringBuffer();
    
        for ( b = _inputStream.read() ; 
              b != '\r' ; 
              b = _inputStream.read() )
        {
            if ( b == -1 )
                throw new EOFException("End of stream while reading line");
            if ( result.length() >= MAX_LINE_LENGTH )
                throw new IOException("Header line exceeds " + MAX_LINE_LENGTH + " characters");
  		    result.append((char)b);
        }

  		// Swallow the newline
  		_inputStream.read();
  		
  		if ( _log != null )
  		{
  		    _log.write( ("<< " + result.toString() + "\n").getBytes() );
  		}
            
    	return result.toString();	    
   }
 
    /**
     * Reads messages until closed or an error occurs, handing each to the
     * listeners or queueing it when there are none.
     */
    public void run()
    {
        _keepGoing = true;
        try
        {
            while ( _keepGoing )
            {
                // Blocks on the stream, so a close() during this read takes effect only after this
                // message is handled or the read fails.
                String line = readLine();
                GapMsg m = new GapMsg(line);
                int len = m.getLen();

                // A length of 0 or less skips the payload, leaving it null.
                if (len > 0)
                {

/////////////////////////

                    int chunkSize = Math.min(len, 8192);
                    // Capping the chunk at 8192 bytes bounds the scratch array. For len 20000 the
                    // loop reads at most 8192, 8192, then 3616 bytes.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
                    byte[] chunk = new byte[chunkSize];

                    // Read the payload, accounting for the fact that
                    // not all the bytes may come in at one time.

                    int numBytes = 0;
                    int numLeft = len;
                    while (numLeft > 0)
                    {
                        // Never asking for more than numLeft keeps the next header's bytes in the
                        // stream.
                        numBytes = _inputStream.read(chunk, 0, Math.min(numLeft, chunk.length));
                        if (numBytes == -1)
                        {
                            throw new ParseException("Error in parsing payload: numBytes = " 
                                    + numBytes + " numLeft = " + numLeft+ " len = " + len);
                        }
                        buffer.write(chunk, 0, numBytes);
                        numLeft = numLeft - numBytes;
                    }

                    if (numLeft != 0)
                    {
                        throw new ParseException ("Error in parsing payload: numBytes = " + numBytes
                                + " numLeft = " + numLeft + " len = " + len);
                    }

                    // Everyone wants a String, so create one from the bytes.
                    String payload;
                    if ( _encoding != null )
                        payload = new String (buffer.toByteArray(), _encoding);
                    else
                        payload = new String (buffer.toByteArray());
                    
                    m.setPayload(payload);
                }   
/////////////////////////

                if ( ! _listeners.isEmpty() )
                {
                    for (Enumeration e=_listeners.elements(); e.hasMoreElements(); )
                    {
                        GapMsgListener l = (GapMsgListener)(e.nextElement());
                        // Runs on the reader thread, so an exception from a listener ends the loop
                        // through the catch below.
                        l.onMessage(m);
                    }
                }
                else
                {
                    synchronized(this)
                    {
                        _messages.addElement(m);
                        this.notifyAll();
                    }
                }
            } // while ( _keepGoing )
        }
        catch ( Exception e )
        {
            _exception = e;
            e.printStackTrace();
            GapMsgListener l;
            
            // Listeners are told about the failure with a null message.
            if ( ! _listeners.isEmpty() )
            {
                Enumeration elements = _listeners.elements();
                while (elements.hasMoreElements()) 
                {
                    l = (GapMsgListener) elements.nextElement();
                    l.onMessage(null);
                }
            }
            // Clearing the flag under the monitor and notifying lets blocked readMsg() callers
            // return null instead of waiting forever.
            synchronized (this)
            {
                _keepGoing = false;
                this.notifyAll();
            }
            
        }
    }

    /**
     * Wakes waiting readMsg() callers, which then return null; run() stops at its next loop check.
     */
    protected void close()
    {
        synchronized (this)
        {
            _keepGoing = false;
            this.notifyAll();
        }
    }

    
    /**
     * Designed to be called from another thread -- the one associated with
     * the class that generated the event.
     */
    public synchronized GapMsg readMsg() throws InterruptedException, ParseException, IOException
    {
        GapMsg result = null;
        
        if ( _keepGoing )
        {
            if ( _messages.isEmpty() )
            {
                // This is a single wait, not a loop, so if it is woken with the queue still empty,
                // null is returned.
                this.wait();
            }

            if ( ! _messages.isEmpty() )
            {
                // Takes the oldest message and removes it, so each queued message is returned
                // once.
                result = (GapMsg)_messages.firstElement();
                releaseMsg (result);
            }
        }
        
        return result;
    } 

    public synchronized GapMsg readMsg(int time) throws InterruptedException, ParseException, IOException
    {
        GapMsg result = null;

        if (_keepGoing)
        {
            if (_messages.isEmpty())
            {
                this.wait(time);
            }

            if (!_messages.isEmpty())
            {
                // Unlike readMsg(), this leaves the message queued until the caller passes it to
                // releaseMsg().
                result = (GapMsg) _messages.firstElement();
            }
        }
        return result;
    }


    protected void releaseMsg (GapMsg m)
    {
        // GapMsg does not override equals, so this removes that exact instance; an absent message
        // is ignored.
        _messages.remove(m);
    }
    
    protected void addListener (GapMsgListener l)
    {
        _listeners.addElement(l);
    }
}
