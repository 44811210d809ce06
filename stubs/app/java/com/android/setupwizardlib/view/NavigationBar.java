// A stand-in for the setup-wizard layout library's NavigationBar, which can't be had here (no
// registry serves that library). A row with a Back button at the start and a Next button at the
// end; their clicks go to the NavigationBarListener.
package com.android.setupwizardlib.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class NavigationBar extends LinearLayout {

    public interface NavigationBarListener {
        void onNavigateBack();

        void onNavigateNext();
    }

    private final Button backButton;
    private final Button nextButton;
    private NavigationBarListener listener;

    public NavigationBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        backButton = new Button(context);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNavigateBack();
            }
        });
        nextButton = new Button(context);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNavigateNext();
            }
        });

        addView(backButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(new View(context), new LayoutParams(0, 0, 1f));
        addView(nextButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }
}
