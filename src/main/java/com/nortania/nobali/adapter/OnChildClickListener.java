/*
 * Callback for taps on child rows, given the group index and the child's index within it.
 */
package com.nortania.nobali.adapter;

import android.view.View;

public abstract interface OnChildClickListener {
    public abstract void onChildClick
            (View v, int group, int child);
}
