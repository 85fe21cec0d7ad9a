/*
 * Checks two configuration paths: Glide.get builds its singleton from the module the app declares
 * in its manifest, and AspectRatioImageView's constructor reads fit, parentId and widthRatio from
 * an attribute set built in code. The view tests measure a real parent and read the child's
 * measured size.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Glide picks up GlideConfiguration from the manifest; AspectRatioImageView reads its XML
 * attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideAndImageViewTest {

    @Test
    public void glideAppliesTheModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat"); // package-private
        // setAccessible lets the reflective call succeed from outside Glide's package.
        decodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void fitWidthImageFillsTheParentWidthAndKeepsTheDrawablesRatio() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "fitWidth").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // The drawable is 200 by 100, so at the exact 300 width fitWidth gives 300 × 100 / 200 =
        // 150; the AT_MOST limit of 1000 leaves that height unclipped.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aParentIdThatNoAncestorHoldsLeavesTheSizeAlone() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.parentId, "@id/recycler")
                        .addAttribute(R.attr.widthRatio, "0.5").build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        // The search for the ancestor walks up to the window's root, whose parent is no view.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // setContentView without layout params makes the view fill the content frame, so it should
        // match its parent's measured width rather than half of it.
        assertEquals(((View) view.getParent()).getMeasuredWidth(), view.getMeasuredWidth());
    }
}
