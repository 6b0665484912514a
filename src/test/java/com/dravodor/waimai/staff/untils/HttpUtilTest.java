/*
 * Tests `HttpUtil.post` against a throwaway local HTTP server that records the decoded request
 * body and replies with a fixed status and text. `serve` starts that server and points
 * `Api.BASE_API_URL` at it; `stopLocal` puts the URL back and stops it after each test. `post`
 * sends one request with a `Recorder` callback and waits until either callback has fired. The
 * tests check the fields of the request envelope, the parsed reply handed to success, and the
 * failure path for an error status or a reply that does not fit.
 */
package com.dravodor.waimai.staff.untils;

import android.content.Context;

import com.dravodor.waimai.staff.AppTest;
import com.dravodor.waimai.staff.MainActivity;
import com.dravodor.waimai.staff.model.Api;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cn.finalteam.okhttpfinal.RequestParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** HttpUtil's request envelope and the callback it reaches, against a local server. */
public class HttpUtilTest extends AppTest {

    private MainActivity main;
    private HttpServer local;
    private String body;
    /**
     * JUnit builds a new instance for each test, so this captures the URL before `serve` changes
     * it, and `stopLocal` restores it.
     */
    private final String baseUrl = Api.BASE_API_URL;

    @Before
    public void logIn() {
        main = login();
    }

    @After
    public void stopLocal() {
        Api.BASE_API_URL = baseUrl;
        local.stop(0);
    }

    private void serve(final int status, final String reply) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            // The `\A` delimiter reads the whole body as one token; it is then URL-decoded so the
            // fields can be matched as plain text.
            body = URLDecoder.decode(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        local.start();
        Api.BASE_API_URL = "http://127.0.0.1:" + local.getAddress().getPort() + "/api.php";
    }

    private static class Recorder implements HttpOperation {
        String url;
        ApiResponse response;
        boolean failed;

        @Override
        public void onSuccessOperation(String url, ApiResponse apiResponse) {
            // Both callbacks set `url`, so a non-null `url` means the request finished one way or
            // the other.
            this.url = url;
            response = apiResponse;
        }

        @Override
        public void onFailureOperation(String url) {
            this.url = url;
            failed = true;
        }
    }

    private Recorder post(String api) {
        final Recorder recorder = new Recorder();
        RequestParams params = new RequestParams(main);
        params.put("data", "{\"page\":\"1\"}");
        HttpUtil.post(api, params, recorder);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.url != null;
            }
        });
        return recorder;
    }

    @Test
    public void postsTheEnvelopeAndHandsBackTheParsedReply() throws Exception {
        serve(200, "{\"error\":0,\"message\":\"success\",\"data\":{\"money\":12.5,\"items\":[{\"msg_id\":\"3\"}]}}");
        Recorder recorder = post("staff/msg");
        String token = main.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("token", "");
        for (String field : new String[]{"CLIENT_VER=1.0", "CITY_ID=7", "CLIENT_API=STAFF", "CLIENT_OS=ANDROID",
                "API=staff/msg", "TOKEN=" + token, "data={\"page\":\"1\"}"}) {
            assertTrue(body, body.contains(field));
        }
        assertEquals("staff/msg", recorder.url);
        assertEquals("0", recorder.response.error);
        // The number 12.5 in the JSON comes back as the string `"12.5"`.
        assertEquals("12.5", recorder.response.data.money);
        assertEquals("3", recorder.response.data.items.get(0).msg_id);
    }

    @Test
    public void serverErrorOrBadReplyReachesFailure() throws Exception {
        serve(500, "oops");
        Recorder recorder = post("staff/msg");
        assertTrue(recorder.failed);
        assertNull(recorder.response);
        // Stops the first server and restores the URL before a second server starts; the `@After`
        // method then stops that second one.
        stopLocal();
        // A status of 200 still fails when `data` is an array instead of an object.
        serve(200, "{\"error\":\"0\",\"data\":[]}");
        assertTrue(post("staff/msg/read").failed);
    }
}
