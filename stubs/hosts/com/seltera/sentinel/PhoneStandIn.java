/*
 * Stand-in for the phone: a dual-SIM handset with a GNSS receiver, given through Robolectric's
 * shadows (ShadowSubscriptionManager, ShadowTelephonyManager, ShadowLocationManager and granted
 * permissions). Card 1 (subId 1, slot 0, 46000) is on LTE, card 2 (subId 2, slot 1, 46001) on NR
 * SA; each serving cell has one neighbour. Like a real modem and receiver it re-reports once a
 * second on the main looper (fresh cell-info time stamps, signal, one GPS fix and the satellite
 * status), so code that rejects stale readings keeps accepting them while the clock advances.
 *
 * Robolectric keeps one cell list for all TelephonyManagers; PerCardCellShadow (registered in
 * src/test/resources/robolectric.properties) gives each card's TelephonyManager its own list, as a
 * real dual-SIM modem does, and falls back to Robolectric's list for any other TelephonyManager.
 *
 * The app measures ages with System.currentTimeMillis, which Robolectric only moves with its clock
 * for classes it instruments: a test that changes readings and advances the clock should use
 * @Config(instrumentedPackages = "com.seltera.sentinel").
 *
 * Use: PhoneStandIn phone = PhoneStandIn.install(app); change phone.card1 / phone.card2 fields
 * (take effect at the next report, or call report()); PhoneStandIn.installNoSim(app) gives a phone
 * without SIM cards; phone.stop() ends the reports.
 */
package com.seltera.sentinel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PhoneStandIn {

    private static final Map<TelephonyManager, List<CellInfo>> CARD_CELLS = new WeakHashMap<>();

    /** Per-card cell lists (see the top of this file). */
    @Implements(TelephonyManager.class)
    public static class PerCardCellShadow extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected List<CellInfo> getAllCellInfo() {
            List<CellInfo> cells = CARD_CELLS.get(realTelephonyManager);
            return cells != null ? cells : super.getAllCellInfo();
        }

        @Implementation
        @Override
        protected void requestCellInfoUpdate(Executor executor, Object callback) {
            final List<CellInfo> cells = CARD_CELLS.get(realTelephonyManager);
            if (cells == null) {
                super.requestCellInfoUpdate(executor, callback);
                return;
            }
            final TelephonyManager.CellInfoCallback cb = (TelephonyManager.CellInfoCallback) callback;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    cb.onCellInfo(cells);
                }
            });
        }
    }

    /** One card's network and serving cell. */
    public static final class Card {
        public int subId;
        public int slot;
        public String mcc = "460";
        public String mnc;
        public String operatorName;
        public boolean nr;
        /** Channel the network (ServiceState) reports; equal to the serving cell's arfcn by default. */
        public int channel;
        /** Serving cell; the cell list's MCC/MNC may differ from the card's (cellMcc/cellMnc). */
        public String cellMcc;
        public String cellMnc;
        public int pci;
        public int arfcn;
        public int tac;
        public long ci;
        public int band;
        public int rsrp;
        public int rsrq;
        public int sinr;
        /** Neighbour cell. */
        public int neighbourPci;
        public int neighbourRsrp;
        TelephonyManager tm;

        String plmn() {
            return mcc + mnc;
        }
    }

    public static final double LATITUDE = 39.9042;
    public static final double LONGITUDE = 116.4074;
    public static final float ACCURACY_M = 5f;
    public static final int SATELLITES = 8;
    public static final int SATELLITES_USED = 6;

    public final Card card1 = new Card();
    public final Card card2 = new Card();
    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            report();
            handler.postDelayed(this, 1000L);
        }
    };

    private PhoneStandIn(Application app) {
        this.app = app;
        card1.subId = 1; card1.slot = 0; card1.mnc = "00"; card1.operatorName = "中国移动"; card1.nr = false;
        card1.pci = 123; card1.arfcn = 1650; card1.tac = 4660; card1.ci = 123456789L; card1.band = 3;
        card1.rsrp = -95; card1.rsrq = -11; card1.sinr = 12; card1.neighbourPci = 124; card1.neighbourRsrp = -105;
        card2.subId = 2; card2.slot = 1; card2.mnc = "01"; card2.operatorName = "中国联通"; card2.nr = true;
        card2.pci = 456; card2.arfcn = 627264; card2.tac = 8800; card2.ci = 5368709123L; card2.band = 78;
        card2.rsrp = -88; card2.rsrq = -10; card2.sinr = 15; card2.neighbourPci = 457; card2.neighbourRsrp = -98;
        card1.cellMcc = card1.mcc; card1.cellMnc = card1.mnc; card1.channel = card1.arfcn;
        card2.channel = card2.arfcn;
        card2.cellMcc = card2.mcc; card2.cellMnc = card2.mnc;
    }

    /** Two SIMs with signal and a GNSS fix; reports once a second from now on. */
    public static PhoneStandIn install(Application app) {
        grant(app);
        PhoneStandIn phone = new PhoneStandIn(app);
        TelephonyManager base = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager sBase = shadowOf(base);
        sBase.setPhoneCount(2);
        sBase.setActiveModemCount(2);
        List<SubscriptionInfo> subs = new ArrayList<>();
        for (Card c : new Card[] {phone.card1, phone.card2}) {
            c.tm = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, c.subId));
            sBase.setTelephonyManagerForSubscriptionId(c.subId, c.tm);
            shadowOf(c.tm).setTelephonyManagerForSubscriptionId(c.subId, c.tm);
            subs.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(c.subId).setSimSlotIndex(c.slot).setCarrierName(c.operatorName)
                    .setDisplayName(c.operatorName).setMcc(c.mcc).setMnc(c.mnc).setCountryIso("cn")
                    .setNumber("1380000000" + c.subId).buildSubscriptionInfo());
        }
        ShadowSubscriptionManager sm = shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class));
        sm.setActiveSubscriptionInfoList(subs);
        sm.setPhoneNumber(1, "13800000001");
        sm.setPhoneNumber(2, "13800000002");
        ShadowSubscriptionManager.setActiveDataSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(2);
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        phone.running = true;
        phone.report();
        phone.handler.postDelayed(phone.tick, 1000L);
        return phone;
    }

    /** A phone without SIM cards (the GNSS receiver still reports). */
    public static PhoneStandIn installNoSim(Application app) {
        grant(app);
        PhoneStandIn phone = new PhoneStandIn(app);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class))
                .setActiveSubscriptionInfoList(new ArrayList<SubscriptionInfo>());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        phone.card1.tm = null;
        phone.card2.tm = null;
        phone.running = true;
        phone.report();
        phone.handler.postDelayed(phone.tick, 1000L);
        return phone;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Sends one round of readings now. */
    public void report() {
        for (Card c : new Card[] {card1, card2}) {
            if (c.tm != null) reportCard(c);
        }
        reportGnss();
    }

    private static void grant(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    }

    private void reportCard(Card c) {
        ShadowTelephonyManager s = shadowOf(c.tm);
        int type = c.nr ? TelephonyManager.NETWORK_TYPE_NR : TelephonyManager.NETWORK_TYPE_LTE;
        s.setSimState(TelephonyManager.SIM_STATE_READY);
        s.setNetworkOperator(c.plmn());
        s.setNetworkOperatorName(c.operatorName);
        s.setSimOperator(c.plmn());
        s.setSimOperatorName(c.operatorName);
        s.setSimCountryIso("cn");
        s.setNetworkCountryIso("cn");
        s.setDataNetworkType(type);
        s.setVoiceNetworkType(type);
        s.setDataState(c.subId == 1 ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
        s.setDataEnabled(true);
        s.setSimCarrierId(c.subId == 1 ? 1435 : 1436);
        s.setSimCarrierIdName(c.operatorName);
        s.setLine1Number("1380000000" + c.subId);
        NetworkRegistrationInfo ps = NetworkRegistrationInfoTestBuilder.newBuilder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(1)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(type)
                .setRegisteredPlmn(c.plmn())
                .setAvailableServices(Arrays.asList(NetworkRegistrationInfo.SERVICE_TYPE_DATA))
                .build();
        NetworkRegistrationInfo cs = NetworkRegistrationInfoTestBuilder.newBuilder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_CS)
                .setTransportType(1)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(type)
                .setRegisteredPlmn(c.plmn())
                .setAvailableServices(Arrays.asList(NetworkRegistrationInfo.SERVICE_TYPE_VOICE,
                        NetworkRegistrationInfo.SERVICE_TYPE_SMS))
                .build();
        ServiceState ss = ServiceStateBuilder.newBuilder()
                .setVoiceRegState(ServiceState.STATE_IN_SERVICE)
                .setDataRegState(ServiceState.STATE_IN_SERVICE)
                .setOperatorName(c.operatorName, c.operatorName, c.plmn())
                .setChannelNumber(c.channel)
                .setCellBandwidths(new int[] {c.nr ? 100000 : 20000})
                .setNetworkRegistrationInfoList(Arrays.asList(ps, cs))
                .build();
        s.setServiceState(ss);
        CellSignalStrength strength = c.nr
                ? CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(c.rsrp).setSsRsrq(c.rsrq)
                        .setSsSinr(c.sinr).build()
                : CellSignalStrengthLteBuilder.newBuilder().setRsrp(c.rsrp).setRsrq(c.rsrq)
                        .setRssnr(c.sinr).setRssi(c.rsrp + 20).setCqi(9).setTimingAdvance(3).build();
        s.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.<CellSignalStrength>asList(strength)).build());
        long now = SystemClock.elapsedRealtimeNanos();
        List<CellInfo> cells = new ArrayList<>();
        if (c.nr) {
            cells.add(CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(now)
                    .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                    .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(c.cellMcc).setMnc(c.cellMnc)
                            .setPci(c.pci).setNrarfcn(c.arfcn).setTac(c.tac).setNci(c.ci)
                            .setBands(new int[] {c.band}).build())
                    .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(c.rsrp)
                            .setSsRsrq(c.rsrq).setSsSinr(c.sinr).build())
                    .build());
            cells.add(CellInfoNrBuilder.newBuilder().setRegistered(false).setTimeStampNanos(now)
                    .setCellConnectionStatus(CellInfo.CONNECTION_NONE)
                    .setCellIdentity(CellIdentityNrBuilder.newBuilder().setPci(c.neighbourPci)
                            .setNrarfcn(c.arfcn).build())
                    .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder()
                            .setSsRsrp(c.neighbourRsrp).build())
                    .build());
        } else {
            cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(now)
                    .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(c.cellMcc).setMnc(c.cellMnc)
                            .setPci(c.pci).setEarfcn(c.arfcn).setTac(c.tac).setCi((int) c.ci)
                            .setBands(new int[] {c.band}).setBandwidth(20000).build())
                    .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(c.rsrp)
                            .setRsrq(c.rsrq).setRssnr(c.sinr).setRssi(c.rsrp + 20).setCqi(9)
                            .setTimingAdvance(3).build())
                    .build());
            cells.add(CellInfoLteBuilder.newBuilder().setRegistered(false).setTimeStampNanos(now)
                    .setCellConnectionStatus(CellInfo.CONNECTION_NONE)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(c.neighbourPci)
                            .setEarfcn(c.arfcn).build())
                    .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                            .setRsrp(c.neighbourRsrp).setRsrq(-14).build())
                    .build());
        }
        CARD_CELLS.put(c.tm, cells);
    }

    private void reportGnss() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(LATITUDE);
        loc.setLongitude(LONGITUDE);
        loc.setAccuracy(ACCURACY_M);
        loc.setAltitude(52.0);
        loc.setVerticalAccuracyMeters(8f);
        loc.setSpeed(1.5f);
        loc.setBearing(90f);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        shadowOf(lm).simulateLocation(loc);
        GnssStatus.Builder status = new GnssStatus.Builder();
        int[] constellations = {GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GPS,
                GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_BEIDOU, GnssStatus.CONSTELLATION_BEIDOU,
                GnssStatus.CONSTELLATION_BEIDOU, GnssStatus.CONSTELLATION_GALILEO, GnssStatus.CONSTELLATION_GLONASS};
        for (int i = 0; i < SATELLITES; i++) {
            status.addSatellite(constellations[i], i + 3, 30f + i, 20f + 5 * i, 40f * i, true, true,
                    i < SATELLITES_USED, false, 0f, false, 0f);
        }
        shadowOf(lm).simulateGnssStatus(status.build());
    }
}
