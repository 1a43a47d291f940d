// Stand-in for the daimajia SimpleSwipeListener: a SwipeLayout.SwipeListener that does nothing
// until a method is overridden.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onOpen(SwipeLayout layout) {
    }
}
