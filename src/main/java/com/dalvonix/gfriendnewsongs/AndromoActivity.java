package com.dalvonix.gfriendnewsongs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the content through the setContentView() hook and installs
 * the layout's Toolbar, so a subclass can look up its views right after super.onCreate. Once the
 * subclass's onCreate is done, onToolbarSwatchReady gets the toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private Toolbar toolbar;

	/** Tells whether a parent screen named by the activity exists, so Up can lead to it. */
	public static class ParentChecker {

		// Every screen passes "material"; the answer does not depend on it.
		public boolean isReachable(AndromoActivity activity, String themeFamily) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class<?> type = Class.forName(name);
					if (Activity.class.isAssignableFrom(type) && type != activity.getClass())
						return true;
				} catch (ClassNotFoundException e) {
					// not a class of this app
				}
			}
			return false;
		}
	}

	// Labels for an analytics service; none is built in.
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	// True would let the base recolour the window; no screen asks for it.
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens this one may return to with Up. */
	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called by onCreate. */
	protected abstract void setContentView();

	/**
	 * Called once after the subclass's onCreate with a background colour for the controls and a
	 * colour for their text; -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// There is no toolbar image to take a swatch from, so the toolbar's own colour is passed
		// and the text colour is left to the toolbar theme.
		int color = -1;
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
			color = ((ColorDrawable) toolbar.getBackground()).getColor();
		onToolbarSwatchReady(color, -1);
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Ends a subclass's onCreateOptionsMenu; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns to the parent screen this one was started from.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
