package com.meltatra.ens.test;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * A simple class used to create a new WCAP session after notifications are
 * received. Typically the CalListener class instantiates this class. This
 * class is by and large, a throw away class. Some useful WCAP code is
 * provided here.
 */

class WCAPHttpSession {

    // URL-encodes a query parameter value, keeping "null" for missing values
    private static String encode(String value)
        throws UnsupportedEncodingException {
        // Missing values are sent as the literal text "null" instead of being left out.
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Two GET requests run in the constructor. login.wcap yields a session id, and
     * fetchevents_by_id.wcap then fetches the event using that id. Every exception is printed
     * here, so the caller never sees a failure.
     */
    public WCAPHttpSession(
        String calServer, int port, String user, String password, 
        String calId, String uid, String rid) {
    
        // first login and get a session id
        try { // begin try1
            // Construct data
            URL url = new URL("http://"+
                calServer+
                ":"+
                port+
                "/login.wcap?fmt-out=text/xml&user="+
                encode(user)+"&password="+encode(password));
                
            // The printed copy of the URL masks the password.
            System.out.println("Trying URL: http://"+calServer+":"+port+
                "/login.wcap?fmt-out=text/xml&user="+encode(user)+
                "&password=****");
            HttpURLConnection connection = (HttpURLConnection)
            url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty
                ("Accept-Language", "en");
            
             connection.connect();
            
            // parse out the session id.
            Simpleparser simpleparser = new Simpleparser();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // External entities are turned off, so parsing the server's XML cannot make the parser
            // load other resources.
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            
            InputStream in = connection.getInputStream();
            saxParser.parse(in, simpleparser);
            connection.disconnect();

            String sessionId = simpleparser.sessionID;
            
            // If the login response has no session id, the method stops before the fetch request.
            if (sessionId == null) return;
            
            url = new URL("http://"+
            calServer+
            ":"+
            port+
            "/fetchevents_by_id.wcap?fmt-out=text/xml&id="+
            encode(sessionId)+
            "&calid="+
            encode(calId)+
            "&uid="+
            encode(uid)+
            "&rid="+
            encode(rid));
            
            System.out.println("Trying URL: "+url.toString());
            connection = (HttpURLConnection)
                url.openConnection();
                
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty
                ("Accept-Language", "en");

            connection.connect();
            
            // parse the fetched events.
            in = connection.getInputStream();
            // The same parser and handler instance parse both the login and the fetch responses.
            saxParser.parse(in, simpleparser);
            connection.disconnect();
        }
        catch (Exception e) {
            System.out.println("Caught exception: " + e.toString());
            e.printStackTrace();
        }
        
    } // WCAPHttpSession
    
} // class WCAPHttpSession
