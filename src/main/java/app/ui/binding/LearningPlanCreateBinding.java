/*
 * Looks up the learning_plan_create views once, grouping the toolbar buttons and the submit
 * overlay into nested holders. `bind` is the only way to build it: it checks every required view
 * and fails on the first one missing. Callers can therefore use every field without null checks.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;
import androidx.viewbinding.ViewBinding;

import com.dormedex.digitallibrary.R;
import com.google.android.material.tabs.TabLayout;

/** The views of learning_plan_create (LearningPlanCreateDialog). */
public final class LearningPlanCreateBinding implements ViewBinding {
    private final View rootView;
    public final LinearLayout contentView;
    public final ProgressBar loadingView;
    public final TabLayout tabLayout;
    public final ViewPager viewPager;
    public final Button backButton;
    public final Button nextButton;
    public final Toolbar toolbar;
    public final SubmitOverlay submitOverlay;

    /** The close and help buttons over the tabs. */
    public static final class Toolbar {
        public final ImageButton closeButton;
        public final ImageButton helpButton;

        /**
         * The buttons are searched for from the whole root, so their ids must be unique across the
         * layout.
         */
        Toolbar(View root) {
            closeButton = root.findViewById(R.id.close_button);
            helpButton = root.findViewById(R.id.help_button);
        }
    }

    /** The panel shown while the plan is built. */
    public static final class SubmitOverlay {
        public final View overlayPanel;
        public final ProgressBar overlayProgress;
        public final TextView overlayText;

        SubmitOverlay(View root) {
            overlayPanel = root.findViewById(R.id.overlay_panel);
            overlayProgress = root.findViewById(R.id.overlay_progress);
            overlayText = root.findViewById(R.id.overlay_text);
        }
    }

    /**
     * The constructor does no checks; fields may be null until `bind` has verified them.
     */
    private LearningPlanCreateBinding(View rootView) {
        this.rootView = rootView;
        contentView = rootView.findViewById(R.id.content_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);
        backButton = rootView.findViewById(R.id.back_button);
        nextButton = rootView.findViewById(R.id.next_button);
        toolbar = new Toolbar(rootView);
        submitOverlay = new SubmitOverlay(rootView);
    }

    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    /** Throws NullPointerException naming the first missing view. */
    @NonNull
    public static LearningPlanCreateBinding bind(@NonNull View rootView) {
        LearningPlanCreateBinding b = new LearningPlanCreateBinding(rootView);
        // Each pair holds a view and its id name; the order of the pairs decides which missing
        // view is reported. Example: if both `tab_layout` and `next_button` are missing, the
        // message names `tab_layout`.
        Object[][] views = {{b.contentView, "content_view"}, {b.loadingView, "loading_view"}, {b.tabLayout, "tab_layout"},
                {b.viewPager, "view_pager"}, {b.backButton, "back_button"}, {b.nextButton, "next_button"},
                {b.toolbar.closeButton, "close_button"}, {b.toolbar.helpButton, "help_button"},
                {b.submitOverlay.overlayPanel, "overlay_panel"}, {b.submitOverlay.overlayProgress, "overlay_progress"},
                {b.submitOverlay.overlayText, "overlay_text"}};
        for (Object[] v : views) {
            if (v[0] == null) {
                throw new NullPointerException("Missing required view with ID: " + v[1]);
            }
        }
        return b;
    }
}
