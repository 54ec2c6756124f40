/*
 * A LinearLayout that reads an optional android:duration value from its XML attributes and loads
 * the fade animation resource when it is built. An animation listener hides the panel once an
 * animation it is attached to finishes. A nested saved-state class carries one int through a
 * Parcel after the base view state.
 */
package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean expanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// read xml attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// Keeps 300 when the XML omits it.
		duration = a.getInt(R.styleable.SlidingPanel_android_duration, duration);

		// The styled attributes are released as soon as the single value is read, so `a` must not
		// be used after this call.
		a.recycle();

		// create animation object
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so once the animation ends the panel also stops taking
			// space in the layout.
			setVisibility(GONE);
		}

		public final void onAnimationRepeat(Animation animation) {
		}
	};


	static class SavedState extends BaseSavedState {
		int state;

		private SavedState(Parcel source) {
			super(source);
			// Reads the int after the superclass state, matching the order in which writeToParcel
			// writes them; changing the order on either side would misread the parcel.
			state = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
