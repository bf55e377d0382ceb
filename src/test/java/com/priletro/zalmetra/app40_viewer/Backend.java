package com.priletro.zalmetra.app40_viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.WebServiceStandIn;

/** Test helper: the web-service stand-in on a free loopback port, serving a temporary copy of stubs/data. */
final class Backend {
    final File data;
    final WebServiceStandIn server;

    Backend() throws Exception {
        data = Files.createTempDirectory("standin-data").toFile();
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        server = new WebServiceStandIn(0, data);
        server.start();
        pointApp();
    }

    String url() {
        return server.baseUrl() + "/AppService.asmx";
    }

    /** Points the app's web-service calls at this server (the "wsURL" setting). */
    void pointApp() {
        Utils.getSettingsPrefs(RuntimeEnvironment.getApplication()).edit().putString("wsURL", url()).commit();
    }

    /** Sets the time of every content file of an app, and of its info. */
    void stamp(String aid, long ms) throws Exception {
        try (Stream<Path> paths = Files.walk(new File(data, aid).toPath())) {
            paths.forEach(p -> p.toFile().setLastModified(ms));
        }
    }

    /** Lets every queued background task finish (a cancelled one still runs), then stops the server. */
    void stop() throws Exception {
        drain();
        server.stop();
    }

    /** Waits until the background tasks queued so far have finished, then runs what they posted. */
    static void drain() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            Thread.sleep(20);
        }
    }
}
