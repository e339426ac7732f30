/*
 * Stand-in for the ROM's "bsgamepad" system service (a host that only the vendor's ROM has). It
 * offers every method that both reflectClass/BsGamePadManager copies invoke, keeps the key map it
 * is sent and records each call, so that a run can see what the app pushed to the ROM.
 */
package com.mivarex.gamecontroller.host;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class BsGamePadService {
    private static final BsGamePadService INSTANCE = new BsGamePadService();

    private final List<String> calls = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final List<String> keyMaps = new ArrayList<>();
    private boolean keyMapLoaded;

    public static BsGamePadService get() {
        return INSTANCE;
    }

    /** Every call received since the last reset, as "name(arg, ...)". */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    /** The keys ("productId:keyCode") of the key map being built or loaded. */
    public synchronized List<String> getKeys() {
        return new ArrayList<>(keys);
    }

    /** The touch targets ("keys@x,y,r") of the key map being built or loaded. */
    public synchronized List<String> getKeyMaps() {
        return new ArrayList<>(keyMaps);
    }

    public synchronized boolean isKeyMapLoaded() {
        return keyMapLoaded;
    }

    public synchronized void reset() {
        calls.clear();
        keys.clear();
        keyMaps.clear();
        keyMapLoaded = false;
    }

    private void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    public synchronized void addKey(int productId, int keyCode) {
        record("addKey", productId, keyCode);
        keys.add(productId + ":" + keyCode);
    }

    public synchronized void setMouseKey(int productId, int keyCode, int flag) {
        record("setMouseKey", productId, keyCode, flag);
    }

    public synchronized void loadKey() {
        record("loadKey");
    }

    public synchronized void addKeyMap(BitSet keySet, float x, float y, float radius, int extra) {
        record("addKeyMap", keySet, x, y, radius, extra);
        keyMaps.add(keySet + "@" + x + "," + y + "," + radius);
    }

    public synchronized void addKeyMap(int keyMask, float x, float y, float radius) {
        record("addKeyMap", keyMask, x, y, radius);
        keyMaps.add(keyMask + "@" + x + "," + y + "," + radius);
    }

    public synchronized void setMode(BitSet keySet, int mode) {
        record("setMode", keySet, mode);
    }

    public synchronized void setMouseSensitivity(int productId, int keyCode, float vertical, float horizontal) {
        record("setMouseSensitivity", productId, keyCode, vertical, horizontal);
    }

    public synchronized void setDeviceRotation(int productId, int rotation) {
        record("setDeviceRotation", productId, rotation);
    }

    public synchronized void loadKeyMap(boolean moveApp, boolean isWolf) {
        record("loadKeyMap", moveApp, isWolf);
        keyMapLoaded = true;
    }

    public synchronized void loadKeyMap(boolean enable, int screenRotation) {
        record("loadKeyMap", enable, screenRotation);
        keyMapLoaded = enable;
    }

    public synchronized void unloadKeyMap(boolean allDevices) {
        record("unloadKeyMap", allDevices);
        unload();
    }

    public synchronized void unloadKeyMap() {
        record("unloadKeyMap");
        unload();
    }

    private void unload() {
        keyMapLoaded = false;
        keys.clear();
        keyMaps.clear();
    }

    public synchronized void setAppSwitch(boolean game) {
        record("setAppSwitch", game);
    }
}
