// Stand-in for the ad SDK's self-render interaction callbacks.
package com.heytap.msp.mobad.api.listener;

public interface INativeAdvanceInteractListener {
    void onClick();

    void onShow();
}
