/*
 * Starts WebServer on a free local port without a Messenger, fetches one page over HTTP and checks
 * that the query value and the request path come back HTML-escaped.
 */
package com.sytavik.sytavik_http_request;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest
{
    @Test
    public void pageEscapesParametersAndIsServedWhenTheSendFails() throws Exception
    {
        int port;
        // Port 0 makes the OS pick a free port, and the socket closes again before WebServer binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // no Messenger: the send fails
        WebServer server = new WebServer(null, port, 0);
        String page;
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/a%3Cb?x=%26%3C%3E%22%27").openStream())
        {
            page = new String(in.readAllBytes());
        }
        finally
        {
            server.stop();
        }
        // The query value &<>"' arrives percent-encoded and must appear as its five entities.
        assertTrue(page.contains("Key = x&nbsp &nbsp   Value = &amp;&lt;&gt;&quot;&#39;</p>"));
        assertTrue(page.contains("Key = Uri_Uri&nbsp &nbsp   Value = /a&lt;b</p>"));
        assertTrue(page.contains("<p>We serve /a&lt;b !</p>"));
    }
}
