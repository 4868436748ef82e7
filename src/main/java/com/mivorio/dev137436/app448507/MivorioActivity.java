package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: onCreate sets the screen's layout through setContentView(), makes
 * its toolbar the action bar when isToolbarEnabled(), and reports the toolbar's colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a style of the given name is in the app's resources.
     */
    public static class ThemeHelper {
        boolean isReachable(Context context, String styleName) {
            return context.getResources().getIdentifier(styleName, "style", context.getPackageName()) != 0;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * Reports the toolbar's colours once the screen has built its views; -1 stands for a colour
     * the screen resolves from its theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int background = toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            onToolbarSwatchReady(background, -1);
        }
    }

    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Finishes a menu the screen has inflated with the preferences entry; showAllAsActions puts
     * every item on the bar.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAllAsActions) {
        menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        if (showAllAsActions) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }
}
