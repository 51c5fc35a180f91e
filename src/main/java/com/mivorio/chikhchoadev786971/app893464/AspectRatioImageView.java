/*
 * An ImageView that sizes itself while measuring so its drawable keeps its intrinsic aspect ratio.
 * It can also cap the space it uses at a fraction of a chosen ancestor's size. The constructor
 * reads the styled attributes once into final fields. onMeasure first narrows the available width
 * and height using that ancestor. It then picks a sizing mode from the adjust flags and passes
 * EXACTLY specs to ImageView's own measuring, or the incoming specs when no mode applies or the
 * drawable has no usable intrinsic size.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean  adjustWidth;
	private final boolean  adjustHeight;
	private final int      parentId;
	/**
	 * The ancestor fractions default to 1.0, and while both stay at 1.0 the ancestor search is
	 * skipped entirely.
	 */
	private final double   widthRatio;
	private final double   heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // The adjust attribute is a flag set: bit 1 adjusts the width and bit 2 the height, so a
	    // value of 3 adjusts both. The default of 0 keeps plain ImageView measuring.
	    adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
	    adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
	    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// These are the content sizes after padding, and the ancestor cap and the aspect math
		// below work on them.
		double availW = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double availH = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available space to a fraction of the size of the ancestor with the configured id
		if(parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			while(parent != null) {
				View parentView = (View)parent;
				if(parentView.getId() == parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					int parentW = 0, parentH = 0;
					if(lp != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead, which may still be 0; a non-positive result leaves the limit
						// unchanged. For example, width 400, ratio 0.5 and padding 20 give 180,
						// which lowers an availW of 300 to 180.
						if(lp.width > 0)
							parentW = lp.width;
						else
							parentW = parentView.getMeasuredWidth();
						if(lp.height > 0)
							parentH = lp.height;
						else
							parentH = parentView.getMeasuredHeight();
						double parentAdjustedW = parentW * widthRatio - hPadding;
						double parentAdjustedH = parentH * heightRatio - vPadding;
						if(parentAdjustedW > 0 && availW > parentAdjustedW)
							availW = parentAdjustedW;
						if(parentAdjustedH > 0 && availH > parentAdjustedH)
							availH = parentAdjustedH;
					}
					break;
				}
				parent = parentView.getParent();
			}
		}

		// Size the view to keep the drawable's intrinsic aspect ratio
		Drawable d = getDrawable();
		if(d != null) {
			if(adjustWidth && adjustHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if(w > 0 && h > 0) {
					// The smaller scale fits the drawable inside both limits. For example, a
					// 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so the content is
					// 300x150, rounded by +0.5 and padded.
					double ratio = Math.min(Math.abs(availW / w), Math.abs(availH / h));
					w = ratio * w;
					h = ratio * h;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hPadding, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if(adjustWidth) {
				// With only bit 1 set, the width spec is kept and the height follows from the
				// available width. For example, 300 wide with a 200x100 drawable gives a height of
				// 150.
				double w = d.getIntrinsicWidth();
				if(w > 0) {
					double h = availW * d.getIntrinsicHeight() / w;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if(adjustHeight) {
				// With only bit 2 set, the height spec is kept and the width follows from the
				// available height.
				double h = d.getIntrinsicHeight();
				if(h > 0) {
					double w = availH * d.getIntrinsicWidth() / h;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hPadding, MeasureSpec.EXACTLY), 
						heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
