/*
 * Opens Activity000 through its full lifecycle and clicks every row of its list. Each row except
 * the last must start a screen whose "<simple class name>_activity_title" string equals the row's
 * text. The last row, "Rate this app", must open the store web page.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void listsTheScreensAndTheStoreLinkAndOpensThem() throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);

        // The final row is the store link, so the loop stops just before it.
        int last = list.getCount() - 1;
        for (int i = 0; i < last; i++) {
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            Class<?> screen = Class.forName(opened.getComponent().getClassName());
            // getIdentifier returns 0 for a missing name and getString(0) throws, so a screen
            // without a matching title string fails the test.
            assertEquals(list.getAdapter().getItem(i), home.getString(home.getResources().getIdentifier(
                    screen.getSimpleName() + "_activity_title", "string", home.getPackageName())));
        }
        assertEquals("Rate this app", list.getAdapter().getItem(last));
        shadowOf(list).performItemClick(last);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev540217.app737912",
                shadowOf(home).getNextStartedActivity().getDataString());
    }
}
