// Stand-in for the legacy AdMob SDK (not served by any registry).
package com.google.ads;

public class AdRequest {
}
