package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import R.DateFormats;
import adapters.FlexItemLearningPlanItem;
import app.data.LearningPlanHelper;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** The plan screen: opened as any screen is, it lists the plan and filters what was learned. */
@RunWith(RobolectricTestRunner.class)
public class LearningPlanScreenTest {

    private static int planRows(RecyclerView list) {
        FlexibleAdapter adapter = (FlexibleAdapter) list.getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof FlexItemLearningPlanItem) rows++;
        }
        return rows;
    }

    private MainActivity activity;
    private LearningPlanHelper helper;

    /** The app's start; the first run's migrations end by showing the bookshelf, which plans open over. */
    private void startApp() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 3000 && !(activity.getContainerFragment() instanceof LibraryFragment); i++) { // a minute of waits
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        helper = MyApplication.fromContext(activity).getDataHelper();
    }

    /** Berachos' dapim as a plan's units. */
    private ArrayList berachos() {
        return helper.buildKeyItems(new ArrayList<>(Arrays.asList(LearningPlanHelper.PlanRange.buildRange(activity, "1"))));
    }

    /** Marks the plan's first two items learned and opens its screen. */
    private Fragment openWithTwoLearned(LearningPlan plan) {
        ArrayList<LearningPlanItem> items = plan.loadItems(activity).getItems();
        helper.setCompleted("test", items.get(0), true);
        helper.setCompleted("test", items.get(1), true);
        activity.openFragmentByClass(LearningPlanShowFragment.class, LearningPlanShowFragment.buildArguments(activity, plan.loadItems(activity)));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment screen = activity.getContainerFragment();
        assertTrue(screen instanceof LearningPlanShowFragment);
        return screen;
    }

    @Test
    public void planScreenListsThePlanAndFiltersWhatWasLearned() throws Exception {
        startApp();
        LearningPlan plan = helper.createFixedPlan("Berachos", "1", berachos(), new GregorianCalendar(2026, 0, 4).getTime(), null,
                new LearningPlanHelper.PlanUnit("1", "daf"), "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]", false, "");
        Fragment screen = openWithTwoLearned(plan);

        // down the calendar to the chosen day's header, then to the list: every amud of the plan,
        // under the date header of its first day (a row of its own kind, not the calendar's header)
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        screen.getView().findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(126, planRows(list));
        String firstDay = DateFormats.longDateFormat().format(new GregorianCalendar(2026, 0, 4).getTime()) + " - ";
        TextView header = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.titleText);
        assertTrue(header.getText().toString(), header.getText().toString().startsWith(firstDay));

        // the completed filter keeps the two amudim learned
        ((RadioButton) screen.getView().findViewById(R.id.radioFour)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, planRows(list));

        // another screen over the plan, then back: the plan's new view opens on the calendar, and its list shows them again
        activity.openFragmentByClass(SidebarHistoryFragment.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        screen.getView().findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, planRows(screen.getView().findViewById(R.id.recyclerView)));
    }

    /** A study list (no dates) names its second filter Remaining, and it lists what is left to learn. */
    @Test
    public void studyListsRemainingFilterListsWhatIsLeft() throws Exception {
        startApp();
        Fragment screen = openWithTwoLearned(helper.createListPlan("Berachos", "1", berachos(), ""));
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView);
        int all = planRows(list);
        RadioButton remaining = screen.getView().findViewById(R.id.radioFour);
        assertEquals("Remaining", remaining.getText().toString());
        remaining.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(all - 2, planRows(list));
    }

    /** Leaving the screen before the plan's deletion has ended: nothing of it runs on the gone view. */
    @Test
    public void leavingBeforeThePlansDeletionEndsShowsNothingOfIt() throws Exception {
        startApp();
        Fragment screen = openWithTwoLearned(helper.createListPlan("Berachos", "1", berachos(), ""));
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.actionButton).performClick(); // the plan sheet's Delete
        shadowOf(Looper.getMainLooper()).idle();
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add); // what a callback throws, which ends the app on a device
        Runnable release = MainActivityTest.holdBackgroundWork();
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.openFragmentByClass(SidebarHistoryFragment.class, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's exit ends its view
        } finally {
            release.run();
            shadowOf(Looper.getMainLooper()).idle();
            RxJavaPlugins.setErrorHandler(null);
        }
        assertEquals(new ArrayList<>(), crashes);
        assertTrue(activity.getContainerFragment() instanceof SidebarHistoryFragment);
    }
}
