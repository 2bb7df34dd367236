/*
 * Checks the HTTP helper against a local server: redirects with a relative Location must be
 * followed with the cookie set on the redirect. It also checks that a form with no action resolves
 * to the page it came from.
 */
package com.fentelor.mobile.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HTTPTest {

    static HttpServer server;
    static String base;

    /** /moved answers 308 to the relative /target with a cookie; /target echoes the method and cookie. */
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before replying, so a POST body doesn't sit unread
            // when the response is sent.
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/target");
                // The cookie value records which method reached /moved, so the echoed cookie tells
                // the two requests apart.
                exchange.getResponseHeaders().set("Set-Cookie", "session=" + exchange.getRequestMethod());
                // A length of -1 sends the 308 with no body.
                exchange.sendResponseHeaders(308, -1);
            } else {
                byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void relativeRedirectsAreFollowedWithTheirCookie() throws Exception {
        assertEquals("GET session=GET", new HTTP().get(base + "/moved"));
        // The expected text shows the request after the redirect arrives as a GET even though it
        // started as a POST, and that it carries the cookie set by the POST.
        assertEquals("GET session=POST", new HTTP().post(base + "/moved", "a=1"));
    }

    @Test
    public void formWithoutActionPostsToItsPage() {
        // The form has no action attribute, so getAction must fall back to the page URL it is
        // given.
        XML.Form form = XML.getForm("<html><form><input name=\"user\" value=\"alice\"/></form></html>", null);
        assertEquals(base + "/login", form.getAction(base + "/login"));
    }
}
