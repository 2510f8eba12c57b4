/*
 * Network callback that reports a network request's outcome through shared one-element arrays and
 * a latch. A waiting thread can then read either the first available network or the refusal text.
 */
package com.seltera.sentinel;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CountDownLatch;

    class NetworkWaiter extends ConnectivityManager.NetworkCallback {

        final NetworkProbe probe;

        final Network[] networks;

        final String[] results;

        final CountDownLatch latch;

        NetworkWaiter(NetworkProbe probe, Network[] networks, String[] results, CountDownLatch latch) {
            this.probe = probe;
            this.networks = networks;
            this.results = results;
            this.latch = latch;
        }

        @Override
        public void onAvailable(Network network) {
            // Only the first available network is kept, but every later onAvailable still counts
            // the latch down.
            if (networks[0] == null) {
                networks[0] = network;
                results[0] = "onAvailable";
            }
            latch.countDown();
        }

        @Override
        public void onUnavailable() {
            // Overwrites any earlier result text; networks[0] is left as it is.
            results[0] = "onUnavailable（系统拒绝）";
            latch.countDown();
        }

        @Override
        public void onLost(Network network) {
            // 本方法不处理 onLost
        }
    }
