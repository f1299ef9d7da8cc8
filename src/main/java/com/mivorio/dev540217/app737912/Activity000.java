/*
 * Shows a list of titles from R.array.activity_000_titles and, when one is tapped, reads the class
 * name at the same position in R.array.activity_000_targets. Market212309 is opened through its
 * own runIntent, and every other name is started as an activity of this package.
 */
package com.mivorio.dev540217.app737912;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, activity #000: lists the app's screens and its store link, and opens the one
 * chosen. It is the parent the screens name in R.array.activity_000_classes.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and targets arrays are matched only by position, so both must have the same
        // order and length. Example: tapping the third title starts the third target, and a
        // targets array shorter than the titles array makes this lookup throw
        // ArrayIndexOutOfBoundsException.
        String target = getResources().getStringArray(R.array.activity_000_targets)[position];
        if (Market212309.class.getName().equals(target))
            new Market212309().runIntent(this);
        else
            startActivity(new Intent().setClassName(this, target));
    }
}
