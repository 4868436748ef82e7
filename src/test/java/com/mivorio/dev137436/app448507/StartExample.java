/*
 * Finds the launcher activity from the package manager's launch intent and builds it by class
 * name, so it needs no compile-time reference to that activity. It waits for the list to get an
 * adapter and a first laid-out row, then prints the toolbar title, every row's title and
 * description, and the controls' track title and time. Rows are printed by binding a fresh view
 * holder per position rather than reading laid-out children, so every adapter item is printed.
 */
package com.mivorio.dev137436.app448507;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would, under Robolectric, and prints what the radio screen
 * shows. Start the station stand-in first (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns once the adapter is set and at least one row is laid out. The result is not
        // asserted, so the printout runs either way.
        host.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Each row gets a new holder of view type 0 from the adapter, bound to position i, and
            // is never attached to the list.
            RecyclerView.ViewHolder row = rows.createViewHolder(list, 0);
            rows.bindViewHolder(row, i);
            System.out.println("Row " + i + ": " + ((TextView) row.itemView.findViewById(R.id.row_title)).getText()
                + " | " + ((TextView) row.itemView.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Controls: title '" + ((TextView) screen.findViewById(R.id.track_title)).getText()
            + "', time " + ((TextView) screen.findViewById(R.id.time_current)).getText());
    }
}
