package com.lormelix.mydu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. onCreate sets the screen's layout through the setContentView()
 * hook and, when the toolbar is enabled, makes the layout's Toolbar the action bar. Up goes to the
 * first parent screen named by getParentClassNamesArray when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /**
     * Answers questions about the theme an activity runs with.
     */
    public static class ThemeSupport {

        /**
         * True when the activity's theme is the named one (compared by resource name, ignoring
         * case).
         */
        public boolean hasTheme(Activity activity, String themeName) {
            try {
                int themeRes = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return (themeRes != 0) &&
                        activity.getResources().getResourceEntryName(themeRes).equalsIgnoreCase(themeName);
            }
            catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    public AndromoActivity() {
        super();
    }

    // Sets the screen's layout.
    protected abstract void setContentView();

    // True for a screen that shows one item of a parent list: Up then simply finishes it.
    protected abstract boolean isDetailActivity();

    // The class names of the parent screens, nearest first.
    public abstract String[] getParentClassNamesArray();

    // True to make the layout's Toolbar (R.id.toolbar) the action bar.
    protected abstract boolean isToolbarEnabled();

    // The screen's type and title, as reported when it is shown.
    protected abstract String getActivityTypeForAnalytics();
    protected abstract String getActivityTitleForAnalytics();

    // True to color the status bar with the theme's colorPrimaryDark.
    protected abstract boolean getHandleCustomWindowColor();

    // Called once the toolbar's colors are known; -1 means no color.
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    // True when Up may go to the parent screen.
    protected abstract boolean isParentReachable();

    // Called once the screen has been laid out, to load its ads.
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if ((actionBar != null) && (isDetailActivity() || hasReachableParent())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The swatch is the toolbar's own background color, given once the screen has built its
        // views; the text color is left to the toolbar theme.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady((background instanceof ColorDrawable) ?
                    ((ColorDrawable) background).getColor() : -1, -1);
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Showing " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    // Sets the title shown in the toolbar.
    public void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Completes a screen's options menu, which the screen has already inflated.
     *
     * @param handled True when the screen decides alone whether the menu shows.
     * @return True for the menu to be displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return handled || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (hasReachableParent()) {
                Intent intent = new Intent();
                intent.setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasReachableParent() {
        String[] parents = getParentClassNamesArray();
        return (parents != null) && (parents.length > 0) && isParentReachable();
    }
}
