package com.mellelia.jackpot.web;

import android.view.View;

/**
 * Swallows long clicks, so the page shows no selection or context menu.
 */
class LongClickSuppressor implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
