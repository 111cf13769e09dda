package com.kakao.game.promo.ad;

/**
 * Stand-in for the promo SDK's view constants: the interstitial's background, a dimmed black.
 */
public class ViewConstants {
    public static final int BACKGROUND_COLOR = 0xB0000000;
}
