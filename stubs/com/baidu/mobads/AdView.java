// Stand-in for the Baidu ads SDK's banner view: a plain placeholder banner; no ad is fetched.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
    AdViewListener listener;

    public AdView(Context context, String adPlaceId) {
        super(context);
        setText("Ad");
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(100);
    }

    /**
     * This stub only stores the listener and never calls it, whereas the SDK's view reports ad
     * events to its listener.
     */
    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }
}
