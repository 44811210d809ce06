// A stand-in for the setup-wizard layout library's SetupWizardLayout, which can't be had here (no
// registry serves that library). A vertical layout whose children from XML sit above a
// NavigationBar that it adds at the bottom.
package com.android.setupwizardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.setupwizardlib.view.NavigationBar;

public class SetupWizardLayout extends LinearLayout {

    private final NavigationBar navigationBar;

    public SetupWizardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        navigationBar = new NavigationBar(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(navigationBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }
}
