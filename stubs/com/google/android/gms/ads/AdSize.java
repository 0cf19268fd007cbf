/*
 * Stand-in for the mobile ads SDK's AdSize; BANNER is the banner size the app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
