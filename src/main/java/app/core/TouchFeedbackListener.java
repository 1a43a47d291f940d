/*
 * Gives pressed-state feedback to any view it is attached to. Image buttons and image views get a
 * grey color filter on press, which becomes fully transparent on release or cancel. Other views
 * drop to 70 percent alpha and return to full. It always returns false, so the touch event still
 * reaches the view's own handlers, such as click handling.
 */
package app.core;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class TouchFeedbackListener implements View.OnTouchListener {
    private static final int TRANSPARENT_TINT = Color.argb(0, 185,185,185);
    private static final int DIM_TINT = Color.argb(155,185,185,185);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ImageButton is checked first because it is also an ImageView.
        if(view instanceof ImageButton){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageButton) view).setColorFilter(DIM_TINT);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageButton) view).setColorFilter(TRANSPARENT_TINT);
            }
        } else if(view instanceof ImageView){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ((ImageView) view).setColorFilter(DIM_TINT);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                ((ImageView) view).setColorFilter(TRANSPARENT_TINT);
            }
        } else {
            // Only down, up and cancel change the look; move events leave it as it is.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                view.setAlpha(0.7f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                view.setAlpha(1.0f);
            }
        }
        return false;
    }
}
