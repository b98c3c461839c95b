/*
 * Checks two token paths of the login code against the local bike-share stub server: a run of
 * AuthTask with an empty user and password that swaps the saved grant for a new one, and token
 * requests that fail. Both tests read and write the "MyPrefsFile" preferences where AuthTask and
 * TokenStore keep the tokens. Each test starts the server itself, and tearDown stops it
 * afterwards.
 */
package com.jaltatia.ecobici.ui;

import static com.jaltatia.ecobici.ui.ShellSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltatia.ecobici.MainActivity;
import com.jaltatia.ecobici.tasks.AuthTask;
import com.jaltatia.ecobici.util.EndpointConfig;
import com.jaltatia.ecobici.util.TokenStore;
import com.jaltatia.ecobici.util.history.HistoryLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BikeShareServer;

/**
 * The refresh-token grant and failed token requests. Login, logout, reports after login and the
 * usage history run through the screens in AppShellTest and ProblemReportTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTaskTest {

    @After
    public void tearDown() {
        // Stopping the server after every test means the next test starts with a fresh server and
        // no failures still queued from failNext.
        BikeShareServer.stop();
    }

    @Test
    public void anEmptyUserRefreshesTheSavedGrant() throws Exception {
        BikeShareServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("MyPrefsFile", 0);
        // A real login comes first, so that a saved access token and refresh token exist for the
        // refresh run to replace.
        run(new AuthTask(activity), "ana@example.com", "bici2016", "LOGIN");
        String access = prefs.getString("access_token", "");
        String refresh = prefs.getString("refresh_token", "");

        // Both new tokens must differ from the saved ones and the user must stay logged in, which
        // shows that the refresh grant was used rather than a failed login.
        run(new AuthTask(activity), "", "", "LOGIN");
        assertNotEquals(access, prefs.getString("access_token", ""));
        assertNotEquals(refresh, prefs.getString("refresh_token", ""));
        assertTrue(prefs.getBoolean("is_logged", false));
    }

    @Test
    public void aFailedTokenRequestGivesNoToken() throws Exception {
        BikeShareServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // A refresh token that the server does not accept gives null rather than an empty token.
        assertNull(new HistoryLoader(app).refreshToken("refused"));

        String url = new EndpointConfig(app).buildTokenUrl();
        String access = TokenStore.getAccessToken(app, url);
        // With refresh_time at zero the saved token counts as expired, as the last assertion
        // confirms, so the next getAccessToken has to call the token endpoint.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putLong("refresh_time", 0L).commit();
        BikeShareServer.failNext("/api/v1/token", 1);
        // When that one call fails, the access token that was already saved comes back unchanged
        // and the expired state is kept, so a later call can try again.
        assertEquals(access, TokenStore.getAccessToken(app, url));
        assertTrue(TokenStore.isTokenExpired(app));
    }
}
