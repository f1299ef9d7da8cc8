/*
 * Prints what a user would see on a walk through the app. It launches the app's launcher activity
 * under Robolectric, with AppHost providing the services, and prints each entry of the home list.
 * It then clicks the "Audio 258189" entry, opens the activity that the click started, and prints
 * that screen's rows and player controls. open runs host.run() after each activity is set up, so
 * the printed text reflects finished service work. stderr is swapped out for the duration of the
 * run and restored in finally.
 */
package com.mivorio.dev540217.app737912;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The start: runs the app from its launcher with Robolectric as the device (AppHost plays the
 * host's part), prints the home screen's list, opens Audio258189 from it as a user would and
 * prints that screen's tracks. Run: mvn -q -B test -Dtest=StartApp -Dsurefire.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PrintStream err = System.err;
        // Robolectric traces every broadcast on stderr; the start shows what the screens show.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try (AppHost host = new AppHost()) {
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            AppCompatActivity home = open(host, launch);
            ListView list = (ListView) home.findViewById(R.id.list);
            // Stays -1 if no entry matches the title.
            int chosen = -1;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
                if ("Audio 258189".equals(list.getAdapter().getItem(i))) chosen = i;
            }
            System.out.println("Tapping \"Audio 258189\"");
            shadowOf(list).performItemClick(chosen);
            AppCompatActivity screen = open(host, shadowOf(home).getNextStartedActivity());
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            // The rows exist only after measure and layout. With a 1920-pixel-tall layout, only
            // the rows that fit are created and printed.
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 1920);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description)
                        + (text(row, R.id.row_state).length() > 0 ? " [" + text(row, R.id.row_state) + "]" : ""));
            }
            // The control views are found through the window's decor view.
            System.out.println("Controls: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  "
                    + text(screen.getWindow().getDecorView(), R.id.time_current) + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        } finally {
            System.setErr(err);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static AppCompatActivity open(AppHost host, Intent intent) throws Exception {
        // The activity class is loaded from the name in the intent's component. setup() takes the
        // activity through create, start and resume, with the same intent the launcher or the
        // click produced.
        AppCompatActivity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class), intent).setup().get();
        host.run();
        System.out.println(activity.getSupportActionBar().getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        return activity;
    }
}
