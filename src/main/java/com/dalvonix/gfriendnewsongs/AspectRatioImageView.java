/*
 * Scales an ImageView's drawable while keeping its aspect ratio. The constructor reads the
 * adjustBounds bits, the linked ancestor id and two ratios once from XML. onMeasure subtracts
 * padding, caps the space at a scaled fraction of that ancestor, and passes EXACTLY specs derived
 * from the drawable's intrinsic size to the superclass. Without a usable intrinsic size, it passes
 * the incoming specs through.
 */
package com.dalvonix.gfriendnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Ein <code>ImageView</code>, das sein Drawable unter Erhalt des Seitenverhältnisses skaliert.
 *
 * Optional wird der verfügbare Platz durch einen übergeordneten View (linkedViewId) begrenzt,
 * dessen Breite bzw. Höhe mit widthRatio bzw. heightRatio multipliziert wird.
 */
public class AspectRatioImageView extends ImageView {
	/** Bits im Attribut adjustBounds. */
	private static final int ADJUST_WIDTH = 1;
	/**
	 * Both bits may be set, so an adjustBounds value of 3 scales using both dimensions and 0
	 * leaves measuring untouched.
	 */
	private static final int ADJUST_HEIGHT = 2;

	private final int linkedViewId;
	
	/**
	 * Fractions of the linked ancestor's width and height; when both stay at 1.0, the ancestor cap
	 * is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	private final boolean adjustWidth;
	private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
			      R.styleable.AspectRatioImageView, defStyle, 0);
		
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustBounds, 0) & ADJUST_WIDTH) == ADJUST_WIDTH; 
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustBounds, 0) & ADJUST_HEIGHT) == ADJUST_HEIGHT; 
		linkedViewId = a.getResourceId(R.styleable.AspectRatioImageView_linkedViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();		
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double heightMax = Double.MAX_VALUE;
		double widthMax = Double.MAX_VALUE;
	
        int widthPadding = this.getPaddingLeft() + this.getPaddingRight(); 
        int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
        double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

	    // The search covers ancestors only, nearest first. If none has the id, or its LayoutParams
	    // are null, both limits stay at Double.MAX_VALUE and nothing is clamped.
	    if (linkedViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// Verfügbaren Platz durch den verknüpften übergeordneten View begrenzen
			for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
				View anchor = (View) parent;
				if (anchor.getId() == linkedViewId) {
	      		    ViewGroup.LayoutParams params = anchor.getLayoutParams();
				    if (params != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the ancestor's last measured
						// width.
						if (params.width > 0) {
							widthMax = params.width;
						} else {
							widthMax = anchor.getMeasuredWidth();
						}
						// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
						// padding gives widthMax 480.
						widthMax = widthMax*widthRatio - widthPadding;	
						
						if (params.height > 0) {
							heightMax = params.height;
						} else {
							heightMax = anchor.getMeasuredHeight();
						}
						heightMax = heightMax*heightRatio - heightPadding;
				    }
				    break;
				}
			}
			// Limits can only shrink the available space; a non-positive limit is ignored.
			if (heightMax > 0 && heightAvailable > heightMax) {
				heightAvailable = heightMax;
			}
			if (widthMax > 0 && widthAvailable > widthMax) {
				widthAvailable = widthMax;
			}
		}
	
		Drawable drawable = getDrawable();
		if (drawable != null && (adjustWidth || adjustHeight)) {
			if (adjustWidth && adjustHeight) {    
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
		        // Intrinsic sizes are -1 for drawables that have none, so both must be positive
		        // before scaling.
		        if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale fits both sides: 300x400 available for a 100x200 drawable
					// gives min(3, 2) = 2, so 200x400 plus padding, rounded by the added 0.5.
					double ratio = Math.min(Math.abs(widthAvailable/drawableWidth),Math.abs(heightAvailable/drawableHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth*ratio + 0.5d) + widthPadding, MeasureSpec.EXACTLY),
								    MeasureSpec.makeMeasureSpec((int)(ratio*drawableHeight + 0.5d) + heightPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Width keeps the incoming spec and height follows the drawable's ratio: 300 px
				// for a 100x50 drawable gives a 150 px content height.
				if (adjustWidth) {
					double drawableWidth = drawable.getIntrinsicWidth();
					if (drawableWidth > 0) {
						double drawableHeight = drawable.getIntrinsicHeight();				
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(widthAvailable*drawableHeight/drawableWidth + 0.5d) + heightPadding, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}				
				} else {
					// Mirror case: a 400 px height for a 100x200 drawable gives a 200 px content
					// width.
					double drawableHeight = drawable.getIntrinsicHeight();
					if (drawableHeight > 0) {
						double drawableWidth = drawable.getIntrinsicWidth();	
						super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth*heightAvailable/drawableHeight + 0.5d) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}				
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }

}
