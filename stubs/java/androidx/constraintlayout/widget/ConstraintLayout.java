/*
 * Stand-in for androidx ConstraintLayout, which no reachable registry serves: a plain layout that
 * the inflater builds from view_camera.xml. Its children are stacked as in a FrameLayout.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
