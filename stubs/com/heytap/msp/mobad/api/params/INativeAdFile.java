// Stand-in for the ad SDK's creative file (an image of a self-render ad).
package com.heytap.msp.mobad.api.params;

public interface INativeAdFile {
    String getUrl();
}
