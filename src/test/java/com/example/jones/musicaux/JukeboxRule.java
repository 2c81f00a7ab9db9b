package com.example.jones.musicaux;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import jukeboxserver.JukeboxServer;

/** Runs the jukebox server stand-in on a fresh data folder for each test. */
public class JukeboxRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private JukeboxServer server;
    private ServerSocket silent;

    @Override
    protected void before() throws Throwable {
        folder.create();
        Context context = RuntimeEnvironment.getApplication();
        server = new JukeboxServer(folder.getRoot(), context.getString(R.string.http_location), context.getString(R.string.ftp_location));
    }

    @Override
    protected void after() {
        try {
            server.stop();
            if (silent != null) {
                silent.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        folder.delete();
    }

    public Path file(String name) {
        return folder.getRoot().toPath().resolve(name);
    }

    public String read(String name) {
        try {
            return Files.exists(file(name)) ? new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(String name, String text) throws IOException {
        Files.write(file(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Takes the stand-in down, so that the app's requests fail as on a dead network. */
    public void stopServer() throws IOException {
        server.stop();
    }

    /**
     * Holds the stand-in's HTTP port for the given time without answering, as a slow network does;
     * the returned flag is set as it lets go, and the app's waiting requests then fail.
     */
    public AtomicBoolean stall(long millis) throws IOException {
        server.stop();
        URI http = URI.create(RuntimeEnvironment.getApplication().getString(R.string.http_location));
        silent = new ServerSocket(http.getPort(), 50, InetAddress.getByName(http.getHost()));
        AtomicBoolean over = new AtomicBoolean();
        new Thread(() -> {
            try {
                Thread.sleep(millis);
                over.set(true);
                silent.close();
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        return over;
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
