/*
 * Holds one GAP message: session ID, transaction ID, payload length, address and payload. A
 * message is either built from given values or parsed from a space-separated header line whose
 * first token must be "GAP/1.0". The payload is not part of that line, so it stays null until the
 * caller has read len bytes and calls setPayload().
 */
package com.meltatra.ens.gap;

import java.io.IOException;
import java.util.StringTokenizer;

public class GapMsg 
{
    static final String version = "GAP/1.0";
    
    /**
     * get version of valid gap protocol
     * @return "GAP/1.0"
     */
    public static String getVersion() 
    {
        return version;
    }

    /**
     * Values are stored as given, and len is not checked against the payload.
     */
    public GapMsg (String sessID, String txnID, int len, String addr, String payload)
    {
        this.sessID = sessID;
        this.txnID = txnID;
        this.len = len;
        this.address = addr;
        this.payload = payload;
    }

    /**
     * Parses a GAP header line into version, session ID, transaction ID,
     * payload length and address.
     */
    public GapMsg(String line) throws IOException
    {
        // Runs of spaces count as one separator. A missing field throws NoSuchElementException,
        // and a non-numeric length throws NumberFormatException. For example, "GAP/1.0 42 7 0 AOK"
        // gives sessID "42", txnID "7", len 0 and address "AOK".
        StringTokenizer st = new StringTokenizer(line, " ");

        String version    = st.nextToken();
        if (version.compareTo(getVersion()) != 0)
        {
        	System.out.println("Invalid version:" + version + " s.b. " + getVersion() +
                               "\nData=" + line);
            throw new IOException("Invalid version:"+version+" s.b. "+getVersion()+
                                  "\nData=" + line);
        }
        sessID = st.nextToken();
        txnID = st.nextToken();
        len = Integer.parseInt(st.nextToken());
        address = st.nextToken();
        // Tokens after the address are ignored, and a trailing CRLF left on the address is cut
        // off.
        int i = address.indexOf("\r\n");
        if ( i != -1 )
            address = address.substring(0,i);
    }

    
    
    public String getSessID() {
        return sessID;
    }
    public void setSessID(String sessID) {
        this.sessID = sessID;
    }
    public String getTxnID() {
        return txnID;
    }
    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }
    public int getLen() {
        return len;
    }
    public void setLen(int len) {
        this.len = len;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getPayload() {
        return payload;
    }
    public void setPayload(String payload) {
        this.payload = payload;
    }
    String sessID;
    String txnID;
    int len;
    String address;
    String payload;

}
