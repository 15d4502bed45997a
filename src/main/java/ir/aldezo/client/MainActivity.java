/*
 * The app's screen: sign in and out against the account API, connect or disconnect the VPN with
 * the first kept service, switch connection sharing on or off, and show the banner ad.
 */
package ir.aldezo.client;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ir.aldezo.client.vpn.AppVpnService;
import ir.tapsell.plus.ApiClient;
import ir.tapsell.plus.AppSettings;
import ir.tapsell.plus.HttpStatusException;
import ir.tapsell.plus.ServiceAlerts;
import ir.tapsell.plus.TapsellPlus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signing in and out, the connect button, the sharing switch and the banner ad each work through
 * the kept settings rather than through each other. The connect button and status line follow the
 * VPN service's state broadcasts, and the banner state is set only through the static helpers at
 * the bottom of the class.
 */
public class MainActivity extends Activity {
    /**
     * Request code for the VPN consent screen, checked in onActivityResult. When consent is
     * already given, toggleVpn calls onActivityResult itself with this code and RESULT_OK.
     */
    private static final int VPN_PERMISSION_REQUEST = 1;

    private EditText emailInput;
    private EditText passwordInput;
    private TextView selectedServiceTitle;
    private TextView headerStatus;
    private Button connectButton;
    /**
     * Seeded from the vpn_running setting in onCreate, then overwritten by every state broadcast.
     * toggleVpn reads it to choose between stopping and starting.
     */
    private boolean connected;
    private boolean tapsellReady;
    private boolean bannerRequestDone;
    /**
     * Never null, because setBannerResponseId stores "" in place of null.
     */
    private String bannerResponseId = "";
    private final BroadcastReceiver stateReceiver = new StateReceiver();

    /** Shows the VPN service's state broadcasts. */
    private final class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // Any state other than "connected", "error" included, counts as disconnected, so the
            // next tap starts the VPN again.
            connected = "connected".equals(state);
            connectButton.setText(connected ? R.string.disconnect : R.string.connect);
            // An error shows the broadcast's message. A connected state shows the state with its
            // latency, e.g. "connected · 42 ms", and -1 ms when no latency extra was sent.
            headerStatus.setText("error".equals(state) ? intent.getStringExtra("message")
                    : connected ? state + " \u00b7 " + intent.getIntExtra("latency_ms", -1) + " ms" : state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        selectedServiceTitle = findViewById(R.id.selectedServiceTitle);
        headerStatus = findViewById(R.id.headerStatus);
        connectButton = findViewById(R.id.connectButton);
        findViewById(R.id.loginButton).setOnClickListener(v -> signIn());
        findViewById(R.id.logoutButton).setOnClickListener(v -> {
            AppSettings.signOut(this);
            showAccount();
        });
        connectButton.setOnClickListener(v -> toggleVpn());
        Switch sharingSwitch = findViewById(R.id.sharingSwitch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // start or stop the sharing service.
        sharingSwitch.setChecked(AppSettings.prefs(this).getBoolean("share_running", false));
        sharingSwitch.setOnCheckedChangeListener((v, on) -> toggleSharing(on));
        ((TextView) findViewById(R.id.sharingAddress)).setText(deviceAddress() + ":8899");
        // Taken from the setting so the button matches a tunnel that was already running before
        // this activity was created.
        connected = AppSettings.prefs(this).getBoolean("vpn_running", false);
        connectButton.setText(connected ? R.string.disconnect : R.string.connect);
        // Not exported, so only broadcasts from inside the app reach the receiver. It must be
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, stateReceiver, new IntentFilter("ir.aldezo.client.vpn.STATE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        showAccount();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2);

        FrameLayout banner = findViewById(R.id.adBannerContainer);
        TapsellPlus.initialize(this, getString(R.string.tapsell_app_key),
                new BannerInitListener(this, getString(R.string.tapsell_banner_zone), banner));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; leaving it registered would leak the destroyed
        // activity.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    private void signIn() {
        // The email is trimmed but the password is not, so spaces inside a password are sent as
        // typed.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("email", email).put("password", password);
        } catch (JSONException e) {
            return;
        }
        // ApiClient calls back on its worker thread, so all view and toast work is posted to the
        // UI thread.
        ApiClient.request(this, (response, error) -> runOnUiThread(() -> {
            if (error != null) {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // optString gives "" when the answer has no token, which showAccount reads as signed
            // out.
            AppSettings.putString(this, "api_token", response.optString("token"));
            showAccount();
            // The services request runs only after the token is stored. ApiClient reads the token
            // when the call is made, and apply updates the in-memory settings at once.
            ApiClient.request(this, (services, failure) -> runOnUiThread(() -> {
                // A 401 signs out. Any other failure keeps the stored services. An answer without
                // a services array stores an empty one, which clears the list and posts no alerts.
                if (failure instanceof HttpStatusException && ((HttpStatusException) failure).status == 401)
                    AppSettings.signOut(this);
                else if (services != null) ServiceAlerts.update(this, services.optJSONArray("services") == null
                        ? new JSONArray() : services.optJSONArray("services"));
                showAccount();
            }), "services", null);
        }), "login", body);
    }

    private void showAccount() {
        // Signed in means only that a non-empty api_token is stored.
        boolean signedIn = !AppSettings.getString(this, "api_token", "").isEmpty();
        int signInVisibility = signedIn ? View.GONE : View.VISIBLE;
        emailInput.setVisibility(signInVisibility);
        passwordInput.setVisibility(signInVisibility);
        findViewById(R.id.loginButton).setVisibility(signInVisibility);
        findViewById(R.id.logoutButton).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        JSONObject service = firstService();
        selectedServiceTitle.setText(service == null ? getString(R.string.no_services) : service.optString("name"));
    }

    private JSONObject firstService() {
        try {
            // Gives null when the list is empty, when its first entry is not an object, or when
            // the stored text is not a JSON array.
            return new JSONArray(AppSettings.getString(this, "services", "[]")).optJSONObject(0);
        } catch (JSONException e) {
            return null;
        }
    }

    private void toggleVpn() {
        if (connected) {
            AppVpnService.stopVpn(this);
            return;
        }
        if (firstService() == null) {
            Toast.makeText(this, R.string.no_services, Toast.LENGTH_SHORT).show();
            return;
        }
        // prepare returns null when consent was already granted, so the consent screen is skipped.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, VPN_PERMISSION_REQUEST);
        else onActivityResult(VPN_PERMISSION_REQUEST, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JSONObject service = firstService();
        // The first service is looked up again after consent, so nothing starts if the list was
        // cleared while the consent screen was open.
        if (requestCode != VPN_PERMISSION_REQUEST || resultCode != RESULT_OK || service == null) return;
        AppVpnService.startVpn(this, service.optString("config"), service.optString("fixed_rules", "[]"));
    }

    private void toggleSharing(boolean on) {
        Intent intent = new Intent(this, ConnectionSharingService.class);
        // Turning sharing off sends the STOP action to the same service instead of calling
        // stopService, so the service shuts itself down.
        if (on) ContextCompat.startForegroundService(this, intent);
        else startService(intent.setAction("ir.aldezo.client.share.STOP"));
    }

    /** The device's first IPv4 address that other devices on its network can reach. */
    private static String deviceAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface order. Any failure,
            // including a null interface list, falls through to 127.0.0.1.
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    static void markTapsellReady(MainActivity activity) {
        activity.tapsellReady = true;
    }

    static void requestBannerAd(MainActivity activity, String zoneId, FrameLayout container) {
        // The flag is reset before each request, so it describes only the latest request.
        activity.bannerRequestDone = false;
        TapsellPlus.requestStandardBannerAd(activity, zoneId, new BannerRequestCallback(activity, container));
    }

    static void markBannerRequestDone(MainActivity activity) {
        activity.bannerRequestDone = true;
    }

    static void setBannerResponseId(MainActivity activity, String responseId) {
        activity.bannerResponseId = responseId == null ? "" : responseId;
    }

    static String getBannerResponseId(MainActivity activity) {
        return activity.bannerResponseId;
    }
}
