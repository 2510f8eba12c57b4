/*
 * Holds a host and one result so that showMergeResult can be called later, on whatever thread runs
 * this Runnable.
 */
package com.seltera.sentinel;

class ResultDeliveryTask implements Runnable {
    final ResultPostTask host;
    final ResultItem result;
    ResultDeliveryTask(ResultPostTask host, ResultItem result) {
        this.host = host;
        this.result = result;
    }
    @Override public void run() {
        host.screen.showMergeResult(result);
    }
}
