/*
 * Builds a member tile in code: a vertical, centered layout with a 48 dp circular text view above
 * a single-line name. The circle is one GradientDrawable kept in a field, so setColor and
 * setChecked change it in place. setCircleImageResource swaps that background for a drawable
 * resource.
 */
package com.lormeren.android.zwt.scoopersdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Round member tile: a circle with a short name (or an icon) above the full name. A checked tile
 * gets a ring.
 */
public class CircleGridItem extends LinearLayout {
    private final TextView circleTextView;
    private final TextView nameTextView;
    private final GradientDrawable circle = new GradientDrawable();
    private final float density;

    public CircleGridItem(Context context) {
        this(context, null);
    }

    public CircleGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // density converts dp to pixels. At density 2.0 the circle is 96 by 96 px and the checked
        // ring is 6 px wide.
        density = context.getResources().getDisplayMetrics().density;
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.GRAY);

        circleTextView = new TextView(context);
        circleTextView.setGravity(Gravity.CENTER);
        circleTextView.setTextColor(Color.WHITE);
        circleTextView.setBackground(circle);
        addView(circleTextView, new LayoutParams(Math.round(48 * density), Math.round(48 * density)));

        nameTextView = new TextView(context);
        nameTextView.setSingleLine();
        addView(nameTextView);
    }

    public void setCircleImageResource(int resId) {
        // From here on the circle drawable is no longer the background, until setColor sets it
        // again.
        circleTextView.setBackgroundResource(resId);
    }

    public void setColor(int color) {
        circle.setColor(color);
        circleTextView.setBackground(circle);
    }

    public void setShortName(String shortName) {
        circleTextView.setText(shortName);
    }

    public void setShortName(int resId) {
        circleTextView.setText(resId);
    }

    public void setName(String name) {
        nameTextView.setText(name);
    }

    public void setNameColor(int color) {
        nameTextView.setTextColor(color);
    }

    public void setChecked(boolean checked) {
        // A stroke width of 0 removes the ring. The ring is drawn on the circle drawable, so it
        // does not show while an image resource is the background.
        circle.setStroke(checked ? Math.round(3 * density) : 0, Color.YELLOW);
    }
}
