/*
 * Base for detail screens. It repeats BaseActivity's status-bar and action-bar coloring and
 * removes the action bar shadow. Both the Up button and finish() close the screen with a slide-out
 * animation. It also provides a blocking progress dialog through showProgress and hideProgress.
 */
package pl.elnobex.mkonferencja.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.util.AppConfig;

public class BaseDetailsActivity extends BaseActivity {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ConfigManager.colorPrimaryDark);
            // Development server builds get a red status bar
            if (AppConfig.apiUrl.contains("dev.")) {
                getWindow().setStatusBarColor(Color.RED);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ConfigManager.colorPrimary));
        }

        // Elevation 0 removes the shadow under the action bar; when the theme has no action bar
        // the null result throws, and the exception is ignored so the screen still opens.
        try {
            getSupportActionBar().setElevation(0);
        } catch (NullPointerException e) { }
    }

    @Override
    public void finish() {
        // The transition is set after super.finish() so that it replaces the default exit
        // animation; this happens for every finish, including the one triggered by Up.
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Pair each call with hideProgress: the field keeps only the latest dialog, and because the
     * dialog is not cancelable the user cannot close it with Back.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        // Does nothing before the first showProgress; the reference is kept after dismissing, so a
        // repeated call dismisses the same dialog again.
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
