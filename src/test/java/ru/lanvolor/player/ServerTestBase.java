package ru.lanvolor.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ApiServer;

/** Runs each test with the stand-in API server up; the media decoder knows every stream. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    protected static PlayerApplication app() {
        return (PlayerApplication) RuntimeEnvironment.getApplication();
    }

    /** Lays a list out on a tall screen, so that it shows all its items. */
    protected static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** Lets the background tasks and the main looper run until done holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
