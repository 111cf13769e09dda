package com.kakao.game.promo.ad;

/**
 * Stand-in for the promo SDK's MRAID view states; getValue() is the state's MRAID name.
 */
public enum MraidState {
    UNKNOWN("unknown"), DEFAULT("default"), EXPANDED("expanded"), RESIZED("resized"), HIDDEN("hidden");

    private final String value;

    MraidState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
