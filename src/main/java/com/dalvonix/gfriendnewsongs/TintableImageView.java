/*
 * An ImageView that tints its drawable with a colour state list taken from a custom tint attribute
 * or set in code. The colour that matches the current drawable state is applied as a colour filter
 * with the chosen PorterDuff mode, SRC_IN unless setTint changes it. It is applied again whenever
 * the drawable state changes, if the list is stateful.
 */
package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A list that is not stateful needs no refresh, because its colour does not depend on the
		// drawable state.
		if (tintList != null && tintList.isStateful()) this.applyTint();
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		try {
			if (context != null) {
				TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				// A resource reference is resolved through AppCompatResources; without one, the
				// attribute is read directly as a colour state list.
				int resId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (resId != 0) {
					tintList = AppCompatResources.getColorStateList(context, resId);
				} else {
					tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
				}
				ta.recycle();
				this.applyTint();
			}
		} catch (Resources.NotFoundException e) {
			// ignore
		}
	}

	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		if (this.tintList != null) {
			// Uses the colour for the current drawable state, or transparent when no state matches.
			super.setColorFilter(tintList.getColorForState(this.getDrawableState(), Color.TRANSPARENT), tintMode);
			this.invalidate();
		} else {
			// A null list removes any current filter, but the given tintMode is still stored.
			super.clearColorFilter();
		}
	}
	private void applyTint() {
		// With no list, any filter already set is left in place.
		if (tintList != null) {
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}
}
