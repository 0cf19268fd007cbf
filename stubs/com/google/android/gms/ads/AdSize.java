/*
 * Stand-in for the mobile ads SDK's AdSize; a is the banner size the app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize a = new AdSize();
}
