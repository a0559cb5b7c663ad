// Stand-in for the ad SDK's request, which is not served: it asks for nothing.
package com.google.ads;

public class AdRequest {
}
