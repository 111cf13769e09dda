package com.kakao.game.promo;

/**
 * Stand-in for the promo SDK's PromoPurchase: a purchase that a promotion's page asks for.
 */
public class PromoPurchase {
    private final String promotionId;
    private final String name;
    private final String productId;
    private final int quantity;

    public PromoPurchase(String promotionId, String name, String productId, int quantity) {
        this.promotionId = promotionId;
        this.name = name;
        this.productId = productId;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "PromoPurchase{promotionId=" + promotionId + ", name=" + name + ", productId=" + productId + ", quantity=" + quantity + "}";
    }
}
