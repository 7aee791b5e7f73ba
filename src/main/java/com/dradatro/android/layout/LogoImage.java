/*
 * Wraps the top logo layout in a frame that fills its parent, and offers a static switch for an
 * activity's progress view.
 */
package com.dradatro.android.layout;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dradatro.android.pro.R;

public class LogoImage extends FrameLayout
{

    public LogoImage(Activity parent)
    {
        super(parent);
        init();
    }

    public static void showProgressBar(Activity activity, boolean visible)
    {
        // GONE hides the progress view and frees its space. The activity must contain a view with
        // this id.
        if (visible) activity.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        else activity.findViewById(R.id.progress).setVisibility(View.GONE);
    }


    private void init()
    {
        addView(ImageView.inflate(getContext(), R.layout.top_logo, null));
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
}
