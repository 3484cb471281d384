package com.obvavo.ads;

import android.content.Context;
import android.util.AttributeSet;

import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;

/** Root of every self-render ad layout; the ad SDK binds its creative into it. */
public class SelfRenderAdContainer extends NativeAdvanceContainer {
    public SelfRenderAdContainer(Context context) { super(context); }

    /**
     * Layout inflation calls the two-argument constructor. The other constructors serve code and
     * styled use.
     */
    public SelfRenderAdContainer(Context context, AttributeSet attrs) { super(context, attrs); }

    public SelfRenderAdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
