/*
 * Checks the view-binding classes. inflate must build the layout and fill every field with the
 * view of its id, and an included header must be exposed as a binding of its own. bind on a view
 * tree that lacks the ids must throw a NullPointerException naming the first id it could not find.
 * The shared inflater wraps the application in AppTheme, so the layouts inflate under the app's
 * theme.
 */
package app.ui.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dormedex.digitallibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A binding inflates its numbered layout and finds its views by the numbered ids, including the
 * nested binding of an included layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadioListBindingTest {

    private static LayoutInflater inflater() {
        return LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
    }

    @Test
    public void inflatesLayoutAndFindsViews() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // attachToParent is true, so the binding's root is added to parent, which the first
        // assertion checks.
        RadioListBinding binding = RadioListBinding.inflate(inflater(), parent, true);

        assertSame(parent, binding.getRoot().getParent());
        assertEquals(2131296410, binding.option1.getId());
        assertEquals(2131296443, binding.option4.getId());
        assertEquals(2131296740, binding.list.getId());
        // The included action bar is bound through its own binding.
        assertEquals(2131296667, binding.header.getRoot().getId());
        assertNotNull(binding.header.titleText);
        assertNotNull(binding.header.secondaryButton);
        // actionButton must be a direct child of the header's root, not just a view found
        // somewhere below it.
        assertTrue(binding.header.getRoot().indexOfChild(binding.header.actionButton) >= 0);
    }

    @Test
    public void bindNamesTheFirstMissingView() {
        try {
            // An empty LinearLayout has none of the ids, so bind is expected to stop at option1,
            // the first view it looks up, and never return.
            RadioListBinding.bind(new LinearLayout(RuntimeEnvironment.getApplication()));
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("id/option1"));
        }
    }

    @Test
    public void settingsAndSpinnerPanelsInflate() {
        // A null parent with attachToParent false inflates the panel without attaching it
        // anywhere.
        SettingsPanelBinding settings = SettingsPanelBinding.inflate(inflater(), null, false);
        assertEquals(2131296475, settings.spinner1.getId());
        SpinnerPanelBinding spinner = SpinnerPanelBinding.inflate(inflater(), null, false);
        assertNotNull(spinner.getRoot());
    }
}
