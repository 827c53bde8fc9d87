/*
 * Callback for taps on group header rows, given the group's index.
 */
package com.nortania.nobali.adapter;

import android.view.View;

public abstract interface OnGroupClickListener {
    public abstract void onGroupItemClick(View v, int group);
}
