/*
 * Embedded NanoHTTPD server that forwards each request's parameters to another component through a
 * Messenger and answers with an HTML page echoing them. The constructor binds the port and starts
 * listening, and serve then runs on NanoHTTPD's request threads. Each call sends a Message with
 * what 1003, arg1 set to the ID given at construction and the parameter map as obj.
 */
package com.sytavik.sytavik_http_request;

import android.os.Message;
import android.os.Messenger;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer extends NanoHTTPD {
    final int m_Port;


    private static final String TAG = "WebServer";

    private static final Logger Logger = LoggerFactory.getLogger("");

    private final Messenger m_Messenger_HTTP_Request;
    private final int m_ID_auf_Liste_der_IDs;


    WebServer(Messenger Messenger_HTTP_Request, int port, int ID_auf_Liste_der_IDs) throws IOException {
        super(port);
        Logger.info( "WebServerStart port:{}", port);
        m_Port = port;

        m_Messenger_HTTP_Request = Messenger_HTTP_Request;
        m_ID_auf_Liste_der_IDs = ID_auf_Liste_der_IDs;

        // Started last, so a request served at once sees the fields above.
        this.start();
    }

    @Override
    public Response serve(IHTTPSession session){
        Map<String, String> parms = session.getParms();

        try {
            // Adds the decoded path to the same map, so both the receiver and the page see it:
            // "/light?on=1" yields {on=1, Uri_Uri=/light}.
            parms.put("Uri_Uri", session.getUri());
            // Nur an diesen Threat schicken

            Message msg = Message.obtain(null, 1003, m_ID_auf_Liste_der_IDs, 0, parms);
            m_Messenger_HTTP_Request.send(msg);

        } catch (Exception e) {
            // A failed send is only logged; the page is still returned.
            Logger.error( "Werbserver : Fehler beim versenden einer Message e{}", String.valueOf(e));
        }

        StringBuilder msg = new StringBuilder("<html><body><h1>knXpresso</h1>\n");

        for (Map.Entry<String, String> entry : parms.entrySet()) {
            String value = entry.getValue();
            msg.append("<p>Key = ").append(escapeHtml(entry.getKey())).append("&nbsp &nbsp   Value = ").append(escapeHtml(value)).append("</p>\n");
        }
        msg.append("<p>We serve ").append(escapeHtml(session.getUri())).append(" !</p>");

        // newFixedLengthResponse with a string answers 200 with a text/html body.
        return newFixedLengthResponse(msg + "</body></html>\n");

    }

    // Request data is echoed into the page, so it must not be interpreted as HTML
    private static String escapeHtml(String text) {
        // Null in gives null out, which StringBuilder.append prints as "null". The ampersand is
        // replaced first so that entities added later are not escaped again: "<a&b>" becomes
        // "&lt;a&amp;b&gt;".
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
