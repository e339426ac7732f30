/*
 * Receives the outcome and progress that OTAManager forwards from a firmware transfer.
 */
package com.mivarex.gamecontroller.bluetooth;

public interface OnUpgradeListener {
    void onError();
    void onSuccess();
    void onProgressChanged(int percent);
}
