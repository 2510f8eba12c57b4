/*
 * Runnable that opens the merge-log dialog on its CellInfoPanel.
 */
package com.seltera.sentinel;

class DelegatingRunnable implements Runnable
{
final CellInfoPanel owner;

DelegatingRunnable(CellInfoPanel panel)
{
owner = panel;
}

@Override
public void run()
{
owner.showMergeLogDialog();
}
}
