package com.lanteto;

import android.content.Context;

/**
 * Grid cells of the saved videos, drawn as the recent ones are.
 */
public class SavedVideoAdapter extends VideoAdapter {

    /**
     * Draws cells exactly as VideoAdapter does; no behaviour differs.
     */
    public SavedVideoAdapter(Context context) {
        super(context);
    }
}
