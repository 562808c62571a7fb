/*
 * Handles login requests by reading a username and password from the JSON request body. It accepts
 * only the user admin, in any letter case, whose password equals
 * GeoLocationDetails.getCredentials(). On success it stores the user in a fresh session and sets a
 * login cookie that lasts thirty minutes. A failure answers with status 500 and a JSON error
 * message.
 */
package com.eg;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class UserAuthenticate extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        PrintWriter out = response.getWriter();

        response.setContentType("text/json;charset=UTF-8");

        // Both helpers come from the shared Utility singleton; getInputJson returns null for an
        // empty or unparsable body, which leaves both fields null below.
        String bodyData = Utility.getUtilityInstance().getBody(request);
        JsonNode jsonNode = Utility.getUtilityInstance().getInputJson(bodyData);
        String username = null;
        String password = null;
        if (jsonNode != null && jsonNode.has("username")) {
            username = jsonNode.get("username").asText();
        }
        if (jsonNode != null && jsonNode.has("password")) {
            password = jsonNode.get("password").asText();
        }

        HttpSession session = request.getSession();
        try {
            // getSession() above already fetched or created the session, so this returns that same
            // one, which is then invalidated; getSession(true) below creates a new session only
            // for a successful login.
            HttpSession oldSession = request.getSession(false);
            if (oldSession != null) {
                oldSession.invalidate();
            }
            if (password != null && username != null) {
                // The password is checked first, and equalsIgnoreCase lets "ADMIN" or "Admin"
                // through, while the session attribute always holds lowercase "admin".
                if (passwordMatches(password, GeoLocationDetails.getCredentials()) && username.equalsIgnoreCase("admin")) {
                    session = request.getSession(true);
                    response.setStatus(HttpServletResponse.SC_OK);
                    session.setAttribute("username", "admin");
                    // The cookie carries the name exactly as sent, for example "ADMIN", and
                    // expires after 30 * 60 = 1800 seconds.
                    Cookie loginCookie = new Cookie("CollectorLoginCookie", username);
                    loginCookie.setMaxAge(30 * 60);
                    response.addCookie(loginCookie);
                } else {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    out.write("{\"error\": \"invalid User\"}");
                }
            } else {
                // Reached when either field is absent from the JSON or the body did not parse.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                out.write("{\"error\": \"invalid username or password\"}");
            }
        } catch (Exception e) {
            RumDataReceiver.logger.error("Error while Authenicating user {}", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // The writer is flushed and closed on every path, so an exception still sends whatever
            // status and text were set.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch(Exception ee) {
                out.flush();
                out.close();
            }
        }
    }

    private static boolean passwordMatches(String given, String expected) {
        if (given == null || expected == null) {
            return false;
        }
        // MessageDigest.isEqual compares the UTF-8 bytes and returns false when the lengths
        // differ, so a prefix of the expected password does not match.
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }
}
