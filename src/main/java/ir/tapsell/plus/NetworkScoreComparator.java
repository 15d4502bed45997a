/*
 * Orders networks for endpoint resolution: the higher AppVpnService.scoreNetwork comes first.
 */
package ir.tapsell.plus;

import android.net.ConnectivityManager;
import android.net.Network;

import ir.aldezo.client.vpn.AppVpnService;

import java.util.Comparator;

/**
 * Sorting with this comparator gives descending score order. It holds the service and manager only
 * so each comparison can score both networks.
 */
public final class NetworkScoreComparator implements Comparator<Network> {
    public final AppVpnService service;
    public final ConnectivityManager manager;

    public NetworkScoreComparator(AppVpnService service, ConnectivityManager manager) {
        this.service = service;
        this.manager = manager;
    }

    @Override
    public int compare(Network first, Network second) {
        // The second network's score comes first, which reverses the order. For example, scores 3
        // and 7 put the network scoring 7 ahead.
        return Integer.compare(AppVpnService.scoreNetwork(service, second, manager),
                AppVpnService.scoreNetwork(service, first, manager));
    }
}
