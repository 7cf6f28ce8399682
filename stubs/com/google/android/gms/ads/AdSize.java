// Stand-in for the ads service, which is not served: the banner size that AdView is given.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
