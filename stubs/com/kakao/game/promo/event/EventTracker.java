package com.kakao.game.promo.event;

import com.kakao.game.promo.util.Logger;

/**
 * Stand-in for the promo SDK's event tracker, which hands events to the promotion service (an ad
 * service): it logs each event that it receives.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(String eventName, String ask) {
        Logger.log("EventTracker", "track, eventName: %s, ask: %s", eventName, ask);
    }
}
