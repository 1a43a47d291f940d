// Stand-in for the daimajia SwipeLayout: a row whose surface view (its last child) is dragged
// sideways to show the bottom view added for the Left or the Right edge. PullOut moves the bottom
// view in beside the surface, LayDown leaves it in place under the surface. Let go past half the
// bottom view's width, the row opens (the listeners' onOpen is called); else it closes. With
// click-to-close, a tap on the surface of an open row closes it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);
    }

    private final Map<DragEdge, View> bottomViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    private boolean dragging;
    private float downX, downY, startOffset;
    /** How far the surface is moved: above 0 it shows the Left bottom view, below 0 the Right one. */
    private float offset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addDrag(DragEdge edge, View child) {
        if (child != null) bottomViews.put(edge, child);
        applyOffset();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public void close() {
        setOffset(0);
    }

    private void open(DragEdge edge) {
        setOffset(edge == DragEdge.Left ? width(edge) : -width(edge));
        for (SwipeListener listener : new ArrayList<>(listeners)) listener.onOpen(this);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int width(DragEdge edge) {
        View view = bottomViews.get(edge);
        return view == null ? 0 : view.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each bottom view sits at its own edge.
        View leftView = bottomViews.get(DragEdge.Left);
        if (leftView != null) {
            int x = getPaddingLeft();
            leftView.layout(x, leftView.getTop(), x + leftView.getMeasuredWidth(), leftView.getBottom());
        }
        View rightView = bottomViews.get(DragEdge.Right);
        if (rightView != null) {
            int x = right - left - getPaddingRight();
            rightView.layout(x - rightView.getMeasuredWidth(), rightView.getTop(), x, rightView.getBottom());
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (bottomViews.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startOffset = offset;
                dragging = false;
                // An open row takes a touch on its surface itself, so that a tap can close it.
                return offset != 0 && clickToClose && onSurface(event.getX());
            case MotionEvent.ACTION_MOVE:
                return startDrag(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bottomViews.isEmpty()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startDrag(event)) {
                    float moved = startOffset + event.getX() - downX;
                    setOffset(Math.max(-width(DragEdge.Right), Math.min(width(DragEdge.Left), moved)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) settle();
                else if (clickToClose && offset != 0) close();
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settle();
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private boolean startDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private boolean onSurface(float x) {
        View surface = getSurfaceView();
        return surface != null && x >= surface.getLeft() + offset && x < surface.getRight() + offset;
    }

    private void settle() {
        DragEdge edge = offset > 0 ? DragEdge.Left : DragEdge.Right;
        if (offset != 0 && Math.abs(offset) * 2 >= width(edge)) open(edge);
        else close();
    }

    private void setOffset(float value) {
        offset = value;
        applyOffset();
    }

    private void applyOffset() {
        View surface = getSurfaceView();
        if (surface == null) return;
        surface.setTranslationX(offset);
        for (Map.Entry<DragEdge, View> entry : bottomViews.entrySet()) {
            View view = entry.getValue();
            boolean left = entry.getKey() == DragEdge.Left;
            view.setVisibility((left ? offset > 0 : offset < 0) ? VISIBLE : INVISIBLE);
            if (showMode == ShowMode.LayDown) view.setTranslationX(0);
            else view.setTranslationX(left ? offset - view.getWidth() : offset + view.getWidth());
        }
    }
}
