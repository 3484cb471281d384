// Stand-in for the ad SDK's self-render ad: loads one plain creative at once (title, description, no image file).
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.view.View;

import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;

import java.util.Collections;
import java.util.List;

public class NativeAdvanceAd {
    private final INativeAdvanceLoadListener listener;

    public NativeAdvanceAd(Context context, String posId, INativeAdvanceLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd() { listener.onAdSuccess(Collections.singletonList(new PlainData())); }

    public void destroyAd() {}

    private static class PlainData implements INativeAdvanceData {
        private INativeAdvanceInteractListener interactListener;

        public String getTitle() { return StandInAd.TITLE; }

        public String getDesc() { return StandInAd.DESC; }

        public List<INativeAdFile> getImgFiles() { return Collections.emptyList(); }

        public String getClickBnText() { return "Open"; }

        public void setInteractListener(INativeAdvanceInteractListener listener) { interactListener = listener; }

        public void bindToView(Context context, NativeAdvanceContainer container, List<View> clickViews) {
            for (View view : clickViews) view.setOnClickListener(v -> interactListener.onClick());
            interactListener.onShow();
        }

        public void release() {}
    }
}
