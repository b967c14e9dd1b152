// Stand-in for Unity Ads: the content of a placement, of which none is ever ready here.
package com.unity3d.services.monetization.placementcontent.core;

public class PlacementContent {
    public String getType() {
        return "NO_FILL";
    }
}
