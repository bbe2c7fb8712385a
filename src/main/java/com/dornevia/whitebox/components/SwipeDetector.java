/*
 * Classifies a touch gesture as a horizontal swipe or a click by comparing the positions of its
 * down and up events. It is registered as a touch listener and returns false, so it never consumes
 * events and other handlers still run. Callers read the result with getAction or swipeDetected
 * after the up event.
 */
package com.dornevia.whitebox.components;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener
{
    private static final int MIN_DISTANCE = 100;
    private static final String logTag = "SwipeDetector";
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected()
    {
        // A Click also counts as detected, since only None is excluded.
        return mSwipeDetected != Action.None;
    }

    public Action getAction()
    {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                downX = event.getX();
                downY = event.getY();
                // A new gesture clears the previous result.
                mSwipeDetected = Action.None;
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                upX = event.getX();
                upY = event.getY();

                // A positive deltaX means the finger moved left. For example, down at x=50 and up
                // at x=200 gives -150, which passes the 100-pixel threshold and yields LR, while a
                // move of 80 pixels either way falls through to Click.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if (Math.abs(deltaX) > MIN_DISTANCE)
                {
                    // left or right
                    if (deltaX < 0)
                    {
                        mSwipeDetected = Action.LR;
                        break;
                    }
                    if (deltaX > 0)
                    {
                        mSwipeDetected = Action.RL;
                        break;
                    }
                }

                mSwipeDetected = Action.Click;
            }
            break;
            default:
                break;
        }
        return false;
    }

    public enum Action
    {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None, // no action
        Click // click
    }
}
