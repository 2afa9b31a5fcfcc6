/*
 * Checks how HttpRequestTask builds requests and handles replies, using CannedServer, where each
 * path gives one kind of reply. It also checks ApiClient's error and success callbacks against the
 * SdkBackend stub. run constructs a task and calls run directly, so the request finishes on the
 * test thread and its Outcome can be read at once, while ApiClient calls return asynchronously and
 * ApiResult waits on a latch. SdkContext is started in setUp because the key it is given comes
 * back as the X-ABBI-KEY header.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkBackend;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {
    private CannedServer server;

    @Before
    public void setUp() throws Exception {
        server = new CannedServer();
        SdkContext.start(Robolectric.buildActivity(Activity.class).setup().get(), "test-key", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getBuildsQueryFromBodyAndAddsCrcAfterSessionId() throws Exception {
        // For a GET the body's fields go into the query after the URL's own v=1, in insertion
        // order, and crc and timestamp follow session_id.
        Outcome outcome = run(server.url() + "/json?v=1", null,
                new JSONObject().put("q", "a b+c").put("to", "a&b=c#\u00e9").put("session_id", "s1"), HttpRequestTask.HttpMethod.GET, false);

        StubServer.Request request = server.received.get(0);
        // The pattern fixes the encoding: space becomes %20, plus %2B, ampersand %26, equals %3D,
        // hash %23, and é its UTF-8 bytes %C3%A9.
        Matcher query = Pattern.compile("/json\\?v=1&q=a%20b%2Bc&to=a%26b%3Dc%23%C3%A9&session_id=s1&crc=(\\d+)&timestamp=(\\d+)").matcher(request.uri);
        assertTrue(request.uri, query.matches());
        // The crc is the checksum of session id and timestamp joined by a semicolon: with
        // timestamp T it is Checksum.calculate("s1;T").
        assertEquals(Checksum.calculate("s1;" + query.group(2)), query.group(1));
        assertEquals("test-key", request.headers.getFirst("X-ABBI-KEY"));
        assertEquals(true, outcome.success.getBoolean("ok"));
    }

    @Test
    public void postWrapsBodyAsDataAndOverrideUrlKeepsOriginInHeader() throws Exception {
        String origin = "http://origin.invalid/segmentations";
        // When an override URL is given, the request goes there and the original URL travels in
        // the WM-Origin-Url header; the fallback flag does not change this.
        run(origin, server.url() + "/json", new JSONObject().put("name", "Buy"), HttpRequestTask.HttpMethod.POST, false);
        run(origin, server.url() + "/json", new JSONObject().put("name", "Pay"), HttpRequestTask.HttpMethod.PUT, true);

        for (int i = 0; i < 2; i++) {
            StubServer.Request request = server.received.get(i);
            assertEquals("/json", request.uri);
            assertEquals(origin, request.headers.getFirst("WM-Origin-Url"));
            assertEquals("test-key", request.headers.getFirst("X-ABBI-KEY"));
        }
        // POST and PUT bodies both arrive wrapped under a data key.
        assertEquals("Buy", new JSONObject(server.received.get(0).body).getJSONObject("data").getString("name"));
        assertEquals("PUT", server.received.get(1).method);
        assertEquals("Pay", new JSONObject(server.received.get(1).body).getJSONObject("data").getString("name"));
    }

    @Test
    public void readsGzipAndBase64BodiesAndCompletesEmptyOn204() throws Exception {
        JSONObject none = new JSONObject();
        // The gzip and base64 paths only parse if the task decodes those bodies; a null body on a
        // GET is still sent and its reply parsed.
        assertEquals("gzip", run(server.url() + "/gzip", null, none, HttpRequestTask.HttpMethod.GET, false).success.getString("ok"));
        assertEquals("base64", run(server.url() + "/base64", null, none, HttpRequestTask.HttpMethod.GET, false).success.getString("ok"));
        assertEquals(true, run(server.url() + "/json", null, null, HttpRequestTask.HttpMethod.GET, false).success.getBoolean("ok"));

        // A 204 reply calls onComplete with null and never calls onSuccess.
        Outcome empty = run(server.url() + "/empty", null, none, HttpRequestTask.HttpMethod.GET, false);
        assertTrue(empty.completed);
        assertNull(empty.completedJson);
        assertNull(empty.success);
    }

    @Test
    public void fallbackHandsErrorBodyOnAndReadsMfaBody() throws Exception {
        // With fallback on, the JSON body of an error reply reaches onComplete.
        Outcome error = run(server.url() + "/error", null, new JSONObject(), HttpRequestTask.HttpMethod.POST, true);
        assertEquals(7, error.completedJson.getInt("code"));

        Outcome mfa = run(server.url() + "/mfa", null, null, HttpRequestTask.HttpMethod.GET, true);
        assertEquals("MFA", mfa.success.getString("mfa"));
        assertEquals("ab", mfa.success.getString("b64"));

        // the main path drops an error body
        Outcome dropped = run(server.url() + "/error", null, new JSONObject(), HttpRequestTask.HttpMethod.POST, false);
        assertTrue(dropped.completed);
        assertNull(dropped.completedJson);
    }

    @Test
    public void apiClientGivesErrorCodeOrParsedSuccess() throws Exception {
        SdkBackend backend = new SdkBackend(13);
        try {
            String url = backend.url() + "/segmentations?platform=android";
            ApiResult conflict = new ApiResult();
            // Replacing id 13 is answered as a conflict, which ApiClient reports as an Error whose
            // message is the code 101.
            new ApiClient().replace(url.replace("segmentations?", "segmentations/13?"), new JSONObject().put("name", "Buy"), conflict);
            ApiResult created = new ApiResult();
            new ApiClient().create(url, new JSONObject().put("name", "Pay"), created);

            assertEquals("101", conflict.await().error.getMessage());
            // A successful create returns the stored record as the first item of a data array,
            // equal to what the backend kept under its _id.
            JSONObject record = created.await().response.getJSONArray("data").getJSONObject(0);
            assertEquals("Pay", record.getString("name"));
            assertEquals(record.toString(), backend.segmentations.get(record.getLong("_id")).toString());
        } finally {
            backend.stop();
        }
    }

    private static Outcome run(String url, String overrideUrl, Object body, HttpRequestTask.HttpMethod method, boolean fallback) throws Exception {
        Outcome outcome = new Outcome();
        new HttpRequestTask(new URL(url), overrideUrl, body, method, fallback, outcome).run();
        return outcome;
    }

    /**
     * Records the two ResponseCallback calls; completed tells a null onComplete apart from no call
     * at all.
     */
    private static class Outcome implements ResponseCallback {
        boolean completed;
        JSONObject completedJson;
        JSONObject success;

        @Override
        public void onComplete(JSONObject json) {
            completed = true;
            completedJson = json;
        }

        @Override
        public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
            success = json;
        }
    }

    /**
     * Holds whichever ApiClient callback arrived; the latch lets the test thread wait for it.
     */
    private static class ApiResult implements ApiClient.ApiCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        Error error;
        JSONObject response;

        @Override
        public void onError(Error error) {
            this.error = error;
            done.countDown();
        }

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
            done.countDown();
        }

        ApiResult await() throws InterruptedException {
            // Waits at most ten seconds and fails the test if neither callback came.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
