package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void listsTheStoreLinkAndOpensIt() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);

        int last = list.getCount() - 1;
        assertEquals("Rate this app", list.getAdapter().getItem(last));
        shadowOf(list).performItemClick(last);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev540217.app737912",
                shadowOf(home).getNextStartedActivity().getDataString());
    }
}
