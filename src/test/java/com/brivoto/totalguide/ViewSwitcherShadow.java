package com.brivoto.totalguide;

import android.view.View;
import android.widget.ViewSwitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Robolectric's ViewAnimator shadow keeps the shown child to itself, so ViewSwitcher.getNextView,
 * which it leaves alone, always answers the second child. This one answers the child not shown, as
 * a device does; the listings grid fills its rows' next half hour there before flipping to it.
 */
@Implements(ViewSwitcher.class)
public class ViewSwitcherShadow extends ShadowViewAnimator {

    @RealObject
    private ViewSwitcher realSwitcher;

    @Implementation
    protected View getNextView() {
        return realSwitcher.getChildAt(getDisplayedChild() == 0 ? 1 : 0);
    }
}
