package com.kakao.game.promo.ad;

import com.kakao.game.promo.PromoPurchase;
import com.kakao.game.promo.util.Logger;

import java.util.List;

/**
 * Stand-in for the promo SDK's PromoManager, which hands purchases and rewards to the promotion
 * service (an ad service): it logs what it receives.
 */
public class PromoManager {
    private static final PromoManager INSTANCE = new PromoManager();

    public static PromoManager getInstance() {
        return INSTANCE;
    }

    public void purchase(String promotionId, PromoPurchase purchase) {
        Logger.log("PromoManager", "purchase for %s: %s", promotionId, purchase);
    }

    public void reward(String promotionId, List rewards) {
        Logger.log("PromoManager", "reward for %s: %s", promotionId, rewards);
    }
}
