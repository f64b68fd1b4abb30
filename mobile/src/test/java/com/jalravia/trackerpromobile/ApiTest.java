package com.jalravia.trackerpromobile;

import org.junit.After;
import org.junit.Before;

import apistub.ApiStubServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** A phone test against the web API stand-in, started for each test on a device with wifi. */
public abstract class ApiTest {
    ApiStubServer api;
    private HttpServer other;

    @Before
    public void startApi() {
        api = Host.startApi();
        Host.wifi();
    }

    /** Points the app at a server that answers every request with this status and body (a failing server, a hotspot). */
    void answering(int status, String body) throws IOException {
        if (other != null) other.stop(0);
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        other.start();
        System.setProperty("api.baseUrl", "http://127.0.0.1:" + other.getAddress().getPort() + "/%s/");
    }

    @After
    public void stopApi() {
        api.stop();
        if (other != null) other.stop(0);
    }
}
