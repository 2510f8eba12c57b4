/*
 * Runs one timed network diagnosis, held as a single static session: start validates the choices
 * and creates it, and each collector tick drives onSample. onSample folds per-card radio samples
 * into per-cell dwell statistics, position counters and a serving-cell switch log, and runs
 * speed-test rounds one at a time until a tail guard before the deadline. At the deadline it
 * either finishes or, for the dual-card test, waits until startPhaseTwo confirms the user moved
 * mobile data to another slot, then runs a second phase of the same length. finish fixes each
 * card's span and gap, and buildReport turns all state into JSON that is rendered and written to a
 * file; patchReport can later rewrite that file with a conclusion. Static helpers compute the
 * round estimates, traffic estimates and texts shown before a run.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One diagnosis session: a chosen test runs for a chosen duration, then a
 * report is written. The dual-card test runs a second phase after the user
 * switches the data SIM.
 */
public final class DiagSession {

    /**
     * Scenario codes index SCENARIO_GROUPS and SCENARIO_NAMES; isStaticScenario treats the first
     * two as static and the other two as not.
     */
    public static final int SCENARIO_INDOOR = 0, SCENARIO_OUTDOOR = 1;
    public static final int SCENARIO_NORMAL_MOVE = 2, SCENARIO_HIGHSPEED = 3;

    /**
     * Test codes index TEST_NAMES and TEST_DESCRIPTIONS; TEST_PING runs no speed-test rounds (see
     * hasTransfer), and only TEST_DUAL_CARD runs a second phase.
     */
    public static final int TEST_PING = 0, TEST_DATA = 1, TEST_DUAL_CARD = 2;

    /**
     * start rejects a duration outside MIN..MAX seconds with a message in errors[0]; the duration
     * applies to each phase, so a two-phase run takes twice as long plus the switch wait.
     */
    public static final int    DEFAULT_DURATION_SEC = 60;
    public static final int    MIN_DURATION_SEC = 10;
    public static final int    MAX_DURATION_SEC = 1800;
    // No new business round starts when less than this remains in the phase.
    public static final long   TAIL_MS = 22_000L;
    // Max wait for the second card; after that we stop with phase-1 only.
    public static final long    SWITCH_TIMEOUT_MS = 10 * 60 * 1000L;
    // Caps passed to each speed-test round (seconds, MB).
    public static final int     PHASE_SEC_CAP = 4;
    /**
     * phaseMb budgets twice this cap for every round of the upper round estimate.
     */
    public static final int     PHASE_MB_CAP = 25;
    // Shortest assumed round length, for the upper round-count estimate.
    public static final long    SLOT_WINDOW_MS = 8_200L;
    // Conservative round length, for the lower round-count estimate.
    public static final long    SLOT_WINDOW_LONG_MS = 17_000L;
    // Phase numbers.
    public static final int     PHASE_ONE = 1;
    public static final int     PHASE_TWO = 2;

    /**
     * The four text arrays below are indexed by the scenario and test codes, so their lengths are
     * what the range checks in start and scenarioLabel test against.
     */
    public static final String[] SCENARIO_GROUPS = {"\u9759\u6001", "\u9759\u6001", "\u52a8\u6001", "\u52a8\u6001"};
    public static final String[] SCENARIO_NAMES = {"\u5ba4\u5185", "\u5ba4\u5916", "\u5e38\u89c4\u79fb\u52a8", "\u9ad8\u94c1"};
    public static final String[] TEST_NAMES = {"\u7f51\u7edc\u57fa\u7840\u8bca\u65ad", "\u6570\u636e\u611f\u77e5\u8bca\u65ad", "\u53cc\u5361\u5bf9\u6bd4\u6d4b\u8bd5"};
    public static final String[] TEST_DESCRIPTIONS = {
        "\u53ea\u8bfb\u7f51\u7edc\u4fa7\uff1a\u8986\u76d6\uff08RSRP\uff09\u3001\u8d28\u91cf\uff08SINR\uff09\u3001\u9a7b\u7559\u5236\u5f0f\u4e0e\u5c0f\u533a\u3002\u4e0d\u8dd1\u4e1a\u52a1\u6d4b\u8bd5\uff0c\u4e0d\u8017\u6d41\u91cf",
        "\u7f51\u7edc + \u4e1a\u52a1\u4e24\u4fa7\u4e00\u8d77\u8bfb\uff1a\u628a\u901f\u7387/\u65f6\u5ef6\u548c\u5f53\u65f6\u7684\u8986\u76d6\u653e\u5728\u4e00\u8d77",
        "\u4e24\u5f20\u5361\u5bf9\u7167\u8bfb\uff1a\u8981\u6c42\u4e24\u5f20\u5361\u90fd\u5728\u4f4d\u3002\u5206\u4e24\u6bb5\u8dd1 \u2014\u2014 \u5148\u7528\u5f53\u524d\u6570\u636e\u5361\u8dd1\u4e00\u6bb5\uff0c\u8dd1\u5b8c\u63d0\u793a\u4f60\u628a\u300c\u79fb\u52a8\u6570\u636e\u300d\u5207\u5230\u53e6\u4e00\u5f20\uff0c\u518d\u8dd1\u4e00\u6bb5\u3002\u4e1a\u52a1\u6d4b\u8bd5\u540c\u4e00\u65f6\u523b\u53ea\u8d70\u6570\u636e\u5361\u90a3\u4e00\u5f20"
    };
    /**
     * Every choice lies within MIN_DURATION_SEC..MAX_DURATION_SEC, so each one passes the duration
     * check in start.
     */
    public static final int[] DURATION_CHOICES = {30, 60, 120, 300};

    /**
     * The single session behind all static entry points; it stays set after finishing so the
     * finished session can still be read through getCurrent, until reset clears it.
     */
    private static DiagSession currentSession;

    // ---- session identity / config (fixed for the session) ----
    public final long   startAt;
    /**
     * Set to startAt and reset by startPhaseTwo; elapsedRunMs and progress measure the current
     * phase from it.
     */
    private volatile long phaseStartAt;    // start of the current phase
    /**
     * buildReport writes the latest value, so the report of a two-phase run carries the phase-2
     * deadline.
     */
    public volatile long endAt;            // current phase's deadline (phase 2 re-rolls on switch)
    public final int    scenarioCode, testCode, durationSec;
    public final String scenarioName, testName;
    /**
     * Both endpoints are read from ConfigPrefs once, in the constructor, and are passed to every
     * SpeedTest.create; a preference change during a session does not affect it.
     */
    private final String downUrl;
    private final String upUrl;

    // ---- lifecycle ----
    public volatile boolean finished;
    /**
     * Set once by finish; after the session ends, elapsedRunMs and buildReport use it in place of
     * the clock.
     */
    public volatile long    finishedAt;
    public volatile String  endReason = "";
    /**
     * Set only after saveReport wrote the file successfully, and patchReport refuses to run while
     * it is null; reportError holds the reason when saving failed.
     */
    public volatile File    reportFile;
    public volatile String  reportError = "";
    /**
     * Counts every card entry that passes the null checks on a non-first tick, stale ones without
     * radio data included, so it can exceed sampleTotal.
     */
    public volatile int     sampleCount;
    public volatile boolean hasLocationPermission;
    public volatile boolean locationEnabled;
    /**
     * Incremented before each round is created, including rounds whose speed test failed to start,
     * so round numbers start at 1 without gaps.
     */
    public volatile int     roundCounter;
    /**
     * At most one round runs at a time; startRound sets it only when a SpeedTest was created, and
     * checkRoundDone, stopManually or the overrun path in onSample clear it after finishRound.
     */
    private volatile SpeedTestRun activeRound;
    /**
     * Tick time of the previous collected tick; while firstSampleSeen is false the next tick only
     * seeds it, which keeps the switch wait out of the observed time when phase 2 starts.
     */
    private long lastSampleAt;
    private boolean firstSampleSeen;

    // ---- phase 1/2 ----
    private volatile int phaseDone = PHASE_ONE;
    /** Phase 1 data slot: -1 = none, else slot 0..3. */
    public volatile int     phase1Slot = -1;
    /**
     * Description of the subscription that carried data when phase 1 ended, or a fixed placeholder
     * text when no cellular subscription did.
     */
    public volatile String  phase1Card = "";
    /** Suggested slot for phase 2: -1 = none found, else slot 0..3. */
    public volatile int     otherSlot = -1;
    public volatile String  otherCard = "";
    /**
     * True from beginPhaseTwo until startPhaseTwo, stopAfterPhaseOne, finish or the timeout in
     * onSample; while it is set, ticks collect nothing and remainingMs reads 0.
     */
    private volatile boolean waitingForSwitch;
    /**
     * Wall time at which the wait began, or 0 when not waiting; elapsedMs freezes on it.
     */
    private volatile long    waitStartedAt;
    /** Accumulated wall time spent waiting for the second card. */
    public volatile long    switchWaitMs;

    // ---- cards / location / business rounds ----
    public final Map cardStats = new LinkedHashMap();
    /**
     * cardStats maps each CellStatsManager.cellKey to its TrafficSummary, and this list keeps
     * those keys in first-seen order; buildReport walks the list, not the map.
     */
    public final List cardOrder = new ArrayList();
    /**
     * Per-tick position counters filled by sampleLocation and published in the position section of
     * buildReport.
     */
    public final SignalStats2 positionStats = new SignalStats2();
    public volatile String     locationNote = "";
    /**
     * Every round attempted, in order, including ones whose speed test never started; the averages
     * and okRoundCount skip values that are null.
     */
    public final List rounds = new ArrayList();
    /** Error from the most recent round start; empty if it started. */
    public volatile String     lastError = "";

    /**
     * Only start calls this, after checking the codes and the duration, so the lookup by testCode
     * stays within TEST_NAMES.
     */
    private DiagSession(Context context, int scenarioCode, int testCode, int durationSec) {
        this.scenarioCode = scenarioCode;
        this.testCode = testCode;
        this.durationSec = durationSec;
        this.startAt = System.currentTimeMillis();
        this.phaseStartAt = startAt;
        // First-phase deadline: a 60 s duration starting at T gives endAt = T + 60000 ms.
        this.endAt = startAt + durationSec * 1000L;
        this.scenarioName = scenarioLabel(scenarioCode);
        this.testName = TEST_NAMES[testCode];
        this.downUrl = ConfigPrefs.getString2(context, "speed.down.url", "https://mirrors.cloud.tencent.com/ubuntu/ls-lR.gz");
        this.upUrl = ConfigPrefs.getString2(context, "speed.up.url", "https://speed.cloudflare.com/__up");
        Log.i("AiSession", "\u8d77\u4e00\u8f6e\u8bca\u65ad\uff1a\u573a\u666f=" + scenarioName + " \u6d4b\u8bd5\u9879=" + testName + " \u65f6\u957f=" + durationSec + "s");
    }

    /** Static scenario = indoor/outdoor. */
    public static boolean isStaticScenario(int scenario) {
        return scenario == SCENARIO_INDOOR || scenario == SCENARIO_OUTDOOR;
    }

    /** True if this test runs business-side speed tests. */
    public static boolean hasTransfer(int testCode) {
        return testCode != TEST_PING;
    }

    /** True if this test runs in two phases. */
    public static boolean isDualPhase(int testCode) {
        return testCode == TEST_DUAL_CARD;
    }

    /** Phase count = 1 or 2. */
    public static int phaseCount(int testCode) {
        return isDualPhase(testCode) ? 2 : 1;
    }

    /** Expected MB per phase: max rounds times 50 MB. */
    public static int phaseMb(int durationSec) {
        // Uses the upper round estimate. Example: 60 s gives 5 rounds, so 5 × 50 = 250 MB.
        return phaseRounds(durationSec) * (PHASE_MB_CAP * 2);
    }

    /** Expected MB across all phases. */
    public static int totalMb(int testCode, int durationSec) {
        // A two-phase test doubles the per-phase figure; 60 s gives 500 MB.
        return phaseMb(durationSec) * phaseCount(testCode);
    }

    private static String formatMb(int mb) {
        // Values under 1000 are shown in MB; from 1000 on they are divided by 1024, so 1000 shows
        // as 1.0 GB and 1700 (a 300 s phase) as 1.7 GB.
        if (mb <= 0) return "0 MB";
        if (mb < 1000) return mb + " MB";
        return String.format(Locale.US, "%.1f GB", mb / 1024.0);
    }

    /** Expected traffic per phase, formatted. */
    public static String phaseMbText(int durationSec) {
        return formatMb(phaseMb(durationSec));
    }

    /** Expected traffic across all phases, formatted. */
    public static String totalMbText(int testCode, int durationSec) {
        return formatMb(totalMb(testCode, durationSec));
    }

    /** Max rounds per phase at SLOT_WINDOW_MS. */
    public static int phaseRounds(int durationSec) {
        return roundsFor(durationSec, SLOT_WINDOW_MS);
    }

    /** Rounds per phase at the conservative SLOT_WINDOW_LONG_MS. */
    public static int minRounds(int durationSec) {
        return roundsFor(durationSec, SLOT_WINDOW_LONG_MS);
    }

    /** Preview range: "min ~ max rounds". */
    public static String roundRangeText(int durationSec) {
        int min = minRounds(durationSec);
        int max = phaseRounds(durationSec);
        // max is 0 only for durations under 22 s. A 30 s duration gives 1 at both window lengths
        // and takes the single-value branch.
        if (max <= 0) return "0 \u8f6e";
        if (min == max) return min + " \u8f6e";
        return min + " ~ " + max + " \u8f6e";
    }

    /**
     * Rounds may start during the first duration minus TAIL_MS, one per slotMs, plus one at time
     * zero.
     */
    private static int roundsFor(int durationSec, long slotMs) {
        // Example: 60 s leaves 38000 ms, giving 38000 / 8200 = 4 plus 1 = 5 rounds at
        // SLOT_WINDOW_MS and 2 plus 1 = 3 at SLOT_WINDOW_LONG_MS, shown as 3 ~ 5. Exactly 22 s
        // gives 1 round, and anything shorter gives 0.
        long rollSpan = durationSec * 1000L - TAIL_MS;
        if (rollSpan < 0) return 0;
        return (int) (rollSpan / slotMs) + 1;
    }

    /** Total seconds across all phases. */
    public static int totalSeconds(int testCode, int durationSec) {
        return durationSec * phaseCount(testCode);
    }

    /** Round range; for two-phase tests also the total over both phases. */
    public static String phaseRangeText(int testCode, int durationSec) {
        // For a two-phase 60 s test, the per-phase range 3 ~ 5 is wrapped with the two-phase
        // totals 6 ~ 10.
        String rounds = roundRangeText(durationSec);
        if (!isDualPhase(testCode)) return rounds;
        int min = minRounds(durationSec);
        int max = phaseRounds(durationSec);
        if (max <= 0) return rounds;
        return "\u6bcf\u6bb5 " + rounds + "\uff08\u4e24\u6bb5\u5171 " + (min * 2) + " ~ " + (max * 2) + " \u8f6e\uff09";
    }

    /** Duration text; per phase for two-phase tests. */
    public static String roundText(int testCode, int durationSec) {
        if (!isDualPhase(testCode)) return "\u8bbe\u5b9a " + durationSec + " \u79d2";
        return "\u6bcf\u6bb5 " + durationSec + " \u79d2\uff0c\u5171\u4e24\u6bb5";
    }

    /**
     * The dual text shows gapMs in seconds with one decimal, so 75300 ms appears as 75.3; a gap of
     * zero or less adds nothing.
     */
    public static String phaseText(int durationSec, long gapMs, boolean dual) {
        if (!dual) return "\u8bbe\u5b9a " + durationSec + " \u79d2";
        StringBuilder builder = new StringBuilder("\u4e24\u6bb5\u5404 ").append(durationSec).append(" \u79d2");
        if (gapMs > 0L) builder.append("\uff0c\u53e6\u542b\u4e2d\u95f4\u7b49\u5207\u5361 ").append(String.format(Locale.US, "%.1f", gapMs / 1000.0)).append(" \u79d2");
        return builder.toString();
    }

    public static String scenarioLabel(int scenario) {
        // An out-of-range code gives a dash instead of an array index exception.
        if (scenario < 0 || scenario >= SCENARIO_NAMES.length) return "\u2014";
        return SCENARIO_GROUPS[scenario] + " \u00b7 " + SCENARIO_NAMES[scenario];
    }

    public static String formatDuration(long ms) {
        return SignalStats.formatDuration(ms);
    }

    // =====================================================================
    //  LIFECYCLE
    // =====================================================================

    public static boolean isRunning() {
        // The static is read once into a local, so the null check and the finished check see the
        // same session.
        DiagSession session = currentSession;
        return session != null && !session.finished;
    }

    public static DiagSession getCurrent() {
        return currentSession;
    }

    public static void reset() {
        // A running session is never cleared; a finished one is dropped, so getCurrent then
        // returns null.
        if (isRunning()) return;
        currentSession = null;
    }

    /** Dual-card precheck: null = ok, else a message for the user. */
    public static String dualSimError(Context context) {
        // Two or more active SIMs pass with null. With exactly one, the message says which of
        // slots 0 and 1 report a subscription id above 0; with none, a separate message is
        // returned.
        int active = DataSubscriptionInfo.getActiveSimCount(context);
        if (active < 2) {
            if (active <= 0) return "\u672c\u673a\u4e00\u5f20\u5361\u90fd\u6ca1\u8bfb\u5230\uff08\u4e24\u5f20\u5361\u69fd\u90fd\u7a7a\uff1f\u6216\u7535\u8bdd\u6743\u9650\u6ca1\u7ed9\uff09\u2014\u2014 \u53cc\u5361\u5bf9\u6bd4\u6d4b\u8bd5\u9700\u8981\u4e24\u5f20\u5361";
            int slot0 = DataSubscriptionInfo.getSubIdForSlot(context, 0);
            int slot1 = DataSubscriptionInfo.getSubIdForSlot(context, 1);
            StringBuilder builder = new StringBuilder("\u53cc\u5361\u5bf9\u6bd4\u6d4b\u8bd5\u9700\u8981\u4e24\u5f20\u5361\u90fd\u5728\u4f4d\uff0c\u672c\u673a\u53ea\u8bfb\u5230 ").append(active).append(" \u5f20\uff1a");
            builder.append("\u5361\u69fd1 ").append(slot0 > 0 ? "\u6709\u5361" : "\u7a7a").append("\u3001");
            builder.append("\u5361\u69fd2 ").append(slot1 > 0 ? "\u6709\u5361" : "\u7a7a").append("\u3002");
            builder.append("\u63d2\u597d\u5361\uff08\u6216\u628a\u526f\u5361\u542f\u7528\uff09\u4e4b\u540e\u518d\u8bd5\u3002");
            return builder.toString();
        }
        return null;
    }

    /**
     * errors must have at least one element; every refusal puts its message in errors[0] and
     * returns null. Checks run in this order: a running session, the scenario range, the test
     * range, the duration range, then the two-SIM check.
     */
    public static DiagSession start(Context context, int scenario, int testCode, int durationSec, String[] errors) {
        if (isRunning()) {
            errors[0] = "\u5df2\u6709\u4e00\u8f6e\u8bca\u65ad\u5728\u8dd1\uff0c\u5148\u505c\u6b62\u6216\u7b49\u5b83\u7ed3\u675f";
            return null;
        }
        if (scenario < 0 || scenario >= SCENARIO_NAMES.length) {
            errors[0] = "\u6ca1\u6709\u9009\u573a\u666f";
            return null;
        }
        if (testCode < 0 || testCode >= TEST_NAMES.length) {
            errors[0] = "\u6ca1\u6709\u9009\u6d4b\u8bd5\u9879";
            return null;
        }
        if (durationSec < MIN_DURATION_SEC || durationSec > MAX_DURATION_SEC) {
            errors[0] = "\u65f6\u957f\u8981\u5728 " + MIN_DURATION_SEC + " ~ " + MAX_DURATION_SEC + " \u79d2\u4e4b\u95f4";
            return null;
        }
        // dualSimError is evaluated for every test but blocks only the dual-card test.
        String dualError = dualSimError(context);
        if (testCode == TEST_DUAL_CARD && dualError != null) {
            errors[0] = dualError;
            return null;
        }
        // Replaces any finished earlier session. Location permission and the system switch are
        // read only here, so the report shows them as they were at the start.
        currentSession = new DiagSession(context, scenario, testCode, durationSec);
        currentSession.checkLocation(context);
        return currentSession;
    }

    /**
     * Called on every collector tick: collects samples and runs business
     * rounds, then moves on to phase 2 or finishes at time-up. While waiting
     * for the card switch, gives up after SWITCH_TIMEOUT_MS.
     */
    public static void onSample(List samples, long now) {
        // The static is read once per tick; no session, a finished one or a non-positive tick time
        // makes the tick a no-op.
        DiagSession session = currentSession;
        if (session == null || session.finished || now <= 0L) return;
        long wallNow = System.currentTimeMillis();
        // Finishing a completed round first frees activeRound, so the same tick can start the next
        // round or end the phase.
        session.checkRoundDone(wallNow);
        // During the wait nothing is collected and no round starts; only the timeout is checked.
        // Example: a wait that began at W ends the session on the first tick after W + 600000 ms.
        if (session.waitingForSwitch) {
            if (wallNow - session.waitStartedAt > SWITCH_TIMEOUT_MS) {
                Log.i("AiSession", "\u7b49\u5207\u5361\u8d85\u8fc7 10 \u5206\u949f\uff0c\u6309\u300c\u53ea\u8dd1\u7b2c\u4e00\u6bb5\u300d\u6536\u5c3e");
                session.finish("\u7b49\u5207\u6570\u636e\u5361\u8d85\u65f6\uff0810 \u5206\u949f\uff09\uff0c\u53ea\u8dd1\u4e86\u7b2c\u4e00\u6bb5");
            }
            return;
        }
        // Samples and rounds are taken only before the deadline, and startRound still refuses when
        // less than TAIL_MS remains.
        if (wallNow < session.endAt) {
            session.collectSamples(samples, now);
            session.startRound(wallNow);
        }
        // The phase ends only when no round is active, so a round running past the deadline can
        // end on its own for up to 20 s.
        if (wallNow >= session.endAt && session.activeRound == null) {
            if (session.canStartSecondPhase()) {
                session.beginPhaseTwo();
            } else {
                session.finish("\u5230\u65f6\u7ed3\u675f");
            }
        } else if (session.activeRound != null && wallNow >= session.endAt + 20_000L) {
            // Reached only while a round is still active 20 s after the deadline: its speed test
            // is cancelled, finishRound keeps the partial values with a note, and the phase then
            // ends as in the branch above.
            SpeedTestRun round = session.activeRound;
            SpeedTest parent = round.parent;
            if (parent != null) parent.cancel();
            if (round.note.isEmpty()) round.note = "\u5230\u65f6\u4ecd\u672a\u7ed3\u675f\uff0c\u5df2\u5f3a\u5236\u505c\u6b62\uff08\u53d6\u503c\u53ef\u80fd\u4e0d\u5b8c\u6574\uff09";
            session.finishRound(round);
            session.activeRound = null;
            if (session.canStartSecondPhase()) {
                session.beginPhaseTwo();
            } else {
                session.finish("\u5230\u65f6\u7ed3\u675f\uff08\u6700\u540e\u4e00\u8f6e\u4e1a\u52a1\u6d4b\u8bd5\u88ab\u5f3a\u5236\u6536\u5c3e\uff09");
            }
        }
    }

    /** Phase 2 only follows phase 1 of a two-phase test. */
    private boolean canStartSecondPhase() {
        // Returns false while waiting and once phase 2 has begun, so phase 2 is entered at most
        // once.
        return !waitingForSwitch && phaseDone == PHASE_ONE && isDualPhase(testCode);
    }

    /** Stop now, cutting short any running round. */
    public void stopManually(Context ignored) {
        // The Context argument is not used, and calls after the session finished do nothing. A
        // running round is cancelled and finished first, so its partial values are in the report
        // that finish saves.
        if (finished) return;
        if (activeRound != null && activeRound.parent != null) {
            SpeedTest parent = activeRound.parent;
            parent.cancel();
            if (activeRound.note.isEmpty()) activeRound.note = "\u88ab\u624b\u52a8\u505c\u6b62\u622a\u65ad";
            finishRound(activeRound);
            activeRound = null;
        }
        finish("\u624b\u52a8\u505c\u6b62");
    }

    /** User chose "only phase 1" while waiting: report with phase 1 only. */
    public void stopAfterPhaseOne() {
        // Closes the wait before finish. finish also calls accumulateWait, which then returns at
        // once because waitingForSwitch is already false.
        if (finished) return;
        accumulateWait();
        finish("\u53ea\u8dd1\u7b2c\u4e00\u6bb5\uff08\u7528\u6237\u6ca1\u5207\u6570\u636e\u5361\uff09");
    }

    /** User says the data card was switched: check it and start phase 2. */
    public boolean startPhaseTwo(String[] errors) {
        // Returns false with a message in errors[0] (when errors is non-null) if the session
        // ended, no wait is in progress, no cellular subscription carries data, or data is still
        // on the phase-1 slot.
        if (finished) {
            if (errors != null) errors[0] = "\u8fd9\u4e00\u8f6e\u5df2\u7ecf\u7ed3\u675f\u4e86";
            return false;
        }
        if (!waitingForSwitch) {
            if (errors != null) errors[0] = "\u73b0\u5728\u4e0d\u662f\u7b49\u5207\u5361\u7684\u72b6\u6001";
            return false;
        }
        Context context = CellStatsManager.getInstance().appContext;
        DataSubscriptionInfo info = DataSubscriptionInfo.detect(context);
        // The slot comes from the subscription that actually carries data, not the one picked in
        // settings; a non-positive id, or one not found in slots 0..3, gives -1.
        int currentSlot = info.actualSubId > 0 ? slotOf(info.actualSubId) : -1;
        if (currentSlot < 0) {
            if (errors != null) errors[0] = "\u73b0\u5728\u6ca1\u6709\u8702\u7a9d\u4e0a\u7f51\u901a\u8def\uff08\u79fb\u52a8\u6570\u636e\u5173\u4e86\uff1f\u8fde\u63a5\u8fd8\u6ca1\u5efa\u7acb\uff1f\uff09 \u2014\u2014 \u7b2c\u4e8c\u6bb5\u8981\u8dd1\u4e1a\u52a1\u6d4b\u8bd5\uff0c\u5f97\u5148\u6709\u4e00\u5f20\u80fd\u4e0a\u7f51\u7684\u6570\u636e\u5361";
            return false;
        }
        // If phase 1 had no data slot (-1), any slot found now differs from it and is accepted.
        if (currentSlot == phase1Slot) {
            if (errors != null) errors[0] = "\u6570\u636e\u4e1a\u52a1\u8fd8\u5728\u300c" + DataSubscriptionInfo.describeSubscription(context, info.actualSubId) + "\u300d\u4e0a\uff0c\u4e0e\u7b2c\u4e00\u6bb5\u662f\u540c\u4e00\u5f20\u5361\u3002\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u628a\u300c\u79fb\u52a8\u6570\u636e\u300d\u5207\u5230" + (otherCard.isEmpty() ? "\u53e6\u4e00\u5f20\u5361" : "\u300c" + otherCard + "\u300d") + " \u2014\u2014 \u5207\u6ca1\u5207\u4ee5\u300c\u5b9e\u9645\u627f\u8f7d\u300d\u4e3a\u51c6\uff0c\u8bbe\u7f6e\u91cc\u9009\u4e86\u4e0d\u7b97";
            return false;
        }
        long now = System.currentTimeMillis();
        // Must come before the phase change: it adds the time since waitStartedAt to switchWaitMs
        // and clears waitingForSwitch, which lets onSample collect again.
        accumulateWait();
        phaseDone = PHASE_TWO;
        phaseStartAt = now;
        // Phase 2 gets a full duration from now, so 60 s per phase gives endAt = now + 60000
        // however long the wait lasted.
        endAt = now + durationSec * 1000L;
        // Reset per-phase state; the per-card stats of phase 1 are kept.
        firstSampleSeen = false;
        // endReason held the waiting text set by beginPhaseTwo; it is cleared for the second
        // phase.
        endReason = "";
        Log.i("AiSession", "\u7b2c\u4e8c\u6bb5\u5f00\u59cb\uff1a\u6570\u636e\u4e1a\u52a1\u73b0\u5728\u8d70 " + DataSubscriptionInfo.describeSubscription(context, info.actualSubId) + "\uff08slot=" + currentSlot + "\uff09\uff0c\u672c\u6bb5 " + durationSec + " \u79d2");
        return true;
    }

    /**
     * Adds the time since waitStartedAt to switchWaitMs, clamped at zero if the clock stepped
     * back, then leaves the waiting state. Without a wait it returns at once, so repeated calls
     * are harmless. Example: a wait from 100000 to 175300 adds 75300 ms.
     */
    private void accumulateWait() {
        if (!waitingForSwitch) return;
        switchWaitMs += Math.max(0L, System.currentTimeMillis() - waitStartedAt);
        waitStartedAt = 0L;
        waitingForSwitch = false;
    }

    private void beginPhaseTwo() {
        // Entered only from onSample through canStartSecondPhase. It records which slot carried
        // data during phase 1 and suggests the first other slot, scanning 0..3, whose subscription
        // id is above 0.
        if (finished || waitingForSwitch) return;
        Context context = CellStatsManager.getInstance().appContext;
        waitingForSwitch = true;
        waitStartedAt = System.currentTimeMillis();
        DataSubscriptionInfo info = DataSubscriptionInfo.detect(context);
        // startPhaseTwo compares against this slot; -1 here means any cellular slot is accepted
        // later.
        phase1Slot = info.actualSubId > 0 ? slotOf(info.actualSubId) : -1;
        phase1Card = info.actualSubId > 0 ? DataSubscriptionInfo.describeSubscription(context, info.actualSubId) : "\u672a\u627f\u8f7d\uff08\u6ca1\u8d70\u8702\u7a9d\u6570\u636e\uff09";
        // Suggest the first other slot that has a subscription.
        otherSlot = -1;
        otherCard = "";
        // With no known phase-1 slot no suggestion is made, and otherSlot stays -1 with an empty
        // otherCard.
        if (phase1Slot >= 0) {
            for (int s = 0; s < 4; s++) {
                if (s == phase1Slot) continue;
                int otherSub = DataSubscriptionInfo.getSubIdForSlot(context, s);
                if (otherSub > 0) {
                    otherSlot = s;
                    otherCard = DataSubscriptionInfo.describeSubscription(context, otherSub);
                    break;
                }
            }
        }
        endReason = "\u7b2c\u4e00\u6bb5\u5b8c\u6210\uff0c\u7b49\u5207\u6570\u636e\u5361";
        Log.i("AiSession", "\u7b2c\u4e00\u6bb5\u5b8c\u6210\uff1a\u4e1a\u52a1\u6d4b\u8bd5\u843d\u5728 " + phase1Card + "\uff08slot=" + phase1Slot + "\uff09\uff0c\u7b49\u5207\u5230 " + otherCard + "\uff08slot=" + otherSlot + "\uff09");
    }

    /**
     * The first reason wins, because later calls return at once. Every ending path (time-up,
     * forced stop, manual stop, phase-1-only, timeout) passes through here, so each card's span
     * and gap and the report are computed once.
     */
    private void finish(String reason) {
        if (finished) return;
        accumulateWait();
        finished = true;
        endReason = reason;
        finishedAt = System.currentTimeMillis();
        // Span excludes the switch wait; gap = span minus the card's observed time.
        long elapsedRowMs = Math.max(0L, (finishedAt - startAt) - switchWaitMs);
        // Example: a session finishing 200 s after start with 70 s of switch wait has a 130000 ms
        // span; a card observed for 118000 ms gets a 12000 ms gap. startTime and totalBytes carry
        // the span and gap, which buildReport writes as spanMs and gapMs.
        for (TrafficSummary summary : (Collection<TrafficSummary>) cardStats.values()) {
            summary.startTime = elapsedRowMs;
            summary.totalBytes = Math.max(0L, elapsedRowMs - summary.endTime);
        }
        // The report is built after finished, endReason, finishedAt and the card figures are set,
        // so the file shows the final state.
        saveReport();
    }

    /** Finishes the active round once its speed test is done. */
    private void checkRoundDone(long now) {
        // A round stays active while its SpeedTest is not done. The now argument is not used.
        SpeedTestRun round = activeRound;
        if (round != null) {
            SpeedTest parent = round.parent;
            if (parent != null) {
                if (!parent.finished) return;
                finishRound(round);
                activeRound = null;
            }
        }
    }

    private void checkLocation(Context context) {
        try {
            // A result of 0 is Android's PERMISSION_GRANTED; an exception here, or while reading
            // the tracker below, counts as not granted or not enabled.
            hasLocationPermission = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
        } catch (Throwable ex) {
            hasLocationPermission = false;
        }
        try {
            GnssSink recorderRef = CellStatsManager.getInstance().recorder;
            locationEnabled = recorderRef != null && recorderRef.getSnapshot().locationEnabled;
        } catch (Throwable ex) {
            locationEnabled = false;
        }
        // The note names the first missing condition: the permission, then the system location
        // switch; when both are present it is an explanatory text.
        if (!hasLocationPermission) {
            locationNote = "App \u6ca1\u6709\u5b9a\u4f4d\u6743\u9650\uff08\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u7ed9\u300c\u7f51\u4f18\u5927\u5e08\u300d\u5f00\u5b9a\u4f4d\u540e\u624d\u80fd\u91c7\u5230\u4f4d\u7f6e\u4e0e\u901f\u5ea6\uff09";
        } else if (!locationEnabled) {
            locationNote = "\u624b\u673a\u7684\u7cfb\u7edf\u5b9a\u4f4d\u5f00\u5173\u662f\u5173\u7740\u7684 \u2014\u2014 \u4f4d\u7f6e\u4e0e\u901f\u5ea6\u90fd\u62ff\u4e0d\u5230";
        } else {
            locationNote = "\u5b9a\u4f4d\u5df2\u5f00\u542f\uff1b\u82e5\u6574\u6bb5\u6ca1\u6709\u4f4d\u7f6e\u70b9\uff0c\u662f\u5f53\u65f6\u5b9a\u4e0d\u4e0a\uff08\u5ba4\u5185 / \u906e\u6321 / \u521a\u5f00\u673a\uff09";
        }
    }

    // =====================================================================
    //  SAMPLE PATHWAYS (LIVE COLLECTION)
    // =====================================================================

    private void collectSamples(List list, long now) {
        // A null or empty list leaves lastSampleAt untouched, so the next non-empty tick measures
        // its interval from the last collected one.
        if (list == null || list.isEmpty()) return;
        // The first tick of each phase only seeds lastSampleAt and records nothing, because there
        // is no previous tick to measure an interval from.
        if (!firstSampleSeen) {
            firstSampleSeen = true;
            lastSampleAt = now;
            return;
        }
        // Time since the previous tick, capped at 60 s.
        long dtStamp = now - lastSampleAt;
        lastSampleAt = now;
        // A tick earlier than the previous one is dropped, though lastSampleAt has already moved
        // to it. Example: ticks at 1000, 2000 and 75000 add 1000 ms and then 60000 ms, not 73000.
        if (dtStamp < 0L) return;
        if (dtStamp > 60000L) dtStamp = 60000L;
        // Time since session start (for report times).
        long elapsedRowMs = now - startAt;
        // Position is read once per tick and shared by all cards.
        long wallNow = System.currentTimeMillis();
        // Read once before the loop, so all cards in a tick share one fix and positionStats counts
        // each tick once rather than once per card.
        GnssSnapshot liveFix = sampleLocation(wallNow);
        for (int i = 0; i < list.size(); i++) {
            CellStateTracker entry = (CellStateTracker) list.get(i);
            if (entry == null) continue;
            CellSnapshot air = entry.signalHistory;
            if (air == null) continue;
            // A key seen for the first time gets a new summary, and it is appended to cardOrder,
            // which fixes the card's place in the report.
            String key = CellStatsManager.cellKey(air);
            TrafficSummary summary = (TrafficSummary) cardStats.get(key);
            if (summary == null) {
                summary = new TrafficSummary();
                summary.name = key;
                summary.index = air.simIndex;
                cardStats.put(key, summary);
                cardOrder.add(key);
            }
            String label = air.describeSlot();
            if (label != null && !label.isEmpty()) summary.description = label;
            // summary.finished is set whenever this card carries data and is never cleared here,
            // so after a dual-card run both cards can be flagged.
            if (air.dataOnThisCard) summary.finished = true;
            Boolean connected = air.dataOnThisCard;
            if (connected != null) {
                summary.connected = connected;
                summary.lastUpdate = air.lastSeenMs;
            }
            // Observed time grows by the interval for every card present, with or without radio
            // data; finish subtracts it from the span to get the gap.
            summary.endTime += dtStamp;
            sampleCount++;
            // A stale tick adds observed time and a stale count, but no row and no cell dwell.
            if (!air.hasResult) {
                // No fresh radio reading on this tick: counted as stale.
                summary.count++;
                continue;
            }
            // kind goes into sampleIndex and decides in fillCells whether neighbors are bucketed;
            // only kinds 1 and 2 are.
            int kind = SignalStats.classifyTech(air);
            CellRecord5 row = new CellRecord5();
            row.timestamp = elapsedRowMs;
            row.sampleIndex = kind;
            row.valid = air.complete;
            row.rat = air.servingCellName != null && !air.servingCellName.isEmpty() ? air.servingCellName : "\u2014";
            fillLocation(row, liveFix, wallNow);
            fillCells(row, air, kind);
            boolean fourPresent = SignalStats.hasLteChannel(air);
            boolean fivePresent = SignalStats.hasNrSignal(air);
            // The LTE fields are filled only for an identified LTE cell; recordCell, formatRadio
            // and buildReport treat a negative cellId as no LTE cell.
            if (fourPresent) {
                row.cellId = air.servingPci;
                row.lacValue = air.servingEarfcn;
                row.recordTime = air.servingTimestamp;
                row.networkName = cellLabel(air.servingPci, air.servingEarfcn, air);
                row.rsrp = SignalStats.pickRsrp(air, 1);
                row.sinr = SignalStats.pickSinr(air, 1);
                row.rsrq = SignalStats.pickRsrq(air, 1);
                row.extra1 = air.getEcgiText();
                row.bandValue = air.servingChannel;
                row.extra3 = air.servingCgi != null ? air.servingCgi : "";
                row.yValue = air.servingBand;
                row.channel = air.servingBandwidth;
            }
            // The NR block is independent of the LTE one, so a row can carry both chains;
            // radioLabel then shows LTE+NR for an LTE source.
            if (fivePresent) {
                row.pciValue = air.nrPci;
                row.earfcn = air.nrEarfcn;
                row.tacTime = air.nrTimestamp;
                row.operatorName = cellLabel(air.nrPci, air.nrEarfcn, air);
                row.extra2 = air.getCellIdDisplay();
                row.levelValue = air.nrChannel;
                row.extra4 = air.nrCgi != null ? air.nrCgi : "";
                row.zValue = air.nrBand;
                row.cqi = SignalStats.pickRsrp(air, 2);
                row.rssi = SignalStats.pickSinr(air, 2);
                row.ber = SignalStats.pickRsrq(air, 2);
            }
            // The row is stored, then folded into the dwell statistics once per chain; each call
            // updates that chain's key and returns early when the chain has no cell.
            summary.items.add(row);
            recordCell(summary, true, row, dtStamp, elapsedRowMs);
            recordCell(summary, false, row, dtStamp, elapsedRowMs);
        }
    }

    /** Site name for a PCI/EARFCN from the offline DB, nearest to the current fix if there is one; empty if unknown. */
    private static String cellLabel(int pci, int earfcn, CellSnapshot air) {
        CellStatsManager manager = CellStatsManager.getInstance();
        ActiveSession agg = manager.siteTable;
        // Empty when no offline data is loaded or the PCI is negative. The fix is read again here
        // rather than passed in from the tick.
        if (agg == null || agg.isEmpty() || pci < 0) return "";
        try {
            GnssSink recorderRef = manager.recorder;
            GnssSnapshot fix = recorderRef == null ? null : recorderRef.getSnapshot();
            double lat = (fix != null && fix.hasFix) ? fix.latitude : Double.NaN;
            double lon = (fix != null && fix.hasFix) ? fix.longitude : Double.NaN;
            // Without a usable fix the lookup uses PCI and channel alone; with one it asks for the
            // match nearest the position. Any failure in the lookup gives an empty name.
            SiteInfo site = Double.isNaN(lat) ? agg.findByPci(pci, earfcn) : agg.findNearestByPci(pci, earfcn, lat, lon);
            String suffix = site != null ? site.suffix : null;
            return suffix != null ? suffix : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Tech label; "LTE+NR" when an LTE sample also carries NR. */
    public static String radioLabel(CellRecord5 row) {
        if (row == null) return "\u2014";
        String source = row.rat == null || row.rat.isEmpty() ? "\u2014" : row.rat;
        // Example: source LTE with pciValue 57 gives LTE+NR; source NR, or a negative pciValue,
        // returns the source unchanged.
        return row.pciValue >= 0 && "LTE".equals(source) ? "LTE+NR" : source;
    }

    /** Copy the tick's position fix into the sample. */
    private static void fillLocation(CellRecord5 row, GnssSnapshot fix, long wallNow) {
        // Without a usable fix the row keeps its defaults; buildReport writes position keys only
        // when latitude is not NaN.
        if (fix == null || !fix.hasFix) return;
        row.latitude    = fix.latitude;
        row.longitude   = fix.longitude;
        row.provider    = fix.fixProvider != null ? fix.fixProvider : "";
        // Fix age is wall time minus the fix timestamp, clamped at 0; a missing timestamp gives
        // -1, which buildReport leaves out. Example: a fix at 9500 read at 10000 is 500 ms old.
        row.updateTime     = fix.fixTimeMillis > 0L ? Math.max(0L, wallNow - fix.fixTimeMillis) : -1L;
        // Each optional value is copied only when present, so missing ones keep the row's defaults
        // and are left out of the report.
        Integer accuracy = fix.reportedAccuracy();
        if (accuracy != null) row.speed = accuracy;
        Double speedKmh  = fix.getSpeedKmh();
        if (speedKmh != null && !speedKmh.isNaN()) row.accuracy = speedKmh;
        Integer bearing  = fix.getHeading();
        if (bearing != null) row.altitude = bearing;
    }

    /** Reads the current fix and updates the position statistics for this tick. */
    private GnssSnapshot sampleLocation(long wallNow) {
        GnssSink recorderRef = CellStatsManager.getInstance().recorder;
        GnssSnapshot fix = recorderRef == null ? null : recorderRef.getSnapshot();
        // maxValue counts ticks without a usable fix and minValue ticks with one; buildReport
        // publishes them as noFixRounds and fixRounds.
        if (fix == null || !fix.hasFix) {
            positionStats.maxValue++;
            return fix;
        }
        positionStats.minValue++;
        // For a fix with a timestamp, the age goes into totalSum with validCount as its count,
        // totalTime keeps the largest age, and lastValue counts ages above the tracker's stale
        // threshold.
        long timestamp = fix.fixTimeMillis > 0L ? Math.max(0L, wallNow - fix.fixTimeMillis) : -1L;
        if (timestamp >= 0L) {
            positionStats.totalSum += timestamp;
            positionStats.validCount++;
            if (timestamp > positionStats.totalTime) positionStats.totalTime = timestamp;
            if (timestamp > GnssSink.refreshThresholdMs()) positionStats.lastValue++;
        }
        // minSample and maxSample take the first latitude and longitude and are written only while
        // minSample is NaN; meanSample and stdSample are overwritten every tick and so end as the
        // last position.
        if (Double.isNaN(positionStats.minSample)) {
            positionStats.minSample  = fix.latitude;
            positionStats.maxSample  = fix.longitude;
        }
        positionStats.meanSample = fix.latitude;
        positionStats.stdSample  = fix.longitude;
        // Ticks are counted per provider, with a fixed placeholder name when the provider is
        // missing or empty.
        String provider = fix.fixProvider != null && !fix.fixProvider.isEmpty() ? fix.fixProvider : "\u672a\u77e5";
        Integer count = (Integer) positionStats.byKey.get(provider);
        positionStats.byKey.put(provider, count == null ? 1 : count + 1);
        // sampleCount and rateCount both count ticks that have a speed; totalRate sums those
        // speeds and latestRate keeps the highest.
        Double speedKmh = fix.getSpeedKmh();
        if (speedKmh != null && !speedKmh.isNaN()) {
            positionStats.sampleCount++;
            positionStats.rateCount++;
            positionStats.totalRate += speedKmh;
            if (speedKmh > positionStats.latestRate) positionStats.latestRate = speedKmh;
        }
        return fix;
    }

    /** Folds one sample into the card's per-cell dwell stats and serving-cell switch log. */
    private void recordCell(TrafficSummary summary, boolean lte, CellRecord5 row, long timestamp, long nowMillis) {
        // Called twice per row, LTE first and then NR; summary.cellId and summary.carrier hold the
        // last LTE and NR keys.
        int rawId = lte ? row.cellId : row.pciValue;
        int cellId  = lte ? row.lacValue : row.earfcn;
        int current = (rawId >= 0) ? rawId : -1;
        // Key: "LTE:earfcn:pci" / "NR:arfcn:pci"; empty when no cell.
        String key = rawId >= 0 ? (lte ? "LTE:" : "NR:") + cellId + ":" + rawId : "";
        // A key change logs a switch only when both the old and the new key are non-empty, so
        // losing a cell and later gaining another is not a switch. Example: LTE:1850:123 followed
        // by LTE:1850:88 adds a 4G record with startIndex 88 and endIndex 1850.
        String legacy = lte ? summary.cellId : summary.carrier;
        if (!key.equals(legacy)) {
            if (!legacy.isEmpty() && !key.isEmpty()) {
                // Serving-cell change: log the new PCI and channel.
                FileRecord record = new FileRecord();
                record.timestampMs = nowMillis;
                record.label = lte ? "4G" : "5G";
                record.startIndex = rawId;
                record.endIndex = cellId;
                summary.records.add(record);
            }
            if (lte) summary.cellId = key; else summary.carrier = key;
        }
        // No cell on this chain: the key was set to empty above, but no dwell is recorded.
        if (current < 0) return;
        // A cell seen for the first time takes its identity from this row; later rows fill the
        // name only while it is empty and refresh the optional fields only when they carry a
        // value.
        CellInfo6 cellInfo = (CellInfo6) summary.byKey.get(key);
        if (cellInfo == null) {
            cellInfo = new CellInfo6();
            cellInfo.plmn = lte ? "4G" : "5G";
            cellInfo.lac = rawId;
            cellInfo.cid = cellId;
            cellInfo.time = lte ? row.recordTime : row.tacTime;
            // Site name from the offline DB, if found.
            String mapName = lte ? row.networkName : row.operatorName;
            cellInfo.name = mapName != null ? mapName : "";
            summary.byKey.put(key, cellInfo);
        } else {
            String hint = lte ? row.networkName : row.operatorName;
            if (cellInfo.name.isEmpty() && hint != null && !hint.isEmpty()) {
                cellInfo.name = hint;
            }
        }
        String op = lte ? row.extra1 : row.extra2;
        if (op != null && !op.isEmpty()) cellInfo.operator = op;
        int nominalBand = lte ? row.bandValue : row.levelValue;
        if (nominalBand >= 0) cellInfo.band = nominalBand;
        String bandLabel = lte ? row.extra3 : row.extra4;
        if (bandLabel != null && !bandLabel.isEmpty()) cellInfo.rat = bandLabel;
        int elea = lte ? row.yValue : row.zValue;
        if (elea > 0) cellInfo.pci = elea;
        // Bandwidth is recorded for LTE only.
        if (lte && row.channel > 0) cellInfo.channel = row.channel;
        // Dwell grows by the tick interval and signal counts rows; firstSeen is overwritten on
        // every row, so it ends as the time of the last row.
        cellInfo.timestamp += timestamp;
        cellInfo.signal++;
        cellInfo.lastTimestamp = nowMillis;
        // RSRP and SINR sums with their sample counts.
        Integer sig = lte ? row.rsrp : row.cqi;
        // RSRP and SINR keep separate counts because either can be missing: lastSeen sums RSRP
        // with sampleTotal as its count, and sampleCount sums SINR with errorTotal as its count.
        Integer err = lte ? row.sinr : row.rssi;
        if (sig != null) {
            cellInfo.lastSeen += sig;
            cellInfo.sampleTotal++;
        }
        if (err != null) {
            cellInfo.sampleCount += err;
            cellInfo.errorTotal++;
        }
    }

    /** Neighbor RSRPs, plus the serving LTE cell, split into two frequency classes. */
    private static void fillCells(CellRecord5 row, CellSnapshot air, int kind) {
        // Nothing is filled when there are no neighbors or kind is not 1 or 2, so row.bands and
        // row.channels keep their defaults.
        if (air == null || air.unregisteredCells == null || air.unregisteredCells.isEmpty()) return;
        if (kind != 1 && kind != 2) return;
        // Each array has room for every neighbor plus the serving cell, so the bounds checks below
        // never drop a value.
        int[] scr1 = new int[air.unregisteredCells.size() + 1];
        int[] scr2 = new int[air.unregisteredCells.size() + 1];
        boolean pin1 = SignalStats.hasLteChannel(air);
        int servingEnum = pin1 ? air.servingPci : -1;
        int lockedUl = pin1 ? air.servingEarfcn : -1;
        Integer servingRsrp = SignalStats.pickRsrp(air, 1);
        // -1000 marks a missing serving RSRP; the serving cell is added only with a positive
        // channel and a value above -999.
        int servingDl = servingRsrp != null ? servingRsrp : -1000;
        int count1 = 0;
        int count2 = 0;
        if (lockedUl > 0 && servingDl > -999) {
            int lockHzTag = bucketOf(BandTable.earfcnToFrequency(lockedUl));
            if (lockHzTag == 1) scr1[count1++] = servingDl;
            else if (lockHzTag == 2) scr2[count2++] = servingDl;
        }
        for (int i = 0; i < air.unregisteredCells.size(); i++) {
            CellEntry neighbor = (CellEntry) air.unregisteredCells.get(i);
            if (neighbor == null) continue;
            int pho = neighbor.earfcn;
            if (pho <= 0) continue;
            // A neighbor with the serving PCI on the serving channel is the serving cell itself,
            // which would otherwise be counted twice.
            if (neighbor.pci == servingEnum && pho == lockedUl) continue;
            Integer rsrp = neighbor.rssi;
            if (rsrp == null) continue;
            // Only RSRP values from -140 to -1 are kept; 0, positive values and values below -140
            // are skipped.
            if (rsrp >= 0 || rsrp < -140) continue;
            // Bucket 1 goes to the first array and bucket 2 to the second; any other bucket is
            // dropped.
            int tag2 = bucketOf(BandTable.earfcnToFrequency(neighbor.earfcn));
            if (tag2 == 1) {
                if (count1 < scr1.length) scr1[count1++] = rsrp;
            } else if (tag2 == 2) {
                if (count2 < scr2.length) scr2[count2++] = rsrp;
            }
        }
        // Trimmed to the filled length. Example: serving -95 in bucket 1 with neighbors -101 in
        // bucket 1 and -110 in bucket 2 gives bands [-95, -101] and channels [-110].
        row.bands    = Arrays.copyOf(scr1, count1);
        row.channels = Arrays.copyOf(scr2, count2);
    }

    // =====================================================================
    //  LIVE READ ACCESS FOR UI
    // =====================================================================

    /** 1 or 2; which phase is collecting. */
    public int phase() { return phaseDone; }

    /** Most recent business round, or null. */
    public SpeedTestRun lastRound() {
        // Includes rounds whose speed test never started.
        int last = rounds.size() - 1;
        return last >= 0 ? (SpeedTestRun) rounds.get(last) : null;
    }

    public SpeedTestRun activeRoundOrNull() { return activeRound; }

    /** True while waiting for the user to switch the data card. */
    public boolean isWaiting() { return waitingForSwitch; }

    /** Time left in this phase. */
    public long remainingMs() {
        // Zero after finishing and while waiting, so the countdown does not run during the card
        // switch.
        if (finished || waitingForSwitch) return 0L;
        return Math.max(0L, endAt - System.currentTimeMillis());
    }

    /** Time since start; stops at the moment the switch wait began. */
    public long elapsedMs() {
        // While waiting, waitStartedAt is non-zero and the value freezes at the start of the wait;
        // accumulateWait resets it to 0, after which wall time since startAt is counted again,
        // wait included.
        long now = waitStartedAt > 0L ? waitStartedAt : System.currentTimeMillis();
        return Math.max(0L, now - startAt);
    }

    /** Collected time in the current phase, capped at the phase length. */
    public long elapsedRunMs() {
        // Example: 75 s into a 60 s phase still gives 60000, so the value stays at the phase
        // length while an overrunning round ends.
        long now = finished ? finishedAt : System.currentTimeMillis();
        return Math.max(0L, Math.min(now - phaseStartAt, durationSec * 1000L));
    }

    /** Planned collection time: one phase, or two once phase 2 started. */
    public long totalMs() { return durationSec * 1000L * (phaseDone == PHASE_TWO ? 2L : 1L); }

    /** 0..1 of this phase's collection done. */
    public float progress() {
        // Example: 45000 ms into a 60 s phase gives 0.75; the result is clamped to 0..1.
        if (durationSec <= 0) return 0f;
        return Math.min(1f, Math.max(0f, elapsedRunMs() / (float) (durationSec * 1000L)));
    }

    /** Time left before the tail guard, after which no new round starts. */
    public long remainingTailMs() {
        if (finished || waitingForSwitch) return 0L;
        // Example: with endAt 30 s away this gives 8000 ms; once under 22 s remain it reads 0, and
        // startRound refuses new rounds.
        return Math.max(0L, endAt - TAIL_MS - System.currentTimeMillis());
    }

    public int sampleTotal() {
        // Counts stored rows with radio data across all cards, unlike sampleCount, which also
        // counts stale ticks.
        int total = 0;
        for (TrafficSummary summary : (Collection<TrafficSummary>) cardStats.values()) {
            total += summary.items.size();
        }
        return total;
    }

    public int okRoundCount() {
        // A round counts when it has a download or an upload value; rounds whose speed test never
        // started have neither.
        int total = 0;
        for (SpeedTestRun round : (List<SpeedTestRun>) rounds) {
            if (round.accuracy == null && round.speed == null) continue;
            total++;
        }
        return total;
    }

    public double averageLatency() {
        double sum = 0.0;
        int count = 0;
        for (SpeedTestRun round : (List<SpeedTestRun>) rounds) {
            // latitude on a round holds the rounded latencyAvg set by finishRound; the result is
            // NaN when no round has one.
            Double value = round.latitude;
            if (value == null) continue;
            sum += value;
            count++;
        }
        return count == 0 ? Double.NaN : sum / count;
    }
    public double averageUp()      { return averageMetric(false); }
    public double averageDown()    { return averageMetric(true); }

    /**
     * down selects accuracy, filled from downloadMbps, and otherwise speed, filled from
     * uploadMbps; the result is NaN when no round has a value.
     */
    private double averageMetric(boolean down) {
        double sum = 0.0;
        int count = 0;
        for (SpeedTestRun round : (List<SpeedTestRun>) rounds) {
            Double value = down ? round.accuracy : round.speed;
            if (value == null) continue;
            sum += value;
            count++;
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    // =====================================================================
    //  BUSINESS ROUNDS (SPEED TEST)
    // =====================================================================

    private void startRound(long now) {
        if (!hasTransfer(testCode)) return;         // network-only test
        if (activeRound != null) return;            // one at a time
        if (SpeedTest.isRunning()) return;          // another speed test is running
        if (endAt - now < TAIL_MS) return;          // tail reserved
        // Example: with endAt 21 s away no round starts, while at 23 s one does and may run past
        // endAt, which onSample allows for 20 s.
        SpeedTestRun round = new SpeedTestRun();
        // The counter grows even when the speed test cannot be created, so a failed attempt still
        // gets a number.
        round.kind = ++roundCounter;
        round.startMillis = now - startAt;
        DataSubscriptionInfo subscription = DataSubscriptionInfo.detect(CellStatsManager.getInstance().appContext);
        // The round is assigned to the slot actually carrying data now; -1 when data is not on a
        // cellular subscription, which matches no card in the per-card counts.
        round.cellId = subscription.actualSubId > 0 ? slotOf(subscription.actualSubId) : -1;
        round.name = subscription.actualSubId > 0 ? DataSubscriptionInfo.describeSubscription(CellStatsManager.getInstance().appContext, subscription.actualSubId) : "\u672a\u627f\u8f7d\uff08\u8d70 WLAN \u6216\u672a\u8fde\uff09";

        String[] lastError = new String[1];
        SpeedTest parent = SpeedTest.create(downUrl, upUrl, PHASE_SEC_CAP, PHASE_MB_CAP, round.name, lastError);
        // A creation failure is kept as a round with a note and no parent; activeRound stays null,
        // so a later tick before the tail tries again.
        if (parent == null) {
            round.note = lastError[0] != null ? lastError[0] : "\u8d77\u6d4b\u5931\u8d25";
            rounds.add(round);
            this.lastError = round.note;
            return;
        }
        this.lastError = "";
        round.parent = parent;
        rounds.add(round);
        activeRound = round;
        // activeRound is set before start, so checkRoundDone on later ticks watches this test.
        parent.start();
    }

    private void finishRound(SpeedTestRun round) {
        // With no parent the round was already finished or never started, so a second call changes
        // nothing.
        SpeedTest parent = round.parent;
        if (parent == null) return;
        round.latitude  = roundBoxed(parent.latencyAvg, 1);
        round.longitude = roundBoxed(parent.jitter, 1);
        round.accuracy  = roundBoxed(parent.downloadMbps, 2);
        round.speed     = roundBoxed(parent.uploadMbps, 2);
        round.createdAt = parent.downloadedBytes;
        round.updatedAt = parent.uploadedBytes;
        // Duration is session time elapsed now minus the start offset. Example: a round starting
        // 12000 ms in and finished 21500 ms in lasts 9500 ms.
        round.endMillis = Math.max(0L, System.currentTimeMillis() - startAt) - round.startMillis;
        // Keep the speed test's end reason as the note unless it ended normally.
        if (round.note.isEmpty() && parent.endReason != null && !parent.endReason.isEmpty() && !"\u6b63\u5e38\u7ed3\u675f".equals(parent.endReason)) {
            round.note = parent.endReason;
        }
        // The parent is cleared before release, so later calls see no parent and return early.
        round.parent = null;
        parent.release();
    }

    // =====================================================================
    //  CONFIG / HELPERS
    // =====================================================================

    private int slotOf(int subscriptionId) {
        return findSlot(CellStatsManager.getInstance().appContext, subscriptionId);
    }

    /** Physical slot (from 0) of a subscription id; -1 if not found. */
    public static int findSlot(Context context, int subscriptionId) {
        // Only slots 0..3 are scanned. Example: subscription 7 found in slot 1 gives 1; a
        // non-positive id or a null context gives -1.
        if (subscriptionId <= 0 || context == null) return -1;
        int max = 4;
        for (int slot = 0; slot < max; slot++) {
            if (DataSubscriptionInfo.getSubIdForSlot(context, slot) == subscriptionId) return slot;
        }
        return -1;
    }

    private static String[] splitCell(String key) {
        // Splits at the first two colons, so LTE:1850:123 gives [LTE, 1850, 123]; a key with fewer
        // than two colons gives null, which appendCell skips.
        if (key == null) return null;
        int start = key.indexOf(':');
        if (start < 0) return null;
        int second = key.indexOf(':', start + 1);
        if (second < 0) return null;
        return new String[]{key.substring(0, start), key.substring(start + 1, second), key.substring(second + 1)};
    }

    /** Renders "int/one-decimal", with a dash for missing values. */
    static String formatPair(Integer first, Double second) {
        // Example: (-95, 12.34) gives -95/12.3; a null first value or a null or NaN second value
        // each become a dash.
        StringBuilder builder = new StringBuilder();
        builder.append(first == null ? "\u2014" : String.valueOf(first));
        builder.append("/");
        builder.append(second == null || second.isNaN() ? "\u2014" : String.format(Locale.US, "%.1f", second));
        return builder.toString();
    }

    /** Integer-pair shortcut of formatPair. */
    static String formatPairInt(Integer first, Integer second) {
        // The second value goes through the one-decimal format, so (-95, 13) gives -95/13.0.
        Double boxed = second == null ? null : Double.valueOf(second.doubleValue());
        return formatPair(first, boxed);
    }

    /** Frequency class of a frequency. */
    private static int bucketOf(double mhz) { return BandTable.classifyCarrier(mhz); }

    /** Tech of a cell dwell entry. */
    public static String cellRat(CellInfo6 cell) {
        // plmn holds the 4G or 5G label set by recordCell.
        return cell == null ? "\u2014" : cell.plmn;
    }

    /** Card cells as tech + PCI (+ channel). */
    public static String cardCells(TrafficSummary value) {
        // Example: keys LTE:1850:123 and NR:627264:57 give 4G PCI 123 with EARFCN 1850 in
        // brackets, the separator, then 5G PCI 57 with ARFCN 627264; with neither key the result
        // is a dash.
        if (value == null) return "\u2014";
        StringBuilder out = new StringBuilder();
        appendCell(out, value.cellId, "4G", "EARFCN");
        appendCell(out, value.carrier, "5G", "ARFCN");
        return out.length() == 0 ? "\u2014" : out.toString();
    }

    /** Appends one tech chain, separated by " · ". */
    private static void appendCell(StringBuilder out, String key, String tech, String earfcn) {
        if (key == null || key.isEmpty()) return;
        String[] cell = splitCell(key);
        if (cell == null) return;
        if (out.length() > 0) out.append(" \u00b7 ");
        out.append(tech).append(" PCI ").append(cell[2]);
        if (!"\u2014".equals(cell[1])) out.append("\uff08").append(earfcn).append(' ').append(cell[1]).append("\uff09");
    }

    /** RSRP/SINR per chain of a sample. */
    public static String formatRadio(CellRecord5 value) {
        if (value == null) return "\u2014";
        StringBuilder out = new StringBuilder();
        // A chain is printed only when its PCI is non-negative; a row with neither chain gives a
        // dash.
        if (value.cellId >= 0) out.append("4G ").append(formatPairInt(value.rsrp, value.sinr));
        if (value.pciValue >= 0) {
            if (out.length() > 0) out.append(" \u00b7 ");
            out.append("5G ").append(formatPairInt(value.cqi, value.rssi));
        }
        return out.length() == 0 ? "\u2014" : out.toString();
    }

    // =====================================================================
    //  REPORT (JSON + ARTIFACT FILE)
    // =====================================================================

    private void saveReport() {
        // Every failure, exceptions from building or rendering included, ends in reportError and
        // leaves reportFile null; nothing is thrown back to finish.
        try {
            Context context = CellStatsManager.getInstance().appContext;
            if (context == null) {
                reportError = "App \u4e0a\u4e0b\u6587\u6ca1\u8d77\u6765";
                return;
            }
            File file = ReportStore.buildReportFile(startAt);
            if (file == null) {
                reportError = "\u62ff\u4e0d\u5230\u53ef\u5199\u76ee\u5f55";
                return;
            }
            // Rendered without a conclusion; patchReport renders again later with one.
            String body = ReportHtml.renderReport(buildReport(), null, null);
            if (!ReportStore.writeReportText(file, body)) {
                reportError = "\u5199\u6587\u4ef6\u5931\u8d25\uff1a" + file.getAbsolutePath();
                return;
            }
            reportFile = file;
            Log.i("AiSession", "\u5df2\u843d\u76d8 " + file.getAbsolutePath());
        } catch (Throwable ex) {
            reportError = String.valueOf(ex.getMessage());
            Log.w("AiSession", "\u843d\u76d8\u5931\u8d25\uff1a" + ex);
        }
    }

    /**
     * Reads live state, so it can also run while the session is active, when elapsedMs uses the
     * clock. Any exception stops the filling and adds an error key, so the result may be partial
     * but is always returned.
     */
    public JSONObject buildReport() {
        JSONObject root = new JSONObject();
        try {
            root.put("kind", "ai_diag");
            root.put("appVersion", appVersion());
            root.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            root.put("androidSdk", Build.VERSION.SDK_INT);

            JSONObject jsonScenario = new JSONObject();
            jsonScenario.put("code", scenarioCode);
            // Indexing by scenarioCode and testCode relies on the range checks in start.
            jsonScenario.put("group", SCENARIO_GROUPS[scenarioCode]);
            jsonScenario.put("name", SCENARIO_NAMES[scenarioCode]);
            jsonScenario.put("static", isStaticScenario(scenarioCode));
            root.put("scenario", jsonScenario);

            JSONObject jsonTest = new JSONObject();
            jsonTest.put("code", testCode);
            jsonTest.put("name", TEST_NAMES[testCode]);
            root.put("testType", jsonTest);
            root.put("durationSec", durationSec);
            root.put("startAt", startAt);
            // For a two-phase run endAt is the phase-2 deadline, and elapsedMs includes the switch
            // wait, unlike the card spans set by finish.
            root.put("endAt", endAt);
            root.put("finishAt", finishedAt);
            root.put("endReason", endReason);
            root.put("elapsedMs", (finished ? finishedAt : System.currentTimeMillis()) - startAt);

            JSONObject jsonPhases = new JSONObject();
            jsonPhases.put("count", phaseCount(testCode));
            jsonPhases.put("done", phaseDone);
            jsonPhases.put("perPhaseSec", durationSec);
            jsonPhases.put("twoPhase", isDualPhase(testCode));
            jsonPhases.put("switchWaitMs", switchWaitMs);
            jsonPhases.put("phase1Card", phase1Card);
            jsonPhases.put("phase1Slot", phase1Slot);
            jsonPhases.put("otherCard", otherCard);
            jsonPhases.put("otherSlot", otherSlot);
            root.put("phases", jsonPhases);

            JSONObject jsonBasic = new JSONObject();
            jsonBasic.put("note", "\u9010\u8f6e\u91c7\u6837\uff08\u7ea6 1 \u79d2\u4e00\u8f6e\uff09\u3002SINR \u7684 0/-1 \u4e0e\u672a\u4e0a\u62a5\u6309\u300c\u6ca1\u6d4b\u5230\u300d\u5904\u7406\uff0c\u4e0d\u586b 0\uff1bgapMs \u662f\u7cfb\u7edf\u6302\u8d77/\u9000\u907f\u5bfc\u81f4\u672a\u89c2\u6d4b\u5230\u7684\u65f6\u957f\uff0c\u4e0d\u8ba1\u5165\u4efb\u4f55\u5c0f\u533a\u9a7b\u7559\u3002");
            JSONArray jsonCards = new JSONArray();
            // Cards follow cardOrder, the order in which they were first seen.
            for (String key : (List<String>) cardOrder) {
                TrafficSummary summary = (TrafficSummary) cardStats.get(key);
                if (summary == null) continue;
                JSONObject jsonCard = new JSONObject();
                jsonCard.put("key", summary.name);
                jsonCard.put("slot", summary.index);
                jsonCard.put("name", summary.description);
                // isDataCard comes from summary.finished, which is true if the card ever carried
                // data during the session.
                jsonCard.put("isDataCard", summary.finished);
                jsonCard.put("spanMs", summary.startTime);
                jsonCard.put("observedMs", summary.endTime);
                jsonCard.put("gapMs", summary.totalBytes);
                jsonCard.put("staleRounds", summary.count);
                jsonCard.put("dwellMs", summary.getTotalBytes());
                JSONArray jsonCells = new JSONArray();
                for (CellInfo6 cell : (Collection<CellInfo6>) summary.byKey.values()) {
                    JSONObject jsonCell = new JSONObject();
                    jsonCell.put("rat", cell.plmn);
                    jsonCell.put("pci", cell.lac);
                    jsonCell.put("earfcn", cell.cid);
                    jsonCell.put("ci", cell.time);
                    jsonCell.put("name", cell.name);
                    jsonCell.put("dwellMs", cell.timestamp);
                    jsonCell.put("samples", cell.signal);
                    putDoubleOrNull(jsonCell, "rsrpAvg", cell.averageSignal());
                    putDoubleOrNull(jsonCell, "sinrAvg", cell.averageError());
                    jsonCell.put("rsrpSamples", cell.sampleTotal);
                    jsonCell.put("sinrSamples", cell.errorTotal);
                    if (!cell.operator.isEmpty()) jsonCell.put("cellKey", cell.operator);
                    if (cell.band >= 0) jsonCell.put("tac", cell.band);
                    if (cell.pci > 0) jsonCell.put("band", cell.pci);
                    if (!cell.rat.isEmpty()) jsonCell.put("bandName", cell.rat);
                    if (cell.channel > 0) jsonCell.put("bwKhz", cell.channel);
                    jsonCells.put(jsonCell);
                }
                jsonCard.put("cells", jsonCells);
                JSONArray jsonSwitches = new JSONArray();
                for (FileRecord record : (List<FileRecord>) summary.records) {
                    JSONObject jsonSwitch = new JSONObject();
                    jsonSwitch.put("t", record.timestampMs);
                    jsonSwitch.put("rat", record.label);
                    jsonSwitch.put("pci", record.startIndex);
                    jsonSwitch.put("earfcn", record.endIndex);
                    jsonSwitches.put(jsonSwitch);
                }
                jsonCard.put("switches", jsonSwitches);
                JSONArray jsonSamples = new JSONArray();
                for (CellRecord5 row : (List<CellRecord5>) summary.items) {
                    JSONObject jsonSample = new JSONObject();
                    jsonSample.put("t", row.timestamp);
                    jsonSample.put("rat", row.rat);
                    // LTE keys are written only for rows with an LTE cell; ci and nrNci sit
                    // outside the chain blocks and are written whenever they are positive.
                    if (row.cellId >= 0) {
                        jsonSample.put("pci", row.cellId);
                        jsonSample.put("earfcn", row.lacValue);
                        putDoubleOrNull(jsonSample, "lteRsrp", row.rsrp == null ? Double.NaN : row.rsrp.doubleValue());
                        putDoubleOrNull(jsonSample, "lteSinr", row.sinr == null ? Double.NaN : row.sinr.doubleValue());
                        putDoubleOrNull(jsonSample, "lteRsrq", row.rsrq == null ? Double.NaN : row.rsrq.doubleValue());
                        if (row.bandValue >= 0) jsonSample.put("tac", row.bandValue);
                        if (row.yValue > 0) jsonSample.put("band", row.yValue);
                        if (!row.extra3.isEmpty()) jsonSample.put("bandName", row.extra3);
                        if (row.channel > 0) jsonSample.put("bwKhz", row.channel);
                        if (!row.extra1.isEmpty()) jsonSample.put("cellKey", row.extra1);
                    }
                    if (row.recordTime > 0L) jsonSample.put("ci", row.recordTime);
                    if (row.pciValue >= 0) {
                        jsonSample.put("nrPci", row.pciValue);
                        jsonSample.put("nrArfcn", row.earfcn);
                        putDoubleOrNull(jsonSample, "nrRsrp", row.cqi == null ? Double.NaN : row.cqi.doubleValue());
                        putDoubleOrNull(jsonSample, "nrSinr", row.rssi == null ? Double.NaN : row.rssi.doubleValue());
                        putDoubleOrNull(jsonSample, "nrRsrq", row.ber == null ? Double.NaN : row.ber.doubleValue());
                        if (row.levelValue >= 0) jsonSample.put("nrTac", row.levelValue);
                        if (row.zValue > 0) jsonSample.put("nrBand", row.zValue);
                        if (!row.extra4.isEmpty()) jsonSample.put("nrBandName", row.extra4);
                        if (!row.extra2.isEmpty()) jsonSample.put("nrCellKey", row.extra2);
                    }
                    if (row.tacTime > 0L) jsonSample.put("nrNci", row.tacTime);
                    if (!row.networkName.isEmpty()) jsonSample.put("cellName", row.networkName);
                    if (!row.operatorName.isEmpty()) jsonSample.put("nrCellName", row.operatorName);
                    // Position keys appear only for rows with a latitude; fixAgeMs is left out
                    // when negative and the other optional values when NaN or empty, rather than
                    // written as null.
                    if (!Double.isNaN(row.latitude)) {
                        jsonSample.put("lat", roundTo(row.latitude, 6));
                        jsonSample.put("lon", roundTo(row.longitude, 6));
                        if (row.updateTime >= 0L) jsonSample.put("fixAgeMs", row.updateTime);
                        if (!row.provider.isEmpty()) jsonSample.put("posSrc", row.provider);
                        if (!Double.isNaN(row.speed)) jsonSample.put("accM", roundTo(row.speed, 1));
                        if (!Double.isNaN(row.accuracy)) jsonSample.put("spdKmh", roundTo(row.accuracy, 1));
                        if (!Double.isNaN(row.altitude)) jsonSample.put("brgDeg", roundTo(row.altitude, 0));
                    }
                    jsonSamples.put(jsonSample);
                }
                jsonCard.put("samples", jsonSamples);
                jsonCards.put(jsonCard);
            }
            jsonBasic.put("cards", jsonCards);
            root.put("basic", jsonBasic);

            JSONObject jsonBusiness = new JSONObject();
            jsonBusiness.put("note", "\u4e1a\u52a1\u6d4b\u8bd5\uff1a\u53cd\u590d\u8dd1\u300c\u65f6\u5ef6\u2192\u4e0b\u8f7d\u2192\u4e0a\u4f20\u300d\uff0c\u8bb0\u6bcf\u4e00\u6b21\u7684\u6570\u503c\u3002\u8ddd\u7ed3\u675f\u4e0d\u8db3 22 \u79d2\u4e0d\u518d\u8d77\u4e0b\u4e00\u8f6e\uff08\u4e00\u8f6e\u7ea6 10 \u79d2 + \u7559 10 \u79d2\u6536\u5c3e\uff09\u3002");
            jsonBusiness.put("phaseSecCap", PHASE_SEC_CAP);
            jsonBusiness.put("phaseMbCap", PHASE_MB_CAP);
            jsonBusiness.put("tailMs", TAIL_MS);
            jsonBusiness.put("rounds", rounds.size());
            jsonBusiness.put("okRounds", okRoundCount());
            JSONArray jsonBusinessCards = new JSONArray();
            for (String key : (List<String>) cardOrder) {
                TrafficSummary summary = (TrafficSummary) cardStats.get(key);
                if (summary == null) continue;
                int roundTotal = 0;
                int roundOk = 0;
                for (SpeedTestRun round : (List<SpeedTestRun>) rounds) {
                    // Rounds are matched to a card by slot: a card with a negative slot gets 0
                    // rounds, and rounds with slot -1 count toward no card.
                    if (summary.index < 0 || round.cellId != summary.index) continue;
                    roundTotal++;
                    // Success uses the same test as okRoundCount: a download or an upload value is
                    // present.
                    if (round.accuracy != null || round.speed != null) roundOk++;
                }
                JSONObject jsonBusinessCard = new JSONObject();
                jsonBusinessCard.put("slot", summary.index);
                jsonBusinessCard.put("name", summary.description);
                jsonBusinessCard.put("isDataCard", summary.finished);
                jsonBusinessCard.put("rounds", roundTotal);
                jsonBusinessCard.put("okRounds", roundOk);
                jsonBusinessCards.put(jsonBusinessCard);
            }
            jsonBusiness.put("perCard", jsonBusinessCards);
            JSONArray jsonRounds = new JSONArray();
            for (SpeedTestRun round : (List<SpeedTestRun>) rounds) {
                JSONObject jsonRound = new JSONObject();
                jsonRound.put("no", round.kind);
                jsonRound.put("t", round.startMillis);
                jsonRound.put("durMs", round.endMillis);
                jsonRound.put("slot", round.cellId);
                jsonRound.put("card", round.name);
                putDoubleOrNull(jsonRound, "latencyMs", round.latitude);
                putDoubleOrNull(jsonRound, "jitterMs", round.longitude);
                putDoubleOrNull(jsonRound, "downMbps", round.accuracy);
                putDoubleOrNull(jsonRound, "upMbps", round.speed);
                jsonRound.put("downBytes", round.createdAt);
                jsonRound.put("upBytes", round.updatedAt);
                jsonRound.put("note", round.note);
                jsonRounds.put(jsonRound);
            }
            jsonBusiness.put("rounds2", jsonRounds);
            root.put("business", jsonBusiness);

            JSONObject jsonGps = new JSONObject();
            jsonGps.put("note", "\u4f4d\u7f6e\u4e0e\u901f\u5ea6\u968f\u6bcf\u6761\u6837\u672c\u8d70\uff08\u6837\u672c\u91cc\u5e26 lat / lon / spdKmh / accM / brgDeg / fixAgeMs / posSrc\uff09\u3002\u901f\u5ea6\u5355\u4f4d km/h\uff0c\u6765\u81ea\u7cfb\u7edf\u5b9a\u4f4d\uff08GNSS \u591a\u666e\u52d2\uff09\uff0c\u7f51\u7edc\u5b9a\u4f4d\u4e0d\u63d0\u4f9b\u901f\u5ea6 \u2014\u2014 \u90a3\u79cd\u62cd\u6b21\u7684\u6837\u672c\u91cc\u4e0d\u51fa\u73b0 spdKmh \u8fd9\u4e2a\u952e\uff0c\u4e0d\u662f 0\u3002fixAgeMs \u662f\u8fd9\u4e00\u62cd\u4f4d\u7f6e\u8bfb\u6570\u6709\u591a\u65e7\uff08\u6beb\u79d2\uff09\uff0c\u4f4d\u7f6e\u51bb\u7ed3\u65f6\u5b83\u4f1a\u4e00\u8def\u53d8\u5927\uff0c\u7528\u5b83\u5224\u300c\u8fd9\u4e2a\u70b9\u80fd\u4e0d\u80fd\u4fe1\u300d\u3002\u4e0b\u9762\u7684\u8ba1\u6570\u6309\u91c7\u96c6\u8f6e\u6b21\uff08\u7ea6 1 \u79d2\u4e00\u62cd\uff09\u7b97\uff0c\u6837\u672c\u53ea\u8bb0\u975e\u51bb\u7ed3\u8f6e\u6b21\uff0c\u4e24\u4e2a\u5206\u6bcd\u4e0d\u540c\u3002");
            jsonGps.put("permission", hasLocationPermission);
            jsonGps.put("gpsEnabled", locationEnabled);
            jsonGps.put("why", locationNote);
            // The total counts every tick that reached sampleLocation, with or without a fix.
            jsonGps.put("rounds", positionStats.minValue + positionStats.maxValue);
            jsonGps.put("fixRounds", positionStats.minValue);
            jsonGps.put("noFixRounds", positionStats.maxValue);
            jsonGps.put("speedRounds", positionStats.sampleCount);
            jsonGps.put("staleRounds", positionStats.lastValue);
            jsonGps.put("staleOverMs", GnssSink.refreshThresholdMs());
            jsonGps.put("maxFixAgeMs", positionStats.totalTime);
            // The average fix age can be null and is then written as JSON null.
            Long fixAge = positionStats.getAverageTime();
            jsonGps.put("avgFixAgeMs", fixAge == null ? JSONObject.NULL : fixAge);
            putDoubleOrNull(jsonGps, "avgSpdKmh", positionStats.getAverageRate());
            putDoubleOrNull(jsonGps, "maxSpdKmh", positionStats.getLatestRate());
            jsonGps.put("spdRounds", positionStats.rateCount);
            double straightM = positionStats.computeScore();
            jsonGps.put("straightM", Double.isNaN(straightM) ? JSONObject.NULL : roundTo(straightM, 0));
            // First and last positions are written only when at least one usable fix set
            // minSample.
            if (!Double.isNaN(positionStats.minSample)) {
                jsonGps.put("firstLat", roundTo(positionStats.minSample, 6));
                jsonGps.put("firstLon", roundTo(positionStats.maxSample, 6));
                jsonGps.put("lastLat", roundTo(positionStats.meanSample, 6));
                jsonGps.put("lastLon", roundTo(positionStats.stdSample, 6));
            }
            JSONObject jsonProviders = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) positionStats.byKey.entrySet()) {
                jsonProviders.put((String) entry.getKey(), ((Integer) entry.getValue()).intValue());
            }
            jsonGps.put("providers", jsonProviders);
            root.put("position", jsonGps);
        } catch (Throwable ex) {
            // A second failure while adding the error key is ignored, so the method still returns
            // the object.
            try { root.put("error", String.valueOf(ex)); } catch (Throwable ignored) {}
        }
        return root;
    }

    private String appVersion() {
        try {
            Context context = CellStatsManager.getInstance().appContext;
            // Falls back to ? on any failure, including a missing context.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * null, NaN and infinite values all become JSON null; org.json does not accept NaN or infinite
     * numbers.
     */
    private static void putDoubleOrNull(JSONObject target, String name, Double value) throws Exception {
        if (value != null && !value.isNaN() && !value.isInfinite()) target.put(name, value.doubleValue());
        else target.put(name, JSONObject.NULL);
    }

    /**
     * NaN and infinities pass through unchanged. Example: 31.2345678 at 6 decimals gives
     * 31.234568.
     */
    private static double roundTo(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        double pow = Math.pow(10.0, decimals);
        return Math.round(value * pow) / pow;
    }

    /**
     * null, NaN and infinities pass through unchanged. Example: 87.456 at 2 decimals gives 87.46.
     */
    private static Double roundBoxed(Double value, int decimals) {
        if (value == null || value.isNaN() || value.isInfinite()) return value;
        double pow = Math.pow(10.0, decimals);
        return Math.round(value.doubleValue() * pow) / pow;
    }

    /** Duration summary of this session, including the switch wait. */
    public String phaseSummary() {
        // switchWaitMs grows only when a wait is closed, so during a wait the text leaves out the
        // wait still in progress.
        return phaseText(durationSec, switchWaitMs, isDualPhase(testCode));
    }

    /** Re-renders the saved report file with the given conclusion. */
    public boolean patchReport(CellGroup conclusion) {
        // Needs a report already saved, since reportFile is set only then. The report is rebuilt
        // from the current state and the file overwritten; any failure returns false.
        File file = reportFile;
        if (file == null || !file.isFile()) return false;
        try {
            String body = ReportHtml.renderReport(buildReport(), conclusion, null);
            boolean ok = ReportStore.writeReportText(file, body);
            if (ok) Log.i("AiSession", "\u62a5\u544a\u5df2\u8865\u5199\u7ed3\u8bba\uff1a" + file.getAbsolutePath());
            return ok;
        } catch (Throwable ex) {
            Log.w("AiSession", "\u8865\u5199\u7ed3\u8bba\u5931\u8d25\uff1a" + ex);
            return false;
        }
    }
}
