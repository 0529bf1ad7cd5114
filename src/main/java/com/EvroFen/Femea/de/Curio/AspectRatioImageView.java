package com.EvroFen.Femea.de.Curio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * View whose measured size can follow its drawable's aspect ratio and be capped by a fraction of a
 * named ancestor's size. Padding is removed before scaling and added back afterwards.
 */
public class AspectRatioImageView extends ImageView {

	private final int parentViewId;
	private final boolean fitWidth;
	private final boolean fitHeight;

	private final double widthRatio;
	private final double heightRatio;

	/** fitWidth and fitHeight used in combination will produce the largest size possible that will fit within the current
	 * layout constraints and which will fully display the image uncropped */

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);

		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit mask. Bit 0x01 sets fitWidth and bit 0x02 sets fitHeight, and both
		// may be set at once.
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 1);
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 2);
		// NO_ID means no ancestor is named, and the ancestor cap below is skipped.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The cap applies only when an ancestor id is set and at least one ratio differs from 1.
		if ((parentViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			// Walk up the view hierarchy; the root's parent is not a View, so stop there.
			ViewParent viewParent = getParent();
			View parent = viewParent instanceof View ? (View) viewParent : null;
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					final ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null) {
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						int parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width
								: parent.getMeasuredWidth();
						// Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives a cap of
						// 180.
						double pw = parentWidth * widthRatio - hPadding;
						int parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height
								: parent.getMeasuredHeight();
						double ph = parentHeight * heightRatio - vPadding;

						// Take the smallest of the two widths/heights:
						if (pw > 0  &&  width > pw) {  width = pw;  }
						if (ph > 0  &&  height > ph) {  height = ph;  }
					}
					break;
				}
				viewParent = parent.getParent();
				parent = viewParent instanceof View ? (View) viewParent : null;
			}
		}//if

		// Calculate width & height from the drawable's intrinsic size:
		Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth  &&  fitHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, so they fall back to the normal
				// measure.
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// The smaller scale makes the image fit both ways uncropped. Example: 300x200
					// space and a 100x100 drawable give scale 2, so 200x200 plus padding.
					double scale = Math.min(Math.abs(width/intrinsicWidth), Math.abs(height/intrinsicHeight));
					int intWidth = (int)(intrinsicWidth*scale+0.5)+hPadding;
					int intHeight = (int)(intrinsicHeight*scale+0.5)+vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(intWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(intHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}//if
			else if (fitWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Height follows width, and adding 0.5 before truncating rounds to nearest.
					// Example: width 200 with a 400x300 drawable gives 150 plus vPadding.
					int intHeight = (int)(0.5+width*intrinsicHeight/intrinsicWidth) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(intHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Width follows height the same way. Example: height 150 with a 400x300
					// drawable gives 200 plus hPadding.
					int intWidth = (int)(0.5+height*intrinsicWidth/intrinsicHeight) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(intWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}//if
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}//onMeasure
}
