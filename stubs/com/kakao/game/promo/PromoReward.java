package com.kakao.game.promo;

/**
 * Stand-in for the promo SDK's PromoReward: a reward that a promotion's page hands out.
 */
public class PromoReward {
    private final String promotionId;
    private final String name;
    private final int quantity;

    public PromoReward(String promotionId, String name, int quantity) {
        this.promotionId = promotionId;
        this.name = name;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "PromoReward{promotionId=" + promotionId + ", name=" + name + ", quantity=" + quantity + "}";
    }
}
