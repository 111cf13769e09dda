package com.kakao.game.promo.ad;

/**
 * Stand-in for the promo SDK's MRAID placement types; getValue() is the placement's MRAID name.
 */
public enum PlacementType {
    INLINE("inline"), INTERSTITIAL("interstitial");

    private final String value;

    PlacementType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
