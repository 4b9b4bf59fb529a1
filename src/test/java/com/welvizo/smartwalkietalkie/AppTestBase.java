package com.welvizo.smartwalkietalkie;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.host.Device;
import org.robolectric.RobolectricTestRunner;
import standin.host.StartHost;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** Runs each test in the host with the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(System.getProperty("smartwalkietalkie.server", "127.0.0.1"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void prepareDevice() throws Exception {
        Device.prepare();
        // BaseApplication keeps the first application it sees; each test has its own.
        Field instance = BaseApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, RuntimeEnvironment.getApplication());
    }

    protected static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Stores a user the way a login with the auto-login box ticked leaves it. */
    protected static void storeAutoLogin(UserEntity user) {
        SharedPreferencesCache.setCurrentUser(user);
        SharedPreferencesCache.setData(SharedPreferencesCache.KeyAutoLogin, SharedPreferencesCache.ValueTrue);
    }

    protected static void runFor(long millis) throws InterruptedException {
        StartHost.runFor(millis);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    protected static void runUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        for (long done = 0; done <= timeoutMillis; done += 50) {
            if (condition.getAsBoolean()) return;
            runFor(50);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
