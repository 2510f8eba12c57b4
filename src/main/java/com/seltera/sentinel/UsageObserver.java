/*
 * Callback pair for the diagnosis chooser: a scene diagnosis or the call-problem page was chosen.
 */
package com.seltera.sentinel;

public interface UsageObserver {
    void onSceneChosen();

    void onCallProblemChosen();
}
