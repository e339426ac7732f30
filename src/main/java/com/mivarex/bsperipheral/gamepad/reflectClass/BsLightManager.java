/*
 * Declares a static setGamePadStatus hook that takes a connection flag and does no work, alongside
 * two private mode constants.
 */
package com.mivarex.bsperipheral.gamepad.reflectClass;

public class BsLightManager {
    private static final String TAG = BsLightManager.class.getSimpleName();

    private static final int MODE_GAME_PAD_CONNECTED = 0x04001000;

    private static final int MODE_GAME_PAD_DISCONNECTED = 0x04001001;

    public static void setGamePadStatus(boolean connected) {

    }
}
