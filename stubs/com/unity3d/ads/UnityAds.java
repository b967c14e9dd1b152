// Stand-in for Unity Ads: there is no ad network here.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
    }
}
