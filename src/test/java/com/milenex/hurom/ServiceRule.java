/*
 * A JUnit rule that starts the tag service through AppDriver before each test, keeps its local
 * base URL in base, and stops it afterwards.
 */
package com.milenex.hurom;

import org.junit.rules.ExternalResource;

import tagservice.TagService;

/** The tag service stand-in on a free local port for each test, stopped after it. */
public class ServiceRule extends ExternalResource {
    TagService service;
    String base;

    @Override
    protected void before() throws Exception {
        // ExternalResource does not call after() when before() throws, so a service that fails to
        // start is never stopped here.
        service = AppDriver.startService();
        base = "http://127.0.0.1:" + service.port();
    }

    @Override
    protected void after() {
        service.stop();
    }
}
