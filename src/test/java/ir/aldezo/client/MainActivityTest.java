/*
 * Drives MainActivity under Robolectric against a local HTTP API on port 18080 that answers from
 * stubs/api/accounts.json. The tests cover sign-in, the token kept in AppSettings, the VPN start
 * intent, logout, credential errors and the ad banner. Each test starts its own server and
 * activity and stops the server afterwards, so the port is free for the next test. Results that
 * arrive through network replies or posted callbacks are waited for with Await.until instead of
 * being asserted at once.
 */
package ir.aldezo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import api.ApiServer;
import com.sun.net.httpserver.HttpServer;
import ir.aldezo.client.vpn.AppVpnService;
import ir.tapsell.plus.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer api;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The server is listening before the activity is built, so requests made once the activity
        // is up find it.
        api = ApiServer.start("stubs/api/accounts.json", 18080);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges in progress, which frees
        // port 18080 for the next test's server.
        api.stop(0);
    }

    /**
     * Returns as soon as the click is made, so callers wait on a visible result such as the title
     * or a toast.
     */
    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private String token() {
        // The empty default makes token() return "" when nothing is stored, which the assertions
        // read as signed out.
        return AppSettings.getString(activity, "api_token", "");
    }

    @Test
    public void signInKeepsTokenAndShowsFirstServiceThenConnectStartsVpn() throws Exception {
        TextView title = activity.findViewById(R.id.selectedServiceTitle);
        signIn("player@aldezo.test", "play-1234");
        // Sign-in and the services fetch finish asynchronously, so the test polls until the title
        // shows the account's first service.
        Await.until(() -> "Gaming Pro EU".equals(title.getText().toString()));
        assertEquals("tok-player-7f3a", token());

        activity.findViewById(R.id.connectButton).performClick();
        // The user grants the VPN consent that VpnService.prepare asks for.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric records the consent activity instead of showing it, and replaying RESULT_OK
        // for that intent stands for the user accepting.
        shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_OK, null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AppVpnService.class.getName(), started.getComponent().getClassName());
        // The service intent carries the config and the fixed rules as JSON text in extras, with
        // the password still in clear here.
        JSONObject config = new JSONObject(started.getStringExtra("config_json"));
        assertEquals("eu-secret", config.getJSONArray("outbounds").getJSONObject(0).getString("password"));
        assertEquals("direct", new org.json.JSONArray(started.getStringExtra("fixed_rules_json")).getJSONObject(0).getString("outbound"));

        activity.findViewById(R.id.logoutButton).performClick();
        // Logout empties the stored token and resets the title to the no-services text.
        assertEquals("", token());
        assertEquals(activity.getString(R.string.no_services), title.getText().toString());
    }

    @Test
    public void wrongOrMissingCredentialsKeepNoToken() throws Exception {
        signIn("player@aldezo.test", "");
        // The empty password is refused before any request is sent, because the toast is checked
        // immediately without waiting.
        assertEquals(activity.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());

        signIn("player@aldezo.test", "wrong");
        // A wrong password reaches the server and gets a 401, and the toast appears only after
        // that reply arrives.
        Await.until(() -> activity.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", token());
    }

    @Test
    public void bannerIsShownAfterStartAndHiddenWhenRequestFails() throws Exception {
        FrameLayout container = activity.findViewById(R.id.adBannerContainer);
        // TapsellPlus posts its callbacks to the main looper, so the placeholder view is added
        // some time after start-up.
        Await.until(() -> container.getChildCount() == 1);
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
        assertFalse(MainActivity.getBannerResponseId(activity).isEmpty());

        // An empty zone id makes the request report an error, and the activity then hides the
        // container.
        MainActivity.requestBannerAd(activity, "", container);
        Await.until(() -> container.getVisibility() == View.GONE);
    }
}
