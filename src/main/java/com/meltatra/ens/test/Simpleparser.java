package com.meltatra.ens.test;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the XML replies of the calendar server. It prints each
 * element that holds text as "NAME: text" and keeps the session id of the
 * login reply in sessionID.
 */
class Simpleparser extends DefaultHandler {

    String sessionID;

    private StringBuffer _text = new StringBuffer();

    public void startElement(String uri, String localName, String qName,
        Attributes attributes) {
        _text.setLength(0);
    }

    public void characters(char[] ch, int start, int length) {
        _text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        String text = _text.toString().trim();
        _text.setLength(0);
        if (text.length() == 0) {
            return;
        }
        System.out.println(qName + ": " + text);
        if (qName.equals("X-NSCP-WCAP-SESSION-ID")) {
            sessionID = text;
        }
    }
}
