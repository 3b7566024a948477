/*
 * Lays out the app's ColumnGridLayoutManager and binds its CustomCheckboxPreference under
 * Robolectric, then checks the column count and whether the title wraps. Two static helpers build
 * each control and return what was laid out or bound. The tests run them under different screen
 * qualifiers, and Example calls the same helpers to print their results.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * A RecyclerView with a grid of three requested columns, laid out across the activity's width,
     * then detached from the window and attached again.
     */
    static int laidOutSpanCount() {
        // setup() takes the activity through create, start and resume, so it has a window the
        // RecyclerView can be laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the queued measure and layout pass before the span count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the view detaches it from the window and attaches it again, and
        // the second idle lays it out once more. The returned count is therefore the one that
        // holds after a reattach, not only after the first layout.
        content.removeView(recyclerView);
        content.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void gridOnAdaptiveScreenPicksColumnsNearestBaseWidth() {
        // Base width 800px / 3 = 266 per column: 1280px holds 5 columns of 256.
        assertEquals(5, laidOutSpanCount());
    }

    @Test
    public void gridElsewhereKeepsRequestedColumns() {
        // With Robolectric's default qualifiers the test expects the three requested columns
        // unchanged.
        assertEquals(3, laidOutSpanCount());
    }

    /** The title view of a CustomCheckboxPreference in a PreferenceScreen, bound by the library's adapter. */
    static TextView boundPreferenceTitle() {
        // The activity is wrapped in R.style.AppTheme so the preference views are created with the
        // app's theme.
        ContextThemeWrapper context = new ContextThemeWrapper(Robolectric.buildActivity(Activity.class).setup().get(), R.style.AppTheme);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        screen.addPreference(preference);

        // The adapter gives one row per visible preference. The only preference is row 0, so its
        // view type picks its layout and binding runs its onBindViewHolder.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        return (TextView) holder.findViewById(android.R.id.title);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        TextView title = boundPreferenceTitle();
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
