package br.com.obnera.app;

import android.os.Looper;

import br.com.obnera.app.network.WebService;
import br.com.obnera.stubserver.StubServer;

import com.android.volley.RequestQueue;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in shop back-end (stubs/server) for tests: started once in-process on a free port; before
 * each test its data and sessions go back to stubs/data.json, the app's cookies are cleared and
 * WebService points at it. Volley answers arrive on the (paused) main looper: wait with await/awaitIdle.
 * Use: {@code @Rule public StubServerRule server = new StubServerRule();}
 */
public class StubServerRule extends ExternalResource {

    private static StubServer stub;
    private final AtomicInteger pending = new AtomicInteger();

    public static synchronized StubServer stub() {
        if (stub == null) {
            try {
                stub = new StubServer(0, new File("stubs/data.json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            stub.start();
        }
        return stub;
    }

    @Override
    protected void before() {
        stub().reset();
        WebService.mDomain = stub.base();
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
        if (RuntimeEnvironment.getApplication() instanceof ObneraApplication) {
            ((ObneraApplication) RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
            });
        }
    }

    /** A bare back-end on 127.0.0.1 that answers each request under the path with this JSON (others get 404); stop it after use. */
    public static HttpServer answering(String path, String json) throws IOException {
        HttpServer shop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        shop.createContext(path, exchange -> {
            byte[] body = json.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shop.start();
        return shop;
    }

    /** Runs the main looper until the condition holds; fails after 30 s (a busy machine is slow). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the stub server's answer");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until every request sent through the app's queue has been answered and handled. */
    public void awaitIdle() {
        await(() -> pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
