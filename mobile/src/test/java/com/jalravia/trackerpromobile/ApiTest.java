package com.jalravia.trackerpromobile;

import org.junit.After;
import org.junit.Before;

import apistub.ApiStubServer;

/** A phone test against the web API stand-in, started for each test on a device with wifi. */
public abstract class ApiTest {
    ApiStubServer api;

    @Before
    public void startApi() {
        api = Host.startApi();
        Host.wifi();
    }

    @After
    public void stopApi() {
        api.stop();
    }
}
