package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from its drawable's intrinsic aspect ratio. With both fit flags set, the image is
 * scaled to fit inside both dimensions. With only fitWidth, the height follows the width. With
 * only fitHeight, the width follows the height. The available content size can first be capped by
 * a share of a chosen ancestor's size, but the cap only reaches a dimension whose spec is rebuilt
 * here.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from one integer attribute: bit 1 for width, bit 2 for height, so a value of
	 * 3 enables both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;

	/**
	 * -1 means no reference ancestor. With both ratios left at their 1.0 default, the ancestor
	 * search is skipped even when an id is set.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * This constructor is used by the layout inflater
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// We got a custom define style.
		final TypedArray arr = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.AspectRatioImageView,
				defStyle, 0);
		// Check if width should be fitted (fit flags, bit 1).
		this.fitWidth = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0x00) & 1) == 1;
		// Check if height should be fitted (fit flags, bit 2).
		this.fitHeight = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0x00) & 2) == 2;
		// Get resource Id of parent
		this.parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Get width ratio relative to the parent
		this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		// Get height ratio relative to the parent
		this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycle the typed array.
		arr.recycle();
	}

	/*
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Calculate the special woth specs.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Calculate the spec size minus paddings.
		@SuppressWarnings("unused")
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Get padding.
		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
		// Calculate maximum spec width and height.
		double widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		// These are content sizes with padding removed. Every EXACTLY spec built below adds the
		// padding back.
		double heightSpecSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// If the view has been attached to a parent and a ratio has been
		// specified, then try to shrink the view size by the specified ratio
		if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			// Get the parent view
			View parent = (View) getParent();
			// As long as we have not already found our target parent
			boolean hasParentBeenFound = false;
			// Repeat as long as we have found no parent that we should be
			// related to... null means that we are no where inside the view
			// hierarchy
			while (parent != null && !hasParentBeenFound) {
				// If we found our target Parent, then use it as reference
				if (parent.getId() == parentId) {
					// Notify that we have our parent set
					hasParentBeenFound = true;
					// Get the layout parameters of the parent
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					// If we got new layout params
					if (params != null) {
						// If we have a calculation !!!
						double newWidth = params.width > 0 ? params.width * this.widthRatio - horizontalPadding : parent.getMeasuredWidth()
								* this.widthRatio - horizontalPadding;
						// If we have a calculation !!!
						double newHeight = params.height > 0 ? params.height * this.heightRatio - verticalPadding : parent.getMeasuredHeight()
								* this.heightRatio - verticalPadding;

						// Did we get a new height ?
						if (newHeight > 0 && heightSpecSize > newHeight) {
							// Assign the calculated height
							heightSpecSize = newHeight;
						}
						// Was a new width calculated
						if (newWidth > 0 && widthSpecSize > newWidth) {
							// The ancestor can only shrink the available size, never grow it, and
							// a non-positive result is ignored. A fixed layout width or height is
							// preferred; MATCH_PARENT or WRAP_CONTENT fall back to the ancestor's
							// last measured size. Example: ancestor width 400, widthRatio 0.5,
							// padding 20 gives 180, so a 300 spec shrinks to 180 while a 150 spec
							// stays.
							widthSpecSize = newWidth;
						}
					}
				} else {
					// Get the next parent; the root's parent is no View, and ends the search
					final ViewParent next = parent.getParent();
					parent = next instanceof View ? (View) next : null;
				}
			}
		}
		// Final drawable.
		final Drawable d = getDrawable();
		// Check if we have a drawable and we should fit both width and height.
		if (d != null && this.fitWidth && this.fitHeight) {
			// Get the intrinsic sizes.
			final double intrinsicWidth = d.getIntrinsicWidth();
			// Drawables without an intrinsic size report -1, which fails the check below and
			// leaves measuring to ImageView.
			final double intrinsicHeight = d.getIntrinsicHeight();
			// Check if the intrinsic sizes are usable.
			if (intrinsicWidth > 0 && intrinsicHeight > 0) {
				// Get the minimum ratio.
				final double ratio = Math.min(Math.abs(widthSpecSize / intrinsicWidth),
						Math.abs(heightSpecSize / intrinsicHeight));
				// The smaller scale keeps the image inside both bounds, and +0.5 rounds to the
				// nearest pixel. Example: drawable 200x100 in 300x300 content gives ratios 1.5 and
				// 3, so the view is 300x150 plus padding.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * ratio) + 0.5) + horizontalPadding,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) ((ratio * intrinsicHeight) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
			} else {
				// No nothing. Everything stays as it was.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (d != null && this.fitWidth) {
			// Get the intrinsic width.
			final double intrinsicWidth = d.getIntrinsicWidth();
			// Now i need to find out the resize ratio.
			if (intrinsicWidth > 0) {
				// Calculate the necessary height.
				final double result = widthSpecSize * d.getIntrinsicHeight() / intrinsicWidth;
				// Now we can do the auto fit!
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						(int) (result + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
			} else {
				// No nothing. Everything stays as it was.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (d != null && this.fitHeight) {
			// Get the intrinsic height.
			final double intrinsicHeight = d.getIntrinsicHeight();
			// Now i need to find out the resize ratio.
			if (intrinsicHeight > 0) {
				// Calculate the necessary width.
				final double result = d.getIntrinsicWidth() * heightSpecSize / intrinsicHeight;
				// Now we can do the auto fit!
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (result + 0.5) + horizontalPadding,
						MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				// No nothing. Everything stays as it was.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No nothing. Everything stays as it was.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
