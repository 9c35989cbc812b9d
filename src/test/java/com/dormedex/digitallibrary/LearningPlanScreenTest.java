/*
 * One test builds a fixed plan with LearningPlanHelper, marks its first two items completed, and
 * opens LearningPlanShowFragment on it. planRows counts only the adapter's
 * FlexItemLearningPlanItem rows, which leaves out headers and the calendar. It is checked for the
 * whole plan and again after the completed filter.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import R.DateFormats;
import adapters.FlexItemLearningPlanItem;
import app.data.LearningPlanHelper;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;

/** The plan screen: opened as any screen is, it lists the plan and filters what was learned. */
@RunWith(RobolectricTestRunner.class)
public class LearningPlanScreenTest {

    /**
     * Raw FlexibleAdapter, since only the item classes matter; a header row or calendar row is not
     * counted.
     */
    private static int planRows(RecyclerView list) {
        FlexibleAdapter adapter = (FlexibleAdapter) list.getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof FlexItemLearningPlanItem) rows++;
        }
        return rows;
    }

    @Test
    public void planScreenListsThePlanAndFiltersWhatWasLearned() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first run's migrations end by showing the bookshelf; the plan opens over it
        for (int i = 0; i < 3000 && !(activity.getContainerFragment() instanceof LibraryFragment); i++) { // a minute of waits
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        LearningPlanHelper helper = MyApplication.fromContext(activity).getDataHelper();
        LearningPlanHelper.PlanRange range = LearningPlanHelper.PlanRange.buildRange(activity, "1");
        // The plan's units come from the one range built above.
        ArrayList units = helper.buildKeyItems(new ArrayList<>(Arrays.asList(range)));
        LearningPlan plan = helper.createFixedPlan("Berachos", "1", units, new GregorianCalendar(2026, 0, 4).getTime(), null,
                new LearningPlanHelper.PlanUnit("1", "daf"), "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]", false, "");
        ArrayList<LearningPlanItem> items = plan.loadItems(activity).getItems();
        // The first two items are marked completed; the filter below must keep exactly these.
        helper.setCompleted("test", items.get(0), true);
        helper.setCompleted("test", items.get(1), true);

        // The items are loaded again, so the screen's arguments include the completions just
        // saved.
        activity.openFragmentByClass(LearningPlanShowFragment.class, LearningPlanShowFragment.buildArguments(activity, plan.loadItems(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getContainerFragment();
        assertTrue(screen instanceof LearningPlanShowFragment);

        // down the calendar to the chosen day's header, then to the list: every amud of the plan,
        // under the date header of its first day (a row of its own kind, not the calendar's header)
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Each scroll and click is followed by idling, so the list lays out before the next step
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        screen.getView().findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Only plan rows are counted, so the date headers between them do not change the number.
        assertEquals(126, planRows(list));
        // The header text starts with the plan's first day in the long date format, followed by "
        // - ".
        String firstDay = DateFormats.longDateFormat().format(new GregorianCalendar(2026, 0, 4).getTime()) + " - ";
        TextView header = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.titleText);
        assertTrue(header.getText().toString(), header.getText().toString().startsWith(firstDay));

        // the completed filter keeps the two amudim learned
        ((RadioButton) screen.getView().findViewById(R.id.radioFour)).setChecked(true);
        // Idling lets the filter's change reach the list before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, planRows(list));
    }
}
