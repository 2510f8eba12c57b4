/*
 * Callback contract that is handed a ScanEvent through onSelected.
 */
package com.seltera.sentinel;

public interface ScanListener {
    void onSelected(ScanEvent event);
}
