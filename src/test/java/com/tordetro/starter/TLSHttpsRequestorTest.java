/*
 * Tests TLSHttpsRequestor.executePost against a TestHttps server. The handler records the request
 * body and answers "saved" with a status the test switches from 201 to 404, so both the form
 * encoding and the result on success and on failure are checked.
 */
package com.tordetro.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TLSHttpsRequestorTest
{
    @Test
    void postReturnsTheBodyOn2xxAndNullOtherwise() throws Exception
    {
        AtomicInteger status = new AtomicInteger(201);
        // Carries the request body from the server's thread to the test thread.
        AtomicReference<String> form = new AtomicReference<>();
        HttpsServer server = TestHttps.start(exchange -> {
            form.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "saved".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String url = "https://localhost:" + server.getAddress().getPort() + "/webservice/isSawsup";
        try
        {
            // Values come first and names second; form encoding turns the space into + and the &
            // into %26.
            assertEquals("saved", TLSHttpsRequestor.executePost(url, List.of("a b", "x&y"), List.of("name", "value")));
            assertEquals("name=a+b&value=x%26y", form.get());

            status.set(404);
            // A 404 gives null even though the server still sends no body and the request itself
            // succeeds.
            assertNull(TLSHttpsRequestor.executePost(url, List.of("a"), List.of("name")));
        }
        finally
        {
            server.stop(0);
        }
    }
}
