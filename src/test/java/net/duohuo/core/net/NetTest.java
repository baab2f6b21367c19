/*
 * Tests the Net request builder through the stub server, which TestSupport starts as the HTTP
 * proxy so that requests to example hosts reach it. The shared task adds each Result to results in
 * onResult and sets failed in onError. Tests poll these through TestSupport.waitFor, which idles
 * the main looper so that callbacks posted there can run. tearDown stops the server and clears the
 * proxy properties.
 */
package net.duohuo.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.magappx.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private StubServer server;
    private final List<Result> results = new ArrayList<>();
    private boolean failed;

    /**
     * One task is reused for several requests in a test, so results accumulate and tests clear the
     * list between steps.
     */
    private final Task<Result> task = new Task<Result>() {
        @Override
        public void onResult(Result result) {
            results.add(result);
        }

        @Override
        public void onError() {
            failed = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStubServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopStubServer(server);
    }

    @Test
    public void cachedGetAnswersFromStoreFirstThenNetwork() throws Exception {
        String url = "http://api.host.example/mag/operative/v1/ad/listNotEndByPlace";
        // On the first cached call nothing is stored yet, so only the network result arrives, with
        // a response.
        Net.url(url).param("place", "home_top").cache().get(task);
        TestSupport.waitFor(() -> results.size() == 1);
        assertNotNull(results.get(0).response);
        assertEquals(2, results.get(0).getList().size());

        results.clear();
        // The repeated cached call gives two results: the stored answer first, with a null
        // response, then the network one.
        Net.url(url).param("place", "home_top").cache().get(task);
        TestSupport.waitFor(() -> results.size() == 2);
        assertNull("stored answer first", results.get(0).response);
        assertEquals(2, results.get(0).getList().size());
        assertNotNull(results.get(1).response);

        results.clear();
        // Without cache(), a place with no ads still counts as success and gives an empty list.
        Net.url(url).param("place", "nowhere").get(task);
        TestSupport.waitFor(() -> results.size() == 1);
        assertTrue(results.get(0).success());
        assertEquals(0, results.get(0).getList().size());
    }

    @Test
    public void postSendsFormAndServerStateFollows() throws Exception {
        Net.url("http://app.example/mag/circle/v1/show/contentAddApplaud").param("content_id", "102").post(task);
        TestSupport.waitFor(() -> results.size() == 1);
        assertTrue(results.get(0).success());
        assertEquals("1", results.get(0).json().getString("data"));

        // The stub server keeps state between calls: applauding the same content again is reported
        // as failure.
        Net.url("http://app.example/mag/circle/v1/show/contentAddApplaud").param("content_id", "102").post(task);
        TestSupport.waitFor(() -> results.size() == 2);
        assertFalse(results.get(1).success());
    }

    @Test
    public void unreachableServerCallsOnError() throws Exception {
        // Once the proxy is stopped the request cannot connect, so onError runs and no Result is
        // delivered.
        server.stop();
        Net.url("http://app.example/mag/circle/v1/show/contentDetail").param("id", "101").get(task);
        TestSupport.waitFor(() -> failed);
        assertTrue(results.isEmpty());
    }
}
