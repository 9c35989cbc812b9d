package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plan builder (issue 17): choosing a course and a schedule opens that schedule's questions. */
@RunWith(RobolectricTestRunner.class)
public class LearningPlanCreateScreenTest {

    @Test
    public void choosingAFixedPaceAddsItsQuestions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LearningPlanCreateDialog dialog = new LearningPlanCreateDialog();
        dialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getView();
        ViewPager pager = root.findViewById(R.id.view_pager);
        Button next = root.findViewById(R.id.next_button);
        // course and schedule only, and no going on before a course is chosen
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(next.isEnabled());

        LearningPlanCreateDialog.LearningPlanViewModel model = new ViewModelProvider(dialog).get(LearningPlanCreateDialog.LearningPlanViewModel.class);
        model.cycleType.setValue("1");
        model.scheduleType.setValue("2");
        shadowOf(Looper.getMainLooper()).idle();

        // start date, days, pace, tractates, dedication and title follow
        assertEquals(8, pager.getAdapter().getCount());
        assertTrue(next.isEnabled());
    }
}
