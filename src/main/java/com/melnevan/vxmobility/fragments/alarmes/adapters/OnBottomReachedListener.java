package com.melnevan.vxmobility.fragments.alarmes.adapters;

/**
 * Gets the index of the last item each time that item is bound. The same index can arrive many
 * times.
 */
public interface OnBottomReachedListener {
 
    // Called when the last item is bound
    public void onBottomReached(int position);
     
}
