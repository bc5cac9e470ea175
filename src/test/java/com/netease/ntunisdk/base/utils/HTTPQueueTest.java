package com.netease.ntunisdk.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class HTTPQueueTest {
    private HttpServer server;
    private String base;
    /** Each request as "METHOD uri|header|body". */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Holds every /slow request open for at most 10 seconds. It is counted down in
     * closeKeepsWaitingItemsForCheckResend and again in stopServer, so no handler stays blocked
     * after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // The three header values are joined by commas, with null for an absent header, so one
            // string comparison covers method, URI, headers and body.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-type") + ","
                    + exchange.getRequestHeaders().getFirst("Encryption") + ","
                    + exchange.getRequestHeaders().getFirst("X-Game") + "|" + body);
            if (path.equals("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Echoing the body lets each result be matched to the request it answers.
            byte[] answer = (path.equals("/fail") ? "bad" : "ok:" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        HTTPQueue.clear();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private HTTPQueue queue(String name, boolean resend) {
        HTTPQueue queue = HTTPQueue.getInstance(name);
        queue.init(context, (result, transParam) -> {
            results.add(result);
            // Returning true is what resendStoresTheItemAndDropsItAfterTheLastRetry relies on to
            // keep the item for another try.
            return resend;
        });
        return queue;
    }

    private String next(BlockingQueue<String> q) throws InterruptedException {
        // The ten-second bound makes a lost request fail the test instead of hanging it.
        String value = q.poll(10, TimeUnit.SECONDS);
        if (value == null) {
            throw new AssertionError("nothing arrived");
        }
        return value;
    }

    /**
     * Polls every 10 ms for up to 10 seconds, for effects such as preference writes that happen
     * asynchronously with nothing to wait on.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        HTTPQueue queue = queue("T1", false);
        Map<String, String> headers = Map.of("X-Game", "nshm");
        // A TreeMap fixes the key order as a then b, so the encoded query is predictable, and the
        // space in "x y" must come out as +.
        Map<String, String> params = new TreeMap<>(Map.of("b", "x y", "a", "1"));

        queue.get(base + "/get", params, true, headers);
        // GET sends no Content-type and an empty body, so the result is "ok:" with nothing after
        // it.
        assertEquals("GET /get?a=1&b=x+y|null,null,nshm|", next(requests));
        assertEquals("ok:", next(results));

        queue.post(base + "/json", "{\"k\":1}", true, headers);
        // A String body is posted as application/json, while the Map body below is form-encoded.
        assertEquals("POST /json|application/json,null,nshm|{\"k\":1}", next(requests));
        assertEquals("ok:{\"k\":1}", next(results));

        queue.post(base + "/form", params, true, null);
        assertEquals("POST /form|application/x-www-form-urlencoded,null,null|a=1&b=x+y", next(requests));
        next(results);

        // The form body "long=" plus 300 v's is 305 bytes, more than one PKCS#1 block holds. The
        // loop therefore decrypts the Base64 body in 256-byte cipher blocks, the block size of a
        // 2048-bit key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = HTTPQueue.METHOD_POST;
        item.url = base + "/rsa";
        item.setBody(Map.of("long", "v".repeat(300)));
        item.keyRSA = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        queue.addItem(item);
        String[] rsa = next(requests).split("\\|");
        // With keyRSA set, the Encryption header reads rsa and the content type stays
        // form-encoded.
        assertEquals("application/x-www-form-urlencoded,rsa,null", rsa[1]);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] sealed = Base64.getDecoder().decode(rsa[2]);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int offset = 0; offset < sealed.length; offset += 256) {
            plain.write(cipher.doFinal(sealed, offset, 256));
        }
        assertEquals("long=" + "v".repeat(300), plain.toString(StandardCharsets.UTF_8));
        next(results);

        CountDownLatch done = new CountDownLatch(1);
        HTTPCallbackExt ext = new HTTPCallbackExt() {
            @Override
            public boolean processResult(String result, String transParam) {
                // responseCode is already filled in when processResult runs, so the 500 appears
                // together with the body and transParam.
                results.add(responseCode + " " + result + " " + transParam);
                done.countDown();
                return false;
            }
        };
        item = HTTPQueue.NewQueueItem();
        item.url = base + "/fail";
        item.transParam = "tp";
        item.callback = ext;
        queue.addItem(item);
        assertEquals("500 bad tp", next(results));
    }

    @Test
    public void resendStoresTheItemAndDropsItAfterTheLastRetry() throws Exception {
        HTTPQueue queue = queue("T2", true);
        SharedPreferences prefs = context.getSharedPreferences("HTTPQ_T2", Context.MODE_PRIVATE);
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = HTTPQueue.METHOD_GET;
        item.url = base + "/again";
        item.leftRetry = 1;
        queue.addItem(item);
        next(results);
        String stored = "item_" + item.id;
        await(() -> prefs.getString(stored, "").contains("\"leftRetry\":0"));
        assertEquals(item.id, prefs.getString("resend", null));

        // requests still holds the first send, because only results was polled. The two GET lines
        // are that send and the one checkResend makes. With no retries left after that, the item
        // key is removed and resend becomes the empty string.
        queue.checkResend();
        assertTrue(next(requests).startsWith("GET /again"));
        assertTrue(next(requests).startsWith("GET /again"));
        next(results);
        await(() -> !prefs.contains(stored));
        assertEquals("", prefs.getString("resend", null));
        assertEquals(0, requests.size());
    }

    @Test
    public void closeKeepsWaitingItemsForCheckResend() throws Exception {
        HTTPQueue queue = queue("T3", false);
        // The server holds /slow open, so the two items queued next are expected to wait behind
        // it.
        queue.get(base + "/slow", true, null);
        next(requests);
        queue.post(base + "/later", "{\"n\":1}", true, null);
        queue.get(base + "/later2", true, null);

        // close runs while those items are still waiting. A new instance under the same name,
        // obtained after clear, must send them in their original order on checkResend.
        queue.close();
        release.countDown();
        HTTPQueue.clear();
        HTTPQueue again = queue("T3", false);
        again.checkResend();

        assertEquals("POST /later|application/json,null,null|{\"n\":1}", next(requests));
        assertEquals("GET /later2|null,null,null|", next(requests));
    }

    @Test
    public void marshalKeepsEveryField() throws Exception {
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = HTTPQueue.METHOD_POST;
        item.url = "http://127.0.0.1/x";
        item.bSync = false;
        item.setBody(Map.of("a", "1"));
        item.setHeaders(Map.of("H", "v"));
        item.keyRSA = "k";
        item.transParam = "t";
        item.connectionTimeout = 7;
        item.soTimeout = 8;
        item.leftRetry = 2;

        HTTPQueue.QueueItem copy = HTTPQueue.NewQueueItem();
        copy.unmarshal(item.marshal());

        // toString serves as the comparison, so a single equality covers method, url, sync flag,
        // body, headers, key, transParam, both timeouts and leftRetry.
        assertEquals(item.toString(), copy.toString());
    }
}
