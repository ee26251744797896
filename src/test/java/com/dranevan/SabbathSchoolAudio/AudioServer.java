package com.dranevan.SabbathSchoolAudio;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Serves audio on 127.0.0.1:18080, where the URL templates point: 4096 bytes for any path and 404
 * for /missing; a path that slow accepts stops halfway until release counts down.
 */
public class AudioServer {
    public final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;

    public AudioServer(Predicate<String> slow) throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (IOException busy) {
                if (i > 100) throw busy;
                Thread.sleep(100);
            }
        }
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, 4096);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[2048]);
            out.flush();
            try {
                if (slow.test(path)) release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(new byte[2048]);
            out.close();
        });
        server.start();
    }

    public void stop() {
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }
}
