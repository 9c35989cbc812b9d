/*
 * Checks FormLayout's FormBuilder. The first test builds rows on a layout that is never attached
 * to a window. The spinner test attaches the layout to a set-up activity, because a spinner
 * reports its selection only after layout and a main-looper pass. Listeners are cleared or checked
 * after each layOut, so only the selections caused by the step just taken are counted.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.dormedex.digitallibrary.R;
import com.zenrirex.widget.FormLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A FormLayout's builder puts rows into its root section; a spinner row selects by key and
 * reports selections, unless it only reports the user's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormBuilderTest {

    /**
     * A FormLayout that is never attached to a window, themed with AppTheme through a wrapper
     * around the application context.
     */
    private static FormLayout layout() {
        return new FormLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
    }

    @Test
    public void rowsGoIntoTheRootSection() {
        FormLayout layout = layout();
        FormBuilder builder = layout.getBuilder();
        builder.getLayoutSpec().setTitle("Plan");
        FormSection root = builder.getRootSection();
        TextInputRow input = builder.addTextField().setLines(3).setValue("Daf");

        // A row added through the builder belongs to the root section.
        assertSame(root, input.getSection());
        // The root section is the layout's single child, and the text row is the single child of
        // the section's inflate-into layout.
        assertEquals(1, layout.getChildCount());
        assertEquals(1, root.getInflateIntoLayout().getChildCount());
        assertEquals("Daf", input.getValue());
        assertEquals(View.VISIBLE, root.findViewById(com.zenrirex.rblibv2.rbform.R.id.tvLabel).getVisibility());

        // After clearAll the layout has no children and the builder no rows.
        builder.clearAll();
        assertEquals(0, layout.getChildCount());
        assertTrue(builder.getRows().isEmpty());
    }

    /** A spinner reports its selection once laid out in a window, as on screen. */
    private static void layOut(FormLayout layout) {
        // Requests a layout pass, and idling the main looper runs it along with any posted
        // selection callbacks.
        layout.requestLayout();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets up an activity, applies AppTheme, puts a fresh FormLayout in as its content view, and
     * idles the looper so the layout is attached and laid out.
     */
    private static FormLayout shownLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        FormLayout layout = new FormLayout(activity);
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        return layout;
    }

    @Test
    public void spinnerSelectsByKeyAndReports() {
        FormLayout layout = shownLayout();
        FormBuilder builder = layout.getBuilder();
        builder.getRootSection();
        List<String> heard = new ArrayList<>();
        List<Option> options = Arrays.asList(new Option("daf", "Daf"), new Option("amud", "Amud"));

        // The false argument makes this row report every selection, including selections made from
        // code. The row added later with true reports only the user's own.
        LabeledSpinnerRow row = builder.findRowOfType(Option.class, false)
                .hideLabel()
                .setItems(options, false, 0, 0)
                .withListener((owner, item) -> heard.add(item.getValue()));
        // The first layout pass can report the initial item. Clearing the list afterwards leaves
        // only what the next selection reports.
        layOut(layout);
        heard.clear();
        // A key present in the options returns true. The listener fires only after the next layout
        // pass.
        assertTrue(row.trySelectKey("amud", false));
        layOut(layout);
        assertEquals("amud", row.getSelectedItem().getValue());
        assertEquals(Arrays.asList("amud"), heard);
        // "perek" is not among the options, so trySelectKey returns false.
        assertFalse(row.trySelectKey("perek", false));

        // A row that reports only the user's choices stays quiet for selections from code.
        List<String> quiet = new ArrayList<>();
        LabeledSpinnerRow userOnly = builder.findRowOfType(Option.class, true)
                .setItems(options, false, 0, 0)
                .withListener((owner, item) -> quiet.add(item.getValue()));
        // selectKey changes the selection, but this row's listener stays silent for a selection
        // made from code.
        userOnly.selectKey("amud");
        layOut(layout);
        assertEquals("amud", userOnly.getSelectedItem().getValue());
        assertTrue(quiet.isEmpty());
    }
}
