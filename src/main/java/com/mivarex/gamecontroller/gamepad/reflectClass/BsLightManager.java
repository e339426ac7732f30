/*
 * Holds two private mode codes for a gamepad being connected or disconnected, and a static status
 * setter that takes a boolean.
 */
package com.mivarex.gamecontroller.gamepad.reflectClass;

public class BsLightManager {
    private static final String TAG = "BsLightManager";
    private static final int MODE_GAME_PAD_CONNECTED = 0x4001000;
    private static final int MODE_GAME_PAD_DISCONNECTED = 0x4001001;

    public static void setGamePadStatus(boolean status) {
    }
}
