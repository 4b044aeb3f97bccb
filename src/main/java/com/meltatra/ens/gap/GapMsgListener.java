/*
 * Callback for messages delivered by GapReader; null means reading stopped.
 */
package com.meltatra.ens.gap;

public interface GapMsgListener {
    public void onMessage (GapMsg msg);
}
