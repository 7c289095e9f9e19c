/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, optionally within a
 * fraction of a named ancestor's size. The constructor reads the adjust flags, the ancestor id and
 * two ratios from styled attributes into final fields. onMeasure takes the content area from the
 * incoming specs minus padding and shrinks it to the ancestor cap when one applies. It then turns
 * the drawable's intrinsic size into EXACTLY specs and hands them to ImageView.onMeasure. With no
 * drawable, or with a non-positive intrinsic size on the axis used, the original specs pass
 * through unchanged.
 */
package com.tordenex.mayada.hanawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a flag set: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so the
        // value 3 sets both.
        adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
        adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
        // NO_ID means no ancestor is named, and the ancestor cap in onMeasure is skipped.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and when both are 1 the ancestor cap is skipped even if
        // parentId is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int xPadding = (getPaddingLeft() + getPaddingRight());
        int yPadding = (getPaddingTop() + getPaddingBottom());
        // MeasureSpec.getSize ignores the spec mode, so an AT_MOST or an EXACTLY size both become
        // the upper bound for the content area here.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;

        // Limit the available area to a fraction of the ancestor view with the configured id
        if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1)))
        {
            // Walks up from the direct parent and stops at the first ancestor whose id matches,
            // or at the window root, which is no View.
            ViewParent p = this.getParent();
            while (p instanceof View)
            {
                View parent = (View) p;
                p = parent.getParent();

                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams pa = parent.getLayoutParams();
                    if (pa != null)
                    {
                        // A positive LayoutParams size is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead. Example: width 600, widthRatio 0.5 and xPadding 20 give an
                        // areaWidth of 280.
                        double width = (pa.width > 0) ? pa.width : parent.getMeasuredWidth();
                        double areaWidth = (width * widthRatio) - xPadding;
                        double areaHeight = (pa.height > 0) ? ((pa.height * heightRatio) - yPadding) : ((parent.getMeasuredHeight() * heightRatio) - yPadding);
                        // The cap only ever shrinks the area, and a non-positive area result is
                        // ignored.
                        if ((areaWidth > 0) && (maxWidth > areaWidth))
                            maxWidth = areaWidth;
                        if ((areaHeight > 0) && (maxHeight > areaHeight))
                            maxHeight = areaHeight;
                    }

                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if ((adjustWidth) && (adjustHeight))
        {
            double width = d.getIntrinsicWidth();
            double height = d.getIntrinsicHeight();

            if ((width > 0) && (height > 0))
            {
                // The smaller factor picks the tighter axis. Example: a 200x100 drawable in a
                // 300x300 area gives factors 1.5 and 3, so 1.5 is used and the content becomes
                // 300x150 before padding is added back.
                double factor = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int) ((width * factor) + 0.5) + xPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) ((height * factor) + 0.5) + yPadding, MeasureSpec.EXACTLY)
                );
                return;
            }
        }
        else
        {
            if (adjustWidth)
            {
                double width = d.getIntrinsicWidth();
                if (width > 0)
                {
                    double height = d.getIntrinsicHeight();
                    // The width spec is kept and h holds the derived height. Example: a 200x100
                    // drawable with maxWidth 300 gives 150.
                    int h = (int) ((height * maxWidth / width) + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h + yPadding, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustHeight)
            {
                double height = d.getIntrinsicHeight();
                if (height > 0)
                {
                    double width = d.getIntrinsicWidth();
                    // Mirrors the width case: a 200x100 drawable with a maxHeight of 300 gives a
                    // width of 600.
                    int w = (int) ((width * maxHeight / height) + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + xPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when neither flag is set, or when the intrinsic size needed by the chosen case
        // is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
