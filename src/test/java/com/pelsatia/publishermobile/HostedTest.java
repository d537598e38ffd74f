package com.pelsatia.publishermobile;

import org.junit.After;

/** Each test's app ends with its test, as its process would, so that no socket outlives it. */
public abstract class HostedTest {
    @After
    public void endApp() {
        Host.end();
    }
}
