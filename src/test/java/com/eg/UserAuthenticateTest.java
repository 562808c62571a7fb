/*
 * Runs the real webapp from src/main/webapp on an embedded Jetty server at a free port and posts
 * JSON logins to the UserAuthenticate servlet over HTTP. A session attribute listener copies every
 * attribute that the servlet stores into a static map. The tests can therefore check the session
 * without keeping a cookie jar. The password checked comes from the rum.properties that TestConfig
 * writes.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpSessionAttributeListener;
import jakarta.servlet.http.HttpSessionBindingEvent;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The admin login, through the webapp as web.xml sets it up, on a server of its own.
 */
class UserAuthenticateTest {
    private static final Map<String, Object> sessionAttributes = new ConcurrentHashMap<>();
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        TestConfig.init();
        // Port 0 lets the operating system choose a free port, and server.getURI reports the port
        // chosen.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The listener is added before start, so it also sees the session created by the first
        // request.
        webapp.addEventListener(new HttpSessionAttributeListener() {
            @Override
            public void attributeAdded(HttpSessionBindingEvent event) {
                sessionAttributes.put(event.getName(), event.getValue());
            }
        });
        server.setHandler(webapp);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> login(String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve("/UserAuthenticate"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void adminLogsInWithThePasswordOfRumProperties() throws Exception {
        // The name is sent capitalized, yet the session is expected to hold it in lower case. The
        // cookie keeps the name as sent and is expected to last 1800 seconds.
        HttpResponse<String> response = login("{\"username\": \"Admin\", \"password\": \"test-secret\"}");
        assertEquals(200, response.statusCode());
        assertEquals("admin", sessionAttributes.get("username"));
        assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(
                cookie -> cookie.startsWith("CollectorLoginCookie=Admin;") && cookie.contains("Max-Age=1800")));
    }

    @Test
    void failedLoginsAnswer500WithTheirError() throws Exception {
        HttpResponse<String> response = login("{\"username\": \"admin\", \"password\": \"wrong\"}");
        assertEquals(500, response.statusCode());
        // A wrong password is expected to give the invalid User message. An empty body, or one
        // without a password, gives the generic message. All three cases answer 500.
        assertEquals("{\"error\": \"invalid User\"}", response.body());
        for (String body : new String[] {"", "{\"username\": \"admin\"}"}) {
            response = login(body);
            assertEquals(500, response.statusCode());
            assertEquals("{\"error\": \"invalid username or password\"}", response.body());
        }
    }
}
