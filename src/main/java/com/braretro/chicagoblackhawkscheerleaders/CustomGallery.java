/*
 * Extends the platform Gallery in three ways. It records whether the user has ever touched it. It
 * passes single taps to the slideshow adapter's title toggle. While the custom transition is on,
 * it fades each child by how far the child's centre sits from the gallery's centre, through the
 * static child transformation the platform asks for when drawing each child.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.braretro.chicagoblackhawkscheerleaders.act.SlideshowActivity;

/**
 * The slideshow's gallery. It remembers whether the user has touched it, hands taps to the
 * adapter's title toggle and, with the custom transition on, fades photos by their distance from
 * the centre as they move.
 */
public class CustomGallery extends Gallery
{
    /**
     * Set by any touch and never cleared again, so callers can tell a position the user moved from
     * one set only in code.
     */
    private boolean userCreatedTouchEvent = false;
    private boolean doCustomTransition = true;

    public CustomGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean hasUserCreatedTouchEvent()
    {
        return userCreatedTouchEvent;
    }

    public void setDoCustomTransition(boolean doCustomTransition)
    {
        this.doCustomTransition = doCustomTransition;
        // Redraws at once, so children pick up the new transformation without waiting for the next
        // scroll.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        userCreatedTouchEvent = true;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Taps reach the title toggle only when the adapter is the slideshow's own; the gallery's
        // normal tap handling still runs either way.
        if ( getAdapter() instanceof SlideshowActivity.ImageAdapter ) {
        	((SlideshowActivity.ImageAdapter) getAdapter()).triggerActionToggleTitle();
        }
        return super.onSingleTapUp(e);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t)
    {
        if ( !doCustomTransition ) {
        	return super.getChildStaticTransformation(child, t);
        }
        int galleryCentre = getWidth() / 2;
        int childCentre = child.getLeft() + child.getWidth() / 2;
        // Distance is measured in child widths. A child 300 px wide whose centre is 150 px off the
        // gallery's centre gives 0.5, so alpha 0.5, and one a full width away or more gets alpha
        // 0. Math.max keeps a child with zero width from dividing by zero.
        float distance = Math.abs(galleryCentre - childCentre) / (float) Math.max(1, child.getWidth());
        t.clear();
        t.setTransformationType(Transformation.TYPE_ALPHA);
        t.setAlpha(Math.max(0f, 1f - distance));
        // Returning true makes the platform apply t to this child.
        return true;
    }
}
