/*
 * Orders networks for endpoint resolution: the higher AppVpnService.scoreNetwork comes first.
 */
package ir.tapsell.plus;

import android.net.ConnectivityManager;
import android.net.Network;

import ir.aldezo.client.vpn.AppVpnService;

import java.util.Comparator;

public final class o0 implements Comparator<Network> {
    public final AppVpnService a;
    public final ConnectivityManager b;

    public o0(AppVpnService a, ConnectivityManager b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public int compare(Network first, Network second) {
        return Integer.compare(AppVpnService.scoreNetwork(a, second, b), AppVpnService.scoreNetwork(a, first, b));
    }
}
