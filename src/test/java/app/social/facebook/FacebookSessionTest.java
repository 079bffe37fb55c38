/*
 * Exercises FacebookSession against the "facebook-session" shared preferences: login stores the
 * token and its expiry there, a new session resumes from them, logout clears them, and a feed post
 * through Publisher fails once the token is dropped. Each RemoteCall is run on the test thread
 * with run(), so its result can be checked right after.
 */
package app.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import app.social.task.RemoteCall;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import dk.progressivemedia.android.PMActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSessionTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The activity is created first because the preferences are taken from
        // PMActivity.instance.
        Robolectric.buildActivity(PMGameActivity.class).create();
        prefs = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
    }

    @Test
    public void loginIsSavedAndResumedBySessionAfterRestart() {
        FacebookSession session = new FacebookSession();
        RemoteCall login = session.login();
        login.run();
        assertTrue(login.isSuccess());
        assertTrue(session.isLoggedIn());
        assertEquals(session.facebook.getAccessToken(), prefs.getString("access_token", null));
        // The expiry is stored as an absolute time in milliseconds, so it must lie after the
        // current time.
        assertTrue(prefs.getLong("expires_in", 0) > System.currentTimeMillis());

        // A fresh session object has only what the preferences hold, which is what a restart
        // leaves.
        FacebookSession restarted = new FacebookSession();
        RemoteCall resume = restarted.resume();
        resume.run();
        assertTrue(resume.isSuccess());
        assertEquals(session.getUserId(), restarted.getUserId());
    }

    @Test
    public void logoutClearsTheSavedSession() {
        FacebookSession session = new FacebookSession();
        session.login().run();
        session.logout().run();
        assertFalse(session.isLoggedIn());
        assertNull(prefs.getString("access_token", null));

        RemoteCall resume = new FacebookSession().resume();
        resume.run();
        // With no saved token the resume reports error code 4.
        assertEquals(4, resume.getErrorCode());
        assertNull(session.facebook.getAccessToken());
    }

    @Test
    public void feedPostFailsWhenTheDialogRefusesIt() {
        FacebookSession session = new FacebookSession();
        session.login().run();
        session.facebook.logout(PMActivity.instance); // the token is no longer valid
        RemoteCall post = new Publisher(session).publish("link", "name", "caption", "picture");
        post.run();
        assertFalse(post.isSuccess());
    }
}
