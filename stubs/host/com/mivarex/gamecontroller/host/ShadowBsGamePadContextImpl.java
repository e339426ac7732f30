/*
 * Host stand-in: under Robolectric, Context.getSystemService("bsgamepad") returns the stand-in
 * ROM service (BsGamePadService), as the vendor's ROM does. Listed in robolectric.properties.
 */
package com.mivarex.gamecontroller.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBsGamePadContextImpl extends ShadowContextImpl {
    public static final String BSGAMEPAD_SERVICE = "bsgamepad";
    private static boolean sServiceAvailable = true;

    /** A ROM without the service: getSystemService("bsgamepad") then returns null. */
    public static void setServiceAvailable(boolean available) {
        sServiceAvailable = available;
    }

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (BSGAMEPAD_SERVICE.equals(name)) {
            return sServiceAvailable ? BsGamePadService.get() : null;
        }
        return super.getSystemService(name);
    }

    /** Back to a ROM with the service and nothing recorded; tests call it between runs. */
    public static void reset() {
        sServiceAvailable = true;
        BsGamePadService.get().reset();
    }
}
