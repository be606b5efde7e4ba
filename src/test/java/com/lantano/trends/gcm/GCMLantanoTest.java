/*
 * Checks GCMLantano's registration against a StubServer: the fields it reports, the preferences it
 * stores, its refusal of bad arguments, and that a second run sends nothing while the stored
 * registration is still kept. GCMLantano registers in the background, so each run is followed by a
 * wait on AsyncTask's serial executor. The server records each registration as a map of named
 * fields, and the tests read those maps back.
 */
package com.lantano.trends.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GCMLantanoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final StubServer service = new StubServer(new File("stubs/feeds"));

    /**
     * Declared only because the StubServer constructor used in the field initializer can throw
     * IOException.
     */
    public GCMLantanoTest() throws IOException {
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void reportsTheRegistrationOnceAndKeepsItForSevenDays() throws Exception {
        register("Trends");
        assertEquals(1, service.registrations().size());
        Map<String, String> registration = service.registrations().get(0);
        assertEquals("Trends", registration.get("app"));
        assertEquals("Android", registration.get("so"));
        // The user id is exactly nine digits.
        assertTrue(registration.get("user").matches("\\d{9}"));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(registration.get("reg"), preferences.getString("gcm_id", null));
        assertEquals(registration.get("user"), preferences.getString("gcm_user_id", null));
        assertEquals(1, preferences.getInt("gcm_app_version", 0));
        // The expiry is measured from now and may be off seven days by under a minute, which
        // covers the time the test itself takes.
        long expiry = preferences.getLong("gcm_expiration_time", 0) - System.currentTimeMillis();
        assertTrue(Math.abs(expiry - TimeUnit.DAYS.toMillis(7)) < TimeUnit.MINUTES.toMillis(1));

        // A second run with a stored, unexpired registration must not report again, so the count
        // stays at one.
        register("Trends");
        assertEquals(1, service.registrations().size());
    }

    @Test
    public void anAnswerOtherThanOneStoresNothing() throws Exception {
        // Not blank to GCMLantano, which sends it unencoded, but blank once the service decodes it.
        register("%20");
        // The request still reaches the service, but because its answer is not one, no gcm_id is
        // stored.
        assertEquals(1, service.registrations().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("gcm_id"));
    }

    @Test
    public void aBlankAppNameOrABlankOrInvalidUrlIsRefused() {
        String url = service.registrationUrl();
        // Each pair is an app name and a URL; the constructor refuses one by throwing a
        // RuntimeException, which is caught as the expected outcome.
        for (String[] arguments : new String[][]{{" ", url}, {"Trends", " "}, {"Trends", "not a url"}}) {
            try {
                new GCMLantano(context, arguments[0], arguments[1]);
                fail("accepted " + arguments[0] + ", " + arguments[1]);
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }

    /** Runs GCMLantano and waits for its background registration to end. */
    private void register(String appName) throws InterruptedException {
        new GCMLantano(context, appName, service.registrationUrl());
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so this countdown runs only after the
        // task GCMLantano queued earlier has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
