/*
 * Sizes a camera preview surface so that it keeps a camera size's aspect ratio inside the space
 * its parent offers. A caller first passes the supported sizes to setPreviewSizes. Each measure
 * pass then picks one of them, sets the measured size and stores it for getPreviewSize. When no
 * sizes are set, or the list is empty, it falls back to normal SurfaceView sizing.
 */
package com.meltevel.lokitime.widgets;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.List;

public class CustomSurfaceView extends SurfaceView
{
    /**
     * Candidate sizes in the caller's order, which decides the pick because the first size that
     * fits wins.
     */
    private List<Camera.Size> mSizes = null;
    /**
     * Null until a measure pass runs with sizes set; after that it holds the last measured view
     * size, not the camera size.
     */
    private Point mCurrentPreviewSize;

    public CustomSurfaceView(Context context)
    {
        super(context);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setPreviewSizes(List<Camera.Size> sizes)
    {
        mSizes = sizes;
    }
    
    public Point getPreviewSize()
    {
    	return mCurrentPreviewSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mSizes != null)
        {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            for (int i=0; i<mSizes.size(); i++)
            { 
                Camera.Size sz = mSizes.get(i);
                int widthSz = sz.width;
                int heightSz = sz.height;
                float aspectRatioSz = (float)sz.width/sz.height;
                
                // Use the first size that fits, or the last one as a fallback
                if ( !(widthSz <= width && heightSz <= height) && mSizes.size()-1 != i )
                {
                    continue;
                }

                // The smaller ratio marks the side with more room, so the other side is filled and
                // this one is scaled by the aspect ratio, which keeps the result inside the
                // offered width and height.
                float kw = (float) widthSz/width;
                float kh = (float) heightSz/height;

                if (kw < kh)
                {
                	int newWidth = (int) (height * aspectRatioSz);
                	// A width within 3 pixels of the view width snaps to it; a difference of
                	// exactly 3 also snaps here, while the height branch keeps it.
                	widthSz = Math.abs(newWidth - width) > 3 ? newWidth : width;
                    heightSz = height;
                }
                else
                {
                    // For a 1080x1920 view and a 1280x720 size, kw is about 1.19 and kh 0.375, so
                    // width stays 1080 and height becomes 1080/1.778 = 607.
                    widthSz = width;
                    int newHeight = (int) (width / aspectRatioSz);
                    heightSz = Math.abs(height - newHeight) >= 3 ? newHeight : height;
                }

                setMeasuredDimension(widthSz, heightSz);
                mCurrentPreviewSize = new Point(widthSz, heightSz);
				return;
            }
        }

        // Reached when no sizes are set or the list is empty.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
