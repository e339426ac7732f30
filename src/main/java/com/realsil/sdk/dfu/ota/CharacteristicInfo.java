/*
 * Pairs an integer key with a byte array, storing the given array reference as is.
 */
package com.realsil.sdk.dfu.ota;

public class CharacteristicInfo {
    public int key;
    public byte[] value;

    public CharacteristicInfo(int key, byte[] value) {
        this.key = key;
        this.value = value;
    }
}
