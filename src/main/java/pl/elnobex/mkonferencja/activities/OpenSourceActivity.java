/*
 * Shows a fixed layout with an up arrow in the action bar; tapping up closes the screen with a
 * slide animation.
 */
package pl.elnobex.mkonferencja.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import pl.mkonferencja.exodus.R;

public class OpenSourceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_open_source);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each call to finish, including the one from the up button, ends with the slide-to-right
	 * transition.
	 */
	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
	}
}
