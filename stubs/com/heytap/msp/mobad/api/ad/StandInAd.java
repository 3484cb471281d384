// Part of the ad SDK stand-in: the plain ad (title, description, image placeholder, close) its ads show.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class StandInAd {
    public static final String TITLE = "Stand-in ad";
    public static final String DESC = "A plain ad from the ad SDK stand-in";
    /** Tag of the close control: clicking it reports the close. */
    public static final String CLOSE_TAG = "stand-in-close";

    static View view(Context context, Runnable onClick, Runnable onClose) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(text(context, TITLE));
        layout.addView(text(context, DESC));
        View image = new View(context);
        image.setBackgroundColor(0xFF90A4AE);
        layout.addView(image, MATCH_PARENT, 120);
        TextView close = text(context, "Close");
        close.setTag(CLOSE_TAG);
        close.setOnClickListener(v -> onClose.run());
        layout.addView(close);
        layout.setOnClickListener(v -> onClick.run());
        return layout;
    }

    static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        return view;
    }
}
