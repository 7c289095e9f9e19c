/*
 * Robolectric tests of how AspectRatioImageView sizes itself from its drawable's 200x100 intrinsic
 * size, its aspectAdjust flags and an optional named ancestor that caps the size by two ratios.
 * Each test builds the view from an attribute set, gives it the drawable, and calls measure with
 * hand-made specs. Only the ancestor case attaches the tree to an activity, so that the ancestor
 * walk ends at a real root.
 */
package com.tordenex.mayada.hanawi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * AT_MOST 400 lets the view choose any size up to 400 px per side, so the results show the
     * size the view asks for.
     */
    private static final int AT_MOST_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);

    @Test
    public void bothFlagsFitTheDrawableIntoTheSpacePlusPadding() {
        AspectRatioImageView view = view("width|height");
        view.setPadding(5, 5, 5, 5);
        measure(view, AT_MOST_400, AT_MOST_400);
        // 390x390 for the drawable: factor min(390/200, 390/100) gives 390x195
        assertEquals(400, view.getMeasuredWidth());
        // The 5 px padding on each side adds 10 back: 390 + 10 = 400 wide and 195 + 10 = 205 high.
        assertEquals(205, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagKeepsThatSideAndDerivesTheOther() {
        AspectRatioImageView view = view("width");
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // EXACTLY 300 fixes the width, and the height follows the drawable's 2:1 ratio: 300 / 2 =
        // 150.
        measure(view, exactly300, AT_MOST_400);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = view("height");
        int exactly50 = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
        // With only the height flag, a fixed height of 50 gives a width of 50 * 2 = 100 from the
        // same ratio.
        measure(view, AT_MOST_400, exactly50);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorCapsTheSizeToItsFraction() {
        // The cap is a fraction of the ancestor with id recycler: 0.5 of its width and 0.25 of its
        // height.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(drawable());
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured here, so these layout params are the only size it has;
        // with the ratios they give the area named below.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(view);
        int exactly800 = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        measure(view, exactly800, exactly800);
        // the area is 500x250, so a 200x100 drawable scales by min(2.5, 2.5)
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());

        // in a window with no such ancestor the walk ends at the root and nothing caps the size
        ancestor.setId(View.NO_ID);
        Robolectric.setupActivity(Activity.class).setContentView(ancestor);
        measure(view, exactly800, exactly800);
        // With no cap, 200x100 fits into 800x800 by a factor of min(4, 8) = 4, so the result is
        // 800x400.
        assertEquals(800, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void withoutDrawableOrFlagsItMeasuresAsAnImageView() {
        // With no flags, the view keeps the drawable's own 200x100, which fits inside the AT_MOST
        // 400 bounds.
        AspectRatioImageView view = view(null);
        measure(view, AT_MOST_400, AT_MOST_400);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        view = view("width|height");
        // Flags with no drawable give 0x0, because there is no ratio to scale.
        view.setImageDrawable(null);
        measure(view, AT_MOST_400, AT_MOST_400);
        assertEquals(0, view.getMeasuredWidth());
        assertEquals(0, view.getMeasuredHeight());
    }

    /**
     * Builds a view whose only attribute is aspectAdjust, or no attribute when adjust is null, and
     * gives it the 200x100 drawable.
     */
    private static AspectRatioImageView view(String adjust) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (adjust != null) {
            builder.addAttribute(R.attr.aspectAdjust, adjust);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
        view.setImageDrawable(drawable());
        return view;
    }

    /**
     * The intrinsic 200x100 set here, a 2:1 ratio, is what every expected size in these tests is
     * derived from.
     */
    private static ShapeDrawable drawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    private static void measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
    }
}
