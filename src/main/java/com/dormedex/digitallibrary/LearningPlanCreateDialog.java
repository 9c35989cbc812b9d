/*
 * Runs a multi-page wizard in a dialog fragment that gathers study-plan answers into one shared
 * view model and turns them into a LearningPlan. Each page is a TabViewHolder that the pager
 * adapter builds once per tab id. Holders write the user's choices into LiveData fields and
 * observe them, and several observers call refreshPager, which recomputes which tabs exist and
 * which are unlocked from the schedule type and the earlier answers. The next and back buttons
 * only move onto unlocked pages. When next cannot advance it submits: the ranges are checked, the
 * plan is built on an io thread, LearningPlanShowFragment is opened and the dialog is dismissed.
 */
package com.dormedex.digitallibrary;

import app.form.FormBuilder;
import app.form.LabeledSpinnerRow;
import app.form.Option;
import app.form.SelectableItem;
import app.form.TextInputRow;

import app.rx.RelayObserver;

import R.AppUtils;
import R.CollectionUtils;
import R.CursorJsonUtils;
import R.DateFormats;

import app.ui.PagerViewAdapter;
import app.ui.TabViewHolder;
import app.ui.TabViewHolder.Tab;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import app.ui.DividerDecoration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import app.data.LearningPlanHelper;

import app.ui.binding.FormScrollBinding;
import app.ui.binding.LearningPlanCreateBinding;
import app.ui.binding.RecyclerListBinding;

import adapters.FilterChipItem;
import adapters.LessonItem;
import adapters.TextItem;
import adapters.TextItem3;

import datepicker.DatePreference;

import app.model2.LearningPlan;

import app.style.GsonHolder;

import app.navigation.BaseDialogFragment.DisplayMode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This app dialog is used to configure details for a user-created study plan.
 */
public class LearningPlanCreateDialog extends AppFragment {
    /**
     * Simple cache class for view models.
     */
    public static class LearningPlanViewModel extends ViewModel {
        /**
         * The selected study cycle type.
         */
        public MutableLiveData<String> cycleType = new MutableLiveData<>();
        /**
         * The selected schedule type.
         */
        public MutableLiveData<String> scheduleType = new MutableLiveData<>();
        /**
         * The selected start option.
         */
        public MutableLiveData<String> startPoint = new MutableLiveData<>();
        /**
         * Whether to include optional sections or not.
         */
        public MutableLiveData<String> includeOptional = new MutableLiveData<>();

        /**
         * The start date of the plan.
         */
        public MutableLiveData<Date> startDate = new MutableLiveData<>();
        /**
         * The end date of the plan.
         */
        public MutableLiveData<Date> endDate = new MutableLiveData<>();
        /**
         * The days of the week which the user selects, stored as JSON.
         */
        public MutableLiveData<String> daysOfWeek = new MutableLiveData<>();

        /**
         * The amount of units to learn per day.
         */
        public MutableLiveData<String> rangeStart = new MutableLiveData<>();
        /**
         * The unit in which the daily amount is measured.
         */
        public MutableLiveData<String> rangeEnd = new MutableLiveData<>();
        /**
         * The selected ranges from the select tractates screen.
         */
        public MutableLiveData<ArrayList<LearningPlanHelper.PlanRange>> selectedRanges = new MutableLiveData<>();
        /**
         * The notes to include in the study plan.
         */
        public MutableLiveData<String> sectionType = new MutableLiveData<>();

        /**
         * The generated default title of the study plan.
         */
        public MutableLiveData<String> defaultText = new MutableLiveData<>();
        /**
         * Indicates the custom text desired for the study plan.
         */
        public MutableLiveData<String> customText = new MutableLiveData<>();
    }

    /**
     * The view binding corresponding to the layout for this dialog.
     */
    private LearningPlanCreateBinding binding;

    /**
     * The store of page views for the study plan build experience.
     */
    private LearningPlanPagerAdapter viewPagerAdapter;

    /**
     * The view model for this dialog.
     */
    private LearningPlanViewModel viewModel;

    /**
     * Gets the view model for the study plan builder dialog.
     *
     * @return {@link LearningPlanViewModel}
     */
    private LearningPlanViewModel getViewModel() {
        // The view model is looked up on first use and then cached. ViewModelProvider scoped to
        // this fragment returns the same instance across configuration changes, so every holder
        // that calls getViewModel shares one set of LiveData fields.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(LearningPlanViewModel.class);
        }
        return viewModel;
    }

    public LearningPlanCreateDialog() {
        super();

        // The no-argument constructor only sets presentation. The style and theme arguments are
        // resource ids handed to the base class.
        setDisplayMode(DisplayMode.FULLSCREEN_IF_PHONE);
        setStyleRes(2131951632);
        setThemeRes(2131951629);
    }

    /**
     * Builds the pager on the dialog needed for study plan configuration.
     */
    private void setupPager() {
        // keep up to ten neighbouring pages alive
        binding.viewPager.setOffscreenPageLimit(10);

        // A fresh adapter starts with only the cycle and schedule tabs and no enabled map, so
        // every page reads as locked until refreshPager below calls rebuildItems.
        viewPagerAdapter = new LearningPlanPagerAdapter(activity);
        binding.viewPager.setAdapter(viewPagerAdapter);
        // Existing listeners are removed first, so a repeated setupPager does not stack a second
        // listener that would run updateNavigation twice on each page change.
        binding.viewPager.clearOnPageChangeListeners();
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page, by swipe or by tab, recomputes the next and back buttons for
                // the new position.
                updateNavigation();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Binding the TabLayout to the pager makes it build one tab per adapter page from
        // getPageTitle and rebuild those tabs when the adapter's data set changes.
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        // rebuildItems runs against whatever the view model already holds, so choices kept from an
        // earlier view show up in the tab list at once.
        refreshPager();
    }

    /**
     * The page adapter class for the study plan builder experience.
     * <p>
     * This class handles caching of the pages and dynamically adds/removes tabs based on user configuration of a
     * study plan.
     */
    class LearningPlanPagerAdapter extends PagerViewAdapter {
        /**
         * The tabs currently shown.
         */
        ArrayList<Tab> items;


        /**
         * A boolean-based cache of whether a tab should be enabled or not.
         */
        private HashMap<Integer, Boolean> selectedMap;

        /**
         * The cache of page views by tab type.
         */
        private final HashMap<Integer, View> viewCache = new HashMap<>();

        LearningPlanPagerAdapter(@NonNull Context context) {
            super();

            // start with the cycle and schedule tabs
            items = new ArrayList<>();
            // These two tabs match the first two that rebuildItems always emits, so the pager has
            // pages to show before the first rebuild.
            items.add(new Tab(TYPE_CYCLE, context, 2131886273));
            items.add(new Tab(TYPE_SCHEDULE, context, 2131887981));
        }

        @Override
        public View createView(int position, ViewGroup container) {
            // Views are cached by tab id rather than by position, because a tab's position shifts
            // as rebuildItems adds or removes tabs before it.
            Tab t = items.get(position);

            View view = viewCache.get(t.getId());
            // A cached view may still be attached to the container it was last added to. It is
            // detached first because Android throws when a view that already has a parent is added
            // to another one.
            if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Each holder registers LiveData observers in its constructor. Creating the holder
            // only once per tab id keeps a page from gaining duplicate observers when the pager
            // asks for it again.
            if (view == null) {
                // build the page and its holder once, then reuse the view
                TabViewHolder holder;
                // Two layout resources are used here. Each is shared by the holders that bind it
                // with the same binding class: RecyclerListBinding for the list pages and
                // FormScrollBinding for the form pages.
                switch (t.getId()) {
                    case TYPE_SCHEDULE:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493125, container, false);
                        holder = new CycleUnitHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_START_DATE:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493123, container, false);
                        holder = new StartDateHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_END_DATE:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493123, container, false);
                        holder = new EndDateHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_START_POINT:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493125, container, false);
                        holder = new StartPointHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_DAYS_OF_WEEK:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493125, container, false);
                        holder = new DaysOfWeekHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_SECTION_PICKER:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493123, container, false);
                        holder = new SectionPickerHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_SELECT_TRACTATES:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493125, container, false);
                        holder = new RangeListHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_INCLUDE_OPTIONAL:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493125, container, false);
                        holder = new OptionalYesNoHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_NOTES:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493123, container, false);
                        holder = new NotesHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    case TYPE_CUSTOM_TEXT:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493123, container, false);
                        holder = new CustomTextHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                    // TYPE_CYCLE, and any id not listed above, falls through to the cycle chooser.
                    default:
                        view = LayoutInflater.from(container.getContext())
                                .inflate(2131493125, container, false);
                        holder = new PrimaryCycleHolder(view, t, LearningPlanCreateDialog.this);
                        break;
                }
                // The holder is kept as the view's tag so that getItemPosition can later recover
                // which tab a page belongs to.
                view.setTag(holder);
                viewCache.put(t.getId(), view);
            }
            return view;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int i) {
            // Titles are shown upper-cased, while the Tab keeps its own text.
            return items.get(i).getTitle().toUpperCase();
        }

        @Override
        public int getCount() {
            return AppUtils.sizeOf(items);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // ViewPager calls this after notifyDataSetChanged for each page it holds. A page whose
            // tab id is still in items reports its new index and is kept. A page whose tab was
            // removed reports POSITION_NONE and is destroyed, though its view stays in viewCache
            // for reuse. Example: switching the schedule from 2 to 4 drops the start-date tab, and
            // the select-tractates page moves from index 5 to index 2.
            if (object instanceof View) {
                View v = (View) object;
                if (v.getTag() instanceof TabViewHolder) {
                    TabViewHolder holder = (TabViewHolder) v.getTag();
                    int pos = CollectionUtils.indexOfMatch(items, t -> sameItemType(holder.tab, t));
                    if (pos == -1) {
                        return POSITION_NONE;
                    }
                    return pos;
                }
            }
            return POSITION_NONE;
        }

        /**
         * Compares if two tab items are the same type.
         *
         * @param item to compare
         * @param b    to distinguish
         * @return true if matching, false otherwise
         */
        private boolean sameItemType(Tab item, Tab b) {
            // Only ids are compared, because rebuildItems creates new Tab objects on each call, so
            // object identity would never match a holder's original tab.
            return b.getId() == item.getId();
        }

        /**
         * Checks whether touches on the tab at the given position must be blocked.
         *
         * @param position of page changed
         * @param view     that triggered the event
         * @param event    to handle
         * @return true if locked, false otherwise
         */
        private boolean isPageLocked(int position, View view, MotionEvent event) {
            // Returning true from a touch listener consumes the event, so a tab whose page is not
            // enabled ignores taps. The check goes through the outer viewPagerAdapter field, which
            // refers to this adapter once setupPager has run.
            return !viewPagerAdapter.isPageEnabled(position);
        }

        /**
         * Gets whether a page is enabled for interaction.
         *
         * @param position of the page
         * @return true if active, false otherwise
         */
        boolean isPageEnabled(int position) {
            // Before the first rebuildItems there is no enabled map, so every page reads as
            // locked. A tab id with no entry, or with a null entry, also counts as locked.
            // position must be a valid index into items.
            if (items == null || selectedMap == null) {
                return false;
            }
            Tab t = items.get(position);
            if (t == null) {
                return false;
            }
            Boolean b = selectedMap.get(t.getId());
            return b != null && b;
        }

        /**
         * Reinitializes the pager tabs and handlers for locked tabs.
         *
         * @param context <code>Context</code> used to fetch resources.
         */
        @UiThread
        public void rebuildItems(Context context) {
            // The tab list and the enabled map are rebuilt from scratch on each call from the view
            // model's present values, so the result depends only on the current answers and not on
            // earlier calls.
            ArrayList<Tab> updated = new ArrayList<>();
            HashMap<Integer, Boolean> map = new HashMap<>();

            // the cycle and schedule tabs are always shown
            updated.add(new Tab(TYPE_CYCLE, context, 2131886273));
            updated.add(new Tab(TYPE_SCHEDULE, context, 2131887981));

            // The schedule type decides the middle tabs. Null gives only cycle and schedule. 1
            // with start point start_of_cycle gives cycle, schedule, start point, include
            // optional, notes and custom text. 2 gives cycle, schedule, start date, days of week,
            // section picker, select tractates, notes and custom text. 3 replaces the section
            // picker with an end date placed after the start date. 4 gives cycle, schedule, select
            // tractates, notes and custom text.
            String sched = getViewModel().scheduleType.getValue();
            if (sched != null) {
                if (AppUtils.nullSafeEquals(sched, "1")) {
                    updated.add(new Tab(TYPE_START_POINT, context, 2131888067));
                    // Inside this branch scheduleType is non-null, so the start-point tab is
                    // enabled here.
                    map.put(TYPE_START_POINT, getViewModel().scheduleType.getValue() != null);

                    // Only the start_of_cycle choice adds the include-optional tab. Then notes
                    // unlock once includeOptional has a value; otherwise notes unlock as soon as
                    // any start point is chosen.
                    if (AppUtils.nullSafeEquals(getViewModel().startPoint.getValue(), "start_of_cycle")) {
                        updated.add(new Tab(TYPE_INCLUDE_OPTIONAL, context, 2131886574));
                        map.put(TYPE_INCLUDE_OPTIONAL, true);
                        map.put(TYPE_NOTES, getViewModel().includeOptional.getValue() != null);
                    } else {
                        map.put(TYPE_NOTES, getViewModel().startPoint.getValue() != null);
                    }
                } else if (AppUtils.nullSafeEquals(sched, "2")) {
                    updated.add(new Tab(TYPE_START_DATE, context, 2131888065));
                    updated.add(new Tab(TYPE_DAYS_OF_WEEK, context, 2131886296));
                    updated.add(new Tab(TYPE_SECTION_PICKER, context, 2131886714));
                    updated.add(new Tab(TYPE_SELECT_TRACTATES, context, 2131887944));
                    // Schedules 2, 3 and 4 enable notes unconditionally. Their other pages unlock
                    // further down, once a schedule type is set.
                    map.put(TYPE_NOTES, true);
                } else if (AppUtils.nullSafeEquals(sched, "3")) {
                    updated.add(new Tab(TYPE_START_DATE, context, 2131888065));
                    updated.add(new Tab(TYPE_END_DATE, context, 2131886351));
                    updated.add(new Tab(TYPE_DAYS_OF_WEEK, context, 2131886296));
                    updated.add(new Tab(TYPE_SELECT_TRACTATES, context, 2131887944));
                    map.put(TYPE_NOTES, true);
                } else if (AppUtils.nullSafeEquals(sched, "4")) {
                    updated.add(new Tab(TYPE_SELECT_TRACTATES, context, 2131887944));
                    map.put(TYPE_NOTES, true);
                }
                // Any non-null schedule ends with notes and custom text. A value outside 1 to 4
                // would give only cycle, schedule, notes and custom text, with TYPE_NOTES left out
                // of the map.
                updated.add(new Tab(TYPE_NOTES, context, 2131886300));
                updated.add(new Tab(TYPE_CUSTOM_TEXT, context, 2131886661));
            }
            items = updated;

            // primary tabs cannot be disabled
            map.put(TYPE_CYCLE, true);
            // The schedule tab unlocks once a cycle is picked, and the schedule-dependent pages
            // once a schedule is picked. Entries for ids that are absent from items do no harm,
            // because lookups go through the current tab's id.
            map.put(TYPE_SCHEDULE, getViewModel().cycleType.getValue() != null);
            map.put(TYPE_START_DATE, getViewModel().scheduleType.getValue() != null);
            map.put(TYPE_END_DATE, getViewModel().scheduleType.getValue() != null);
            map.put(TYPE_DAYS_OF_WEEK, getViewModel().scheduleType.getValue() != null);
            map.put(TYPE_SECTION_PICKER, getViewModel().scheduleType.getValue() != null);
            map.put(TYPE_SELECT_TRACTATES, getViewModel().scheduleType.getValue() != null);
            // This must follow the branch that sets TYPE_NOTES. The custom-text tab copies that
            // entry, so both unlock together, and the copy is null, and so locked, when TYPE_NOTES
            // was never set.
            map.put(TYPE_CUSTOM_TEXT, map.get(TYPE_NOTES));
            selectedMap = map;

            // Notifying makes ViewPager call getItemPosition for each live page and makes the
            // bound TabLayout recreate its tab views, which is why the touch listeners are
            // attached only after this call.
            notifyDataSetChanged();

            // block touches on the tabs whose pages are not enabled yet
            ViewGroup curr = (LinearLayout) binding.tabLayout.getChildAt(0);
            // The TabLayout's first child is cast to LinearLayout and its children are treated as
            // the tab views in adapter order, so child i is page i. position is copied into a
            // final local so that each listener checks its own page when it is touched.
            for (int i = 0; i < curr.getChildCount(); i++) {
                final int position = i;
                curr.getChildAt(i).setOnTouchListener((view, event) -> isPageLocked(position, view, event));
            }
        }
    }

    /**
     * Checks whether the inputted ranges are in a valid order for the current cycle type.
     *
     * @param ranges to check
     * @return true if valid, false if not
     */
    private boolean areRangesValid(ArrayList<LearningPlanHelper.PlanRange> ranges) {
        // A null cycle type is treated as 1. The helper instance depends on whether the type is 3.
        // The branch depends on the type: 1 and 3 look ranges up in the tractate list, 4 in the
        // siman list, and anything else in the mishnah sequence.
        String type = getViewModel().cycleType.getValue() != null ? getViewModel().cycleType.getValue() : "1";
        LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), "3".equals(type));

        if (AppUtils.nullSafeEquals(type, "1") || AppUtils.nullSafeEquals(type, "3")) {
            for (LearningPlanHelper.PlanRange item : ranges) {
                HashMap start = item.startTractate;
                HashMap end = item.endTractate;

                int startIndex = CollectionUtils.indexOfMatch(helper.getTractateList(),
                        t -> sameKeyA(start, (HashMap) t));
                int endIndex = CollectionUtils.indexOfMatch(helper.getTractateList(),
                        t -> sameKeyB(end, (HashMap) t));

                // A range fails if either end is not found, or if the end comes before the start
                // in list order. Example: a start found at index 5 and an end at index 3 rejects
                // the whole set. A range that starts and ends on the same entry passes. The first
                // failing range returns false at once.
                if (startIndex == -1 || endIndex == -1 || endIndex < startIndex) {
                    return false;
                }
            }
        } else if (AppUtils.nullSafeEquals(type, "4")) {
            // Type 4 compares the same key field, but against the siman list.
            ArrayList siman = helper.getSimanList();
            for (LearningPlanHelper.PlanRange item : ranges) {
                HashMap start = item.startTractate;
                HashMap end = item.endTractate;

                int startIndex = CollectionUtils.indexOfMatch(siman, t -> sameKeyC(start, (HashMap) t));
                int endIndex = CollectionUtils.indexOfMatch(siman, t -> sameKeyD(end, (HashMap) t));

                if (startIndex == -1 || endIndex == -1 || endIndex < startIndex) {
                    return false;
                }
            }
        } else {
            // Other types use the range's startItem and endItem rather than its tractates, and
            // match their key value against each sequence entry's fileName.
            for (LearningPlanHelper.PlanRange item : ranges) {
                HashMap start = item.startItem;
                HashMap end = item.endItem;

                // The key values are cast to String, so they must be strings or null, and
                // startItem and endItem must be non-null maps.
                String startVal = (String) start.get("key");
                String endVal = (String) end.get("key");

                int startIndex = CollectionUtils.indexOfMatch(helper.getMishnahSequence(),
                        t -> fileNameMatchesA(startVal, (HashMap) t));
                int endIndex = CollectionUtils.indexOfMatch(helper.getMishnahSequence(),
                        t -> fileNameMatchesB(endVal, (HashMap) t));

                if (startIndex == -1 || endIndex == -1 || endIndex < startIndex) {
                    return false;
                }
            }
        }
        // An empty list passes, since no range is checked.
        return true;
    }

    // lambda helpers
    private static boolean sameKeyA(HashMap start, HashMap t) {
        // Entries match when their key values are equal under nullSafeEquals. The A/B and C/D
        // pairs have identical bodies and differ only in which end of the range the caller passes
        // in.
        return AppUtils.nullSafeEquals(t.get("key"), start.get("key"));
    }

    private static boolean sameKeyB(HashMap end, HashMap t) {
        return AppUtils.nullSafeEquals(t.get("key"), end.get("key"));
    }

    private static boolean sameKeyC(HashMap start, HashMap t) {
        return AppUtils.nullSafeEquals(t.get("key"), start.get("key"));
    }

    private static boolean sameKeyD(HashMap end, HashMap t) {
        return AppUtils.nullSafeEquals(t.get("key"), end.get("key"));
    }

    private static boolean fileNameMatchesA(String startVal, HashMap t) {
        // Here the range's key string is compared with the sequence entry's fileName field, not
        // with its key.
        return AppUtils.nullSafeEquals(t.get("fileName"), startVal);
    }

    private static boolean fileNameMatchesB(String endVal, HashMap t) {
        return AppUtils.nullSafeEquals(t.get("fileName"), endVal);
    }

    /**
     * Builds a new study plan definition for the user based on their selections.
     */
    private LearningPlan buildPlan(@NonNull Context context) {
        // Runs on an io thread from submitPlan and reads every answer from the view model. A
        // missing schedule type is treated as 4, which later selects createListPlan.
        String style = getViewModel().cycleType.getValue();
        LearningPlanHelper helper = LearningPlanHelper.getInstance(context, "3".equals(style));

        // catchUp is true for any start point other than exactly start_of_cycle, including none.
        // includeOptional is true only for the exact string yes.
        boolean catchUp = !"start_of_cycle".equals(getViewModel().startPoint.getValue());
        boolean includeOptional = "yes".equals(getViewModel().includeOptional.getValue());
        String scheduleType = getViewModel().scheduleType.getValue();
        if (scheduleType == null) {
            scheduleType = "4";
        }
        Date startDate = getViewModel().startDate.getValue();
        Date endDate = getViewModel().endDate.getValue();

        // The title falls back in three steps: the user's custom text, then the generated default
        // text, and, if both are empty, a title from the helper further down.
        String plan = getViewModel().customText.getValue();
        if (TextUtils.isEmpty(plan)) {
            plan = getViewModel().defaultText.getValue();
        }

        // days receives the NotesHolder text held in sectionType, and setsPerDay receives the
        // daysOfWeek JSON string. Both are passed to the helper unchanged.
        String days = getViewModel().sectionType.getValue();
        String setsPerDay = getViewModel().daysOfWeek.getValue();

        // perDay pairs the count from the section picker's first spinner, held in rangeStart (for
        // example 1/2 or 3), with its unit, held in rangeEnd (for example amud).
        String start = getViewModel().rangeStart.getValue();
        String end = getViewModel().rangeEnd.getValue();
        LearningPlanHelper.PlanUnit perDay = new LearningPlanHelper.PlanUnit(start, end);
        ArrayList<LearningPlanHelper.PlanRange> tractates = getViewModel().selectedRanges.getValue();
        if (tractates == null) {
            tractates = new ArrayList<>();
        }
        // Range items are built only for schedules other than 1; with schedule 1 chosen stays
        // empty and createPlan takes no ranges. The cycle style picks the builder: 1 and 3 build
        // key items, 4 builds mishnah items, and anything else maps to file items.
        ArrayList chosen = new ArrayList<>();
        if (!AppUtils.nullSafeEquals(scheduleType, "1")) {
            if (AppUtils.nullSafeEquals(style, "1") || AppUtils.nullSafeEquals(style, "3")) {
                chosen = helper.buildKeyItems(tractates);
            } else if (AppUtils.nullSafeEquals(style, "4")) {
                chosen = helper.buildMishnahItems(tractates);
            } else {
                chosen = helper.mapToFileItems(tractates);
            }
        }
        if (TextUtils.isEmpty(plan)) {
            plan = helper.getPlanTitle(style, scheduleType);
        }

        LearningPlan plan2;
        // Example: schedule 3 with style 4 builds chosen with buildMishnahItems and passes both
        // dates, but no perDay, to createSpacedPlan. Schedule 2 is the only path that uses perDay.
        // Any schedule other than 1, 2 or 3 yields a list plan with no dates.
        if ("1".equals(scheduleType)) {
            plan2 = helper.createPlan(catchUp, plan, style, includeOptional, days);
        } else if ("2".equals(scheduleType)) {
            plan2 = helper.createFixedPlan(plan, style, chosen, startDate, endDate, perDay, setsPerDay,
                    includeOptional, days);
        } else if ("3".equals(scheduleType)) {
            plan2 = helper.createSpacedPlan(plan, style, chosen, startDate, endDate, setsPerDay, includeOptional, days);
        } else {
            plan2 = helper.createListPlan(plan, style, chosen, days);
        }
        return plan2;
    }

    /**
     * Displays the main UI on this fragment.
     */
    private void showContent() {
        // The pager is set up before the content is revealed, so the first visible frame already
        // has its tabs. The binding must already be bound, as onViewCreated does.
        setupPager();
        binding.contentView.setVisibility(View.VISIBLE);
        binding.loadingView.setVisibility(View.GONE);
    }

    /**
     * Validates the selected ranges and builds the plan.
     */
    @SuppressLint("CheckResult")
    private void submitPlan() {
        // The context is captured on the main thread, so the background build uses this same one.
        final Context context = getContext();

        // don't build a plan if the ranges are invalid
        ArrayList<LearningPlanHelper.PlanRange> ranges = getViewModel().selectedRanges.getValue();
        // With no ranges stored, the check runs on an empty list and passes.
        if (ranges == null) {
            ranges = new ArrayList<>();
        }
        // Invalid ranges stop here with an alert, and nothing is built.
        if (!areRangesValid(ranges)) {
            new AlertDialog.Builder(context)
                    .setTitle(2131886358)
                    .setMessage(2131886438)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // build the plan off the main thread
        Single
                .fromCallable(() -> buildPlan(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<LearningPlan>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // onSubscribe runs on the subscribing main thread before the build starts,
                        // so the overlay switches to its progress state immediately.
                        binding.submitOverlay.overlayPanel.setVisibility(View.GONE);
                        binding.submitOverlay.overlayProgress.setVisibility(View.VISIBLE);
                        binding.submitOverlay.overlayText.setText(2131886284);
                    }

                    @Override
                    public void onSuccess(@NonNull LearningPlan plan) {
                        // The view may have been destroyed while the plan was being built, leaving
                        // binding null, so the overlay is touched only while it still exists.
                        if (binding != null) {
                            binding.submitOverlay.overlayProgress.setVisibility(View.GONE);
                        }
                        // On success the main activity is refreshed, and the new plan's items are
                        // loaded and shown in LearningPlanShowFragment with the side drawer
                        // opened. The dialog then closes even when there is no activity to open
                        // the fragment in.
                        LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), null);
                        helper.refreshMainActivity();

                        if (activity != null) {
                            activity.openFragment(LearningPlanShowFragment.class,
                                    LearningPlanShowFragment.buildArguments(activity, plan.loadItems(getContext())),
                                    false, false);
                            activity.openDrawerSide(true);
                        }
                        dismiss();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // A failure only stops the progress indicator. The dialog stays open with
                        // the user's answers still in the view model.
                        if (binding != null) {
                            binding.submitOverlay.overlayProgress.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Updates the navigation buttons for this dialog based on the user's progression through the UI.
     */
    private void updateNavigation() {
        // next is enabled only when a later page exists and that page is unlocked. Example: while
        // the schedule is still null there are two tabs, so on the schedule tab (index 1 of 2)
        // next is disabled.
        binding.nextButton.setEnabled(binding.viewPager.getCurrentItem() < viewPagerAdapter.getCount() - 1 &&
                viewPagerAdapter.isPageEnabled(binding.viewPager.getCurrentItem() + 1));
        // Back is enabled on every call. On the first page its label changes, because
        // onBackClicked dismisses the dialog from there.
        binding.backButton.setEnabled(true);
        if (binding.viewPager.getCurrentItem() <= 0) {
            binding.backButton.setText(2131886216);
        } else {
            binding.backButton.setText(2131886182);
        }
        // On the last page, next turns into a submit button only when that page is the
        // custom-title tab. Otherwise it keeps the next label and stays disabled from the check
        // above.
        if (binding.viewPager.getCurrentItem() >= viewPagerAdapter.getCount() - 1) {
            int curr = binding.viewPager.getCurrentItem();
            if (viewPagerAdapter.items.get(curr).getId() == TYPE_CUSTOM_TEXT) {
                // the last page is the custom title page, so the plan can be submitted
                binding.nextButton.setEnabled(true);
                binding.nextButton.setText(2131886380);
            } else {
                binding.nextButton.setText(2131886668);
            }
        } else {
            binding.nextButton.setText(2131886668);
        }
    }

    /**
     * Rebuilds the tabs in the page based on the current user's study plan configuration.
     */
    private void refreshPager() {
        // Before setupPager creates the adapter there are no tabs to rebuild. Holders call this
        // from their LiveData observers, so each answer re-derives the tab list and the navigation
        // buttons.
        if (viewPagerAdapter != null) {
            viewPagerAdapter.rebuildItems(getContext());
        }
        updateNavigation();
    }

    @NonNull
    @Override
    public String getFragmentTag() {
        // The same string is returned as the fragment tag and, below, as the screen name.
        return "DFragmentLearningPlanCreate";
    }

    void onCloseClicked(View view) {
        // make sure the side drawer is open after this is completed
        if (activity != null && activity instanceof MainActivity) {
            // The drawer is opened only when the host is a MainActivity, while the dialog closes
            // in every case.
            activity.openDrawerSide(true);
        }
        dismiss();
    }

    void onHelpClicked(View view) {
        // The help page is chosen from the current tab's id. Start date and start point keep the
        // initial address, and TYPE_CYCLE or any unlisted id takes the default branch.
        int curr = binding.viewPager.getCurrentItem();
        int id = viewPagerAdapter.items.get(curr).getId();
        String url = "http://kb.helpdesk.example/article/AA-20867/211/";
        switch (id) {
            case TYPE_SCHEDULE:
                url = "http://kb.helpdesk.example/article/AA-20866/211/";
                break;
            case TYPE_START_DATE:
            case TYPE_START_POINT:
                break;
            case TYPE_END_DATE:
                url = "http://kb.helpdesk.example/article/AA-20867/211//";
                break;
            case TYPE_DAYS_OF_WEEK:
                url = "http://kb.helpdesk.example/article/AA-20868/211/";
                break;
            case TYPE_SECTION_PICKER:
                url = "http://kb.helpdesk.example/article/AA-20869/211/";
                break;
            case TYPE_SELECT_TRACTATES:
                url = "http://kb.helpdesk.example/article/AA-20870/211/";
                break;
            case TYPE_INCLUDE_OPTIONAL:
                url = "http://kb.helpdesk.example/article/AA-20896/214/";
                break;
            case TYPE_NOTES:
                url = "http://kb.helpdesk.example/article/AA-20871/211/";
                break;
            case TYPE_CUSTOM_TEXT:
                url = "http://kb.helpdesk.example/article/AA-20872/211/";
                break;
            default:
                url = "http://kb.helpdesk.example/article/AA-20865/211/";
                break;
        }
        // activity is used without a null check, so the fragment must be attached when help is
        // tapped.
        activity.openWebView(url);
    }

    /**
     * Invoked when the next button is clicked.
     *
     * @param v {@link View}.
     */
    void onNextClicked(View v) {
        // When next cannot move to an unlocked following page, the tap submits. updateNavigation
        // keeps the button disabled in that state except on a final custom-title page, so
        // submitting normally starts from there.
        if (binding.viewPager.getCurrentItem() < viewPagerAdapter.getCount() - 1 &&
                viewPagerAdapter.isPageEnabled(binding.viewPager.getCurrentItem() + 1)) {
            binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() + 1, true);
        } else {
            submitPlan();
        }
    }

    /**
     * Invoked when the back button is clicked.
     *
     * @param v {@link View}.
     */
    void onBackClicked(View v) {
        // Back moves only onto an unlocked previous page. On the first page, or when the previous
        // page is locked, it closes the dialog.
        if (binding.viewPager.getCurrentItem() > 0 &&
                viewPagerAdapter.isPageEnabled(binding.viewPager.getCurrentItem() - 1)) {
            binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() - 1, true);
        } else {
            dismiss();
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // showContent needs the binding set in onViewCreated, which has already run at this point
        // in the fragment lifecycle.
        showContent();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only inflation happens here; the binding and the click listeners are attached in
        // onViewCreated.
        return inflater.inflate(2131492918, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The binding is cleared so the destroyed view is not held. The asynchronous submit
        // callbacks check for this null before they use it.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close, help, next and back buttons are wired to this fragment's handlers, and the
        // help button is made visible explicitly.
        binding = LearningPlanCreateBinding.bind(view);

        binding.toolbar.closeButton.setOnClickListener(this::onCloseClicked);
        binding.toolbar.helpButton.setVisibility(View.VISIBLE);
        binding.toolbar.helpButton.setOnClickListener(this::onHelpClicked);
        binding.nextButton.setOnClickListener(this::onNextClicked);
        binding.backButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    public String getScreenName() {
        return "DFragmentLearningPlanCreate";
    }

    // --------------------------
    // TAB VIEW HOLDER IMPLEMENTATIONS
    // --------------------------

    /**
     * This allows the user to choose the study cycle type.
     */
    static class PrimaryCycleHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final RecyclerListBinding binding;

        /**
         * The list adapter that must be retained if there are updates.
         */
        private final FlexibleAdapter adapter;

        PrimaryCycleHolder(@NonNull View root, @NonNull Tab tab,
                           @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = RecyclerListBinding.bind(root);

            Context context = root.getContext();
            MutableLiveData<String> cycleType = dialog.getViewModel().cycleType;

            // The list is a header followed by four chips that share cycleType, in the order 1, 3,
            // 2, 4. Each chip gets its own option value and the same live data.
            ArrayList items = new ArrayList<>();
            items.add(new TextItem3(context.getString(2131888004)));
            items.add(new FilterChipItem(
                    new Option("1", context.getString(2131888097)),
                    2131230902, cycleType));
            items.add(new FilterChipItem(
                    new Option("3", context.getString(2131888099)),
                    2131230902, cycleType));
            items.add(new FilterChipItem(
                    new Option("2", context.getString(2131886571)),
                    2131230902, cycleType));
            items.add(new FilterChipItem(
                    new Option("4", context.getString(2131886448)),
                    2131230902, cycleType));

            adapter = new FlexibleAdapter(items);
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            binding.recyclerView.setAdapter(adapter);
            binding.recyclerView.addItemDecoration(new DividerDecoration(context)
                    .setDividerRes(2131492943)
                    .setDrawFirst(true)
                    .setDrawLast(false));

            // Using the dialog as the owner ties the observer to the fragment's lifecycle. On each
            // cycle change the chips are rebound and refreshPager recomputes the tabs, which
            // unlocks the schedule tab.
            cycleType.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    adapter.notifyDataSetChanged();

                    dialog.refreshPager();
                }
            });
        }
    }

    /**
     * This allows the user to choose the schedule type of the plan.
     */
    static class CycleUnitHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final RecyclerListBinding binding;

        /**
         * The current list adapter.
         */
        private FlexibleAdapter adapter;

        CycleUnitHolder(@NonNull View root, @NonNull Tab tab,
                        @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = RecyclerListBinding.bind(root);

            Context context = root.getContext();

            // This page stays empty until a cycle type exists. The list is built only inside the
            // cycle observer, and LiveData calls that observer at registration only when a value
            // has already been set.
            MutableLiveData<String> cycleType = dialog.getViewModel().cycleType;
            MutableLiveData<String> scheduleType = dialog.getViewModel().scheduleType;

            // when the cycle type changes, clear out any previously set schedule value and rebuild the options
            cycleType.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // A new cycle invalidates the schedule, so it is cleared first. That fires the
                    // schedule observer below, whose refreshPager collapses the tabs back to cycle
                    // and schedule until a new schedule is chosen.
                    if (scheduleType.getValue() != null) {
                        scheduleType.setValue(null);
                    }
                    ArrayList items = new ArrayList<>();
                    items.add(new TextItem3(context.getString(2131888181)));
                    // Only the label of option 1 depends on the cycle: one text for cycles 1 and
                    // 3, another for 4, and a third for anything else. Options 2, 3 and 4 are the
                    // same for every cycle.
                    if (AppUtils.nullSafeEquals(cycleType.getValue(), "1") ||
                            AppUtils.nullSafeEquals(cycleType.getValue(), "3")) {
                        items.add(new FilterChipItem(
                                new Option("1", context.getString(2131886290)),
                                2131230902, scheduleType));

                    } else if (AppUtils.nullSafeEquals(cycleType.getValue(), "4")) {
                        items.add(new FilterChipItem(
                                new Option("1", context.getString(2131886449)),
                                2131230902, scheduleType));
                    } else {
                        items.add(new FilterChipItem(
                                new Option("1", context.getString(2131886572)),
                                2131230902, scheduleType));
                    }
                    items.add(new FilterChipItem(
                            new Option("2", context.getString(2131886287)),
                            2131230902, scheduleType));
                    items.add(new FilterChipItem(
                            new Option("3", context.getString(2131886381)),
                            2131230902, scheduleType));
                    items.add(new FilterChipItem(
                            new Option("4", context.getString(2131886687)),
                            2131230902, scheduleType));

                    // The adapter and the divider decoration are created on the first call only,
                    // and later calls swap the items. Adding the decoration again would draw a
                    // second set of dividers.
                    if (adapter == null) {
                        adapter = new FlexibleAdapter(items);
                        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        binding.recyclerView.setAdapter(adapter);
                        binding.recyclerView.addItemDecoration(new DividerDecoration(context)
                                .setDividerRes(2131492943)
                                .setDrawFirst(true)
                                .setDrawLast(false));
                    } else {
                        adapter.updateDataSet(items);
                    }
                }
            });

            scheduleType.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // The adapter can still be null here, because the schedule reset inside the
                    // first cycle callback fires before that callback creates the adapter.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    dialog.refreshPager();
                }
            });
        }
    }

    /**
     * This allows the user to choose where the plan starts.
     */
    static class StartPointHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final RecyclerListBinding binding;

        /**
         * The current list adapter.
         */
        private FlexibleAdapter adapter;

        /**
         * Updates the starting point items in the view.
         *
         * @param cycle to use
         */
        private void updateStartPointItems(@NonNull Context context, @NonNull MutableLiveData<String> startPoint,
                                           String cycle) {
            ArrayList items = new ArrayList<>();
            items.add(new TextItem3(context.getString(2131888184)));

            String startOfCycle = context.getString(2131888066);
            // A null cycle is treated as 1. The start_of_cycle label gets a date suffix chosen by
            // cycle: 2 uses the anchor date, 4 uses today's date, and any other cycle uses the
            // cycle date. The helper instance depends on whether the cycle is 3.
            if (cycle == null) {
                cycle = "1";
            }
            boolean isYerushalmi = "3".equals(cycle);
            switch (cycle) {
                case "2":
                    startOfCycle += " - " + LearningPlanHelper.getInstance(context, isYerushalmi).formatAnchorDate();
                    break;
                case "4":
                    startOfCycle += " - " + LearningPlanHelper.getInstance(context, isYerushalmi).formatTodayDate();
                    break;
                default:
                    startOfCycle += " - " + LearningPlanHelper.getInstance(context, isYerushalmi).formatCycleDate();
                    break;
            }

            // Two start points are offered. buildPlan sets catchUp for anything other than
            // start_of_cycle, so today gives a catch-up plan.
            items.add(new FilterChipItem(
                    new Option("start_of_cycle", startOfCycle),
                    2131230902, startPoint));
            items.add(new FilterChipItem(
                    new Option("today", context.getString(2131888121)),
                    2131230902, startPoint));

            // As in CycleUnitHolder, the adapter and its decoration are built once, and their
            // items are replaced afterwards.
            if (adapter == null) {
                adapter = new FlexibleAdapter(items);
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                binding.recyclerView.setAdapter(adapter);
                binding.recyclerView.addItemDecoration(new DividerDecoration(context)
                        .setDividerRes(2131492943)
                        .setDrawFirst(true)
                        .setDrawLast(false));
            } else {
                adapter.updateDataSet(items);
            }
        }

        StartPointHolder(@NonNull View root, @NonNull Tab tab,
                         @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = RecyclerListBinding.bind(root);

            Context context = root.getContext();

            LiveData<String> cycleType = dialog.getViewModel().cycleType;
            MutableLiveData<String> startPoint = dialog.getViewModel().startPoint;

            // listen to changes on the cycle type - if the user changes the cycle, we change the available start points
            cycleType.observe(dialog, s -> updateStartPointItems(context, startPoint, s));
            // This observer calls the adapter without a null check and relies on the cycle
            // observer above having built it. That holds because this page is added only for
            // schedule 1, which can be picked only after a cycle is set, and the cycle observer
            // runs on registration when a value exists.
            startPoint.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    adapter.notifyDataSetChanged();

                    // refreshPager decides here whether the include-optional tab appears and
                    // whether notes unlock.
                    dialog.refreshPager();
                }
            });
        }
    }

    /**
     * This allows the user to choose whether they want to include optional sections or not.
     */
    static class OptionalYesNoHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final RecyclerListBinding binding;
        /**
         * The list adapter.
         */
        private final FlexibleAdapter adapter;

        OptionalYesNoHolder(@NonNull View root, @NonNull Tab tab,
                            @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = RecyclerListBinding.bind(root);
            Context context = root.getContext();

            MutableLiveData<String> includeOptional = dialog.getViewModel().includeOptional;
            ArrayList items = new ArrayList<>();
            items.add(new TextItem3(context.getString(2131886525)));
            // buildPlan compares against these exact yes and no values, and only yes turns
            // optional sections on.
            items.add(new FilterChipItem(new Option("yes", context.getString(2131886316)),
                    2131230902, includeOptional));
            items.add(new FilterChipItem(new Option("no", context.getString(2131886314)),
                    2131230902, includeOptional));

            adapter = new FlexibleAdapter(items);
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            binding.recyclerView.setAdapter(adapter);
            binding.recyclerView.addItemDecoration(new DividerDecoration(context)
                    .setDividerRes(2131492943)
                    .setDrawFirst(true)
                    .setDrawLast(false));

            includeOptional.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    adapter.notifyDataSetChanged();

                    // This page exists only when the start point is start_of_cycle. There any
                    // answer, yes or no, unlocks notes and custom text.
                    dialog.refreshPager();
                }
            });
        }
    }

    /**
     * Allows the user to choose the days of the week on which to study.
     */
    static class DaysOfWeekHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final RecyclerListBinding binding;

        /**
         * The list for this view page.
         */
        private final FlexibleAdapter adapter;

        DaysOfWeekHolder(@NonNull View root, @NonNull Tab tab,
                         @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = RecyclerListBinding.bind(root);
            Context context = root.getContext();

            MutableLiveData<String> daysOfWeek = dialog.getViewModel().daysOfWeek;
            // The default is written before the chips and the observer exist. The chips therefore
            // start with every day chosen, and the observer, registering after a value is set,
            // runs at once and refreshes the pager.
            if (daysOfWeek.getValue() == null) {
                // default to all days of the week and stash this in the live data
                daysOfWeek.setValue(CursorJsonUtils.toJsonOrNull(
                        GsonHolder.getGson(),
                        new String[]{
                                Integer.toString(1), Integer.toString(2), Integer.toString(3), Integer.toString(4),
                                Integer.toString(5), Integer.toString(6), Integer.toString(7)
                        }));
            }

            ArrayList items = new ArrayList<>();
            items.add(new TextItem3(context.getString(2131888179)));
            // Each chip shares daysOfWeek and is built with an extra true argument that the chips
            // on the other pages omit.
            items.add(new FilterChipItem(new Option("1", context.getString(2131888080)),
                    2131230902, daysOfWeek, true));
            items.add(new FilterChipItem(new Option("2", context.getString(2131886579)),
                    2131230902, daysOfWeek, true));
            items.add(new FilterChipItem(new Option("3", context.getString(2131888136)),
                    2131230902, daysOfWeek, true));
            items.add(new FilterChipItem(new Option("4", context.getString(2131888177)),
                    2131230902, daysOfWeek, true));
            items.add(new FilterChipItem(new Option("5", context.getString(2131888114)),
                    2131230902, daysOfWeek, true));
            items.add(new FilterChipItem(new Option("6", context.getString(2131886392)),
                    2131230902, daysOfWeek, true));
            items.add(new FilterChipItem(new Option("7", context.getString(2131887977)),
                    2131230902, daysOfWeek, true));

            adapter = new FlexibleAdapter(items);
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            binding.recyclerView.setAdapter(adapter);
            binding.recyclerView.addItemDecoration(new DividerDecoration(context)
                    .setDividerRes(2131492943)
                    .setDrawFirst(true)
                    .setDrawLast(false));

            // The chosen days do not change which tabs exist, but refreshPager still re-evaluates
            // navigation after every change.
            daysOfWeek.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    adapter.notifyDataSetChanged();

                    dialog.refreshPager();
                }
            });
        }
    }

    /**
     * Allows the user to pick their desired "per day" metric for their plan - this could be one amud a day, one
     * siman a day, etc.
     */
    static class SectionPickerHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final FormScrollBinding binding;

        /**
         * cycleType, watched so the form can be rebuilt for the current cycle.
         */
        private final MutableLiveData<String> typeData;
        /**
         * rangeStart, written with the count picked in the first spinner.
         */
        private final MutableLiveData<String> seifSimanData;
        /**
         * rangeEnd, written with the unit picked in the second spinner; buildPlan pairs it with
         * rangeStart.
         */
        private final MutableLiveData<String> numberData;

        SectionPickerHolder(@NonNull View root, @NonNull Tab tab,
                            @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = FormScrollBinding.bind(root);

            typeData = dialog.getViewModel().cycleType;
            seifSimanData = dialog.getViewModel().rangeStart;
            numberData = dialog.getViewModel().rangeEnd;

            // The whole form is rebuilt on each cycle change because the unit choices depend on
            // the cycle: 1 and 3 offer amud and daf, 4 offers seif and siman, and anything else
            // offers chapter and mishnah.
            typeData.observe(dialog, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    Context context = binding.getRoot().getContext();
                    ArrayList<Option> sectionTypes = new ArrayList<>();
                    if (AppUtils.nullSafeEquals(s, "1") || AppUtils.nullSafeEquals(s, "3")) {
                        sectionTypes.add(new Option("amud", context.getString(2131886156)));
                        sectionTypes.add(new Option("daf", context.getString(2131886289)));
                    } else {
                        if (AppUtils.nullSafeEquals(s, "4")) {
                            sectionTypes.add(new Option("seif", context.getString(2131888002)));
                            sectionTypes.add(new Option("siman", context.getString(2131888054)));
                        } else {
                            sectionTypes.add(new Option("chapter", context.getString(2131886227)));
                            sectionTypes.add(new Option("mishnah", context.getString(2131886571)));
                        }
                    }

                    FormBuilder builder = binding.formLayout.getBuilder();
                    // Clearing first keeps rows built for an earlier cycle from piling up in the
                    // form.
                    builder.clearAll();
                    builder.getLayoutSpec().setTitleRes(2131886424);
                    builder.getRootSection();

                    // The first row is the count spinner. Its items are filled later by the unit
                    // observer, and a selection writes the count into rangeStart.
                    LabeledSpinnerRow numberSpinner = builder
                            .findRowOfType(Option.class, false)
                            .hideLabel()
                            .selectKey("1")
                            .withListener(new LabeledSpinnerRow.SpinnerSelectionListener() {
                                @Override
                                public void onSelected(LabeledSpinnerRow owner, SelectableItem selectedItem) {
                                    onOptionSelected(owner, (Option) selectedItem);
                                }

                                public void onOptionSelected(LabeledSpinnerRow owner, Option selectedItem) {
                                    seifSimanData.setValue(selectedItem.getValue());
                                }
                            });

                    // set the list to be a drop down for this row - defaults to first item of selected type
                    builder
                            .findRowOfType(Option.class, false)
                            .hideLabel()
                            .setItems(sectionTypes, false, 2131492969, 2131492968)
                            .selectKey(sectionTypes.get(0).getValue())
                            .withListener(new LabeledSpinnerRow.SpinnerSelectionListener() {
                                @Override
                                public void onSelected(LabeledSpinnerRow owner, SelectableItem selectedItem) {
                                    onOptionSelected(owner, (Option) selectedItem);
                                }

                                public void onOptionSelected(LabeledSpinnerRow owner, Option selectedItem) {
                                    numberData.setValue(selectedItem.getValue());
                                }
                            });

                    // A change of unit rebuilds the count choices and then tries to reselect the
                    // stored count. Example: amud gives 5 fractions plus the numbers 1 to 99, 104
                    // options in all; any other unit gives only the 99 whole numbers.
                    numberData.observe(dialog, new Observer<String>() {
                        @Override
                        public void onChanged(String s) {
                            ArrayList<Option> options = new ArrayList<>();
                            if (s != null && s.equals("amud")) {
                                // add fractional amounts
                                options.add(new Option("1/6"));
                                options.add(new Option("1/5"));
                                options.add(new Option("1/4"));
                                options.add(new Option("1/3"));
                                options.add(new Option("1/2"));
                            }
                            // add whole numbers from 1-99
                            for (int i = 1; i <= 99; i++) {
                                options.add(new Option(Integer.toString(i), Integer.toString(i)));
                            }

                            numberSpinner.setItems(options, false, 2131492969, 2131492968);
                            numberSpinner.trySelectKey(seifSimanData.getValue(), false);
                        }
                    });

                    // default to 1 always
                    seifSimanData.setValue("1");
                    // Setting the unit last fires the observer above, which fills the count
                    // spinner now that both rows exist. The count has just been reset to 1, so
                    // each cycle change starts from one of the cycle's first unit type, for
                    // example 1 amud for cycle 1.
                    numberData.setValue(sectionTypes.get(0).getValue());
                }
            });
        }
    }

    /**
     * Allows the user to pick the start date of the plan.
     */
    static class StartDateHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final FormScrollBinding binding;

        StartDateHolder(@NonNull View root, @NonNull Tab tab,
                        @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = FormScrollBinding.bind(root);

            MutableLiveData<Date> startDate = dialog.getViewModel().startDate;
            // Today is stored as the default, so a start date exists once this page is built even
            // if the picker is never touched.
            if (startDate.getValue() == null) {
                startDate.setValue(new Date());
            }
            FormBuilder builder = binding.formLayout.getBuilder();
            // The picker starts at the stored date and writes changes back with postValue, which
            // delivers them on a later main-thread pass instead of immediately.
            builder.getLayoutSpec().setTitleRes(2131888006);
            builder.getRootSection();

            ((DatePreference) builder.addRowHere(new DatePreference(DateFormats.longDateFormat())))
                    .setDate(startDate.getValue())
                    .attachToActivity(dialog.getActivity())
                    .setListener(date -> startDate.postValue(date));
        }
    }

    /**
     * Allows the user to pick the end date of the plan.
     */
    static class EndDateHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final FormScrollBinding binding;

        EndDateHolder(@NonNull View root, @NonNull Tab tab,
                      @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = FormScrollBinding.bind(root);

            MutableLiveData<Date> endDate = dialog.getViewModel().endDate;
            if (endDate.getValue() == null) {
                // default to one month from today
                Calendar cal = Calendar.getInstance();
                // Calendar.add clamps the day of month when the next month is shorter, so a date
                // at the end of a long month lands on the last day of the next month.
                cal.add(Calendar.MONTH, 1);

                endDate.setValue(cal.getTime());
            }
            FormBuilder builder = binding.formLayout.getBuilder();
            // The form matches StartDateHolder but is bound to endDate. buildPlan passes this date
            // to the fixed and spaced plan builders.
            builder.getLayoutSpec().setTitleRes(2131888005);
            builder.getRootSection();

            ((DatePreference) builder.addRowHere(new DatePreference(DateFormats.longDateFormat())))
                    .setDate(endDate.getValue())
                    .attachToActivity(dialog.getActivity())
                    .setListener(date -> endDate.postValue(date));
        }
    }

    /**
     * Displays the ranges chosen by the user and allows ranges to be added, edited or removed.
     */
    static class RangeListHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final RecyclerListBinding binding;

        /**
         * The list adapter for the range view.
         */
        private FlexibleAdapter adapter;

        RangeListHolder(@NonNull View root, @NonNull Tab tab,
                        @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = RecyclerListBinding.bind(root);

            Context context = root.getContext();

            MutableLiveData<String> cycleType = dialog.getViewModel().cycleType;
            // The cycle observer is registered first and runs at once when a cycle is set, so
            // building this page replaces any stored ranges with one default range. The ranges
            // observer registered next then receives that list and draws it.
            MutableLiveData<ArrayList<LearningPlanHelper.PlanRange>> selectedRanges = dialog.getViewModel().selectedRanges;

            // reset to a single default range whenever the cycle type changes
            cycleType.observe(dialog, s -> addInitialRange(context, selectedRanges, s));

            // listen for updates to the selected ranges, and update the UI view as needed
            selectedRanges.observe(dialog, ranges -> populateRanges(context, ranges));

            // handle an "add range" event
            TextItem.tracker.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .ofType(String.class)
                    .subscribe(new RelayObserver<String>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            dialog.addDisposable(d);
                        }

                        @Override
                        public void onNext(String value) {
                            // TextItem.tracker is read through the class, so the stream is shared.
                            // Only the add_range value, the same one populateRanges gives its last
                            // TextItem, acts here and appends a default range built for the
                            // current cycle.
                            if ("add_range".equals(value)) {
                                String type = cycleType.getValue();
                                LearningPlanHelper.PlanRange newRange = LearningPlanHelper.PlanRange.buildRange(
                                        context,
                                        type);

                                // The stored list is changed in place and posted again. postValue
                                // hands it to the ranges observer on the main thread, which
                                // redraws the rows.
                                ArrayList<LearningPlanHelper.PlanRange> updated = selectedRanges.getValue();
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(newRange);
                                selectedRanges.postValue(updated);
                            }
                        }
                    });

            // handle a click on a range in the list
            LessonItem.eventBus.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .ofType(Pair.class)
                    .subscribe(new RelayObserver<Pair>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            dialog.addDisposable(d);
                        }

                        @Override
                        public void onNext(Pair pair) {
                            // A pair carries a range first and an action string second. delete
                            // with a range asks for confirmation before removing it. Any other
                            // pair opens the range selector for that range and action.
                            if ("delete".equals(pair.second) && pair.first != null) {
                                // show a confirmation dialog
                                new AlertDialog.Builder(context)
                                        .setMessage(2131886307)
                                        .setNegativeButton(android.R.string.no, null)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ArrayList<LearningPlanHelper.PlanRange> updated =
                                                        selectedRanges.getValue();
                                                if (updated == null) {
                                                    updated = new ArrayList<>();
                                                }
                                                // The entry is found by planId, so it is removed
                                                // even if it is a different object from the one in
                                                // the event. If nothing matches, the list is posted
                                                // unchanged.
                                                int index = CollectionUtils.indexOfMatch(updated, t -> isSamePlanRange(pair, t));
                                                if (index >= 0) {
                                                    updated.remove(index);
                                                }
                                                selectedRanges.postValue(updated);
                                            }

                                            private boolean isSamePlanRange(Pair pair, LearningPlanHelper.PlanRange t) {
                                                // The list entry's planId must be non-null, since
                                                // equals is called on it.
                                                return t.planId.equals(
                                                        ((LearningPlanHelper.PlanRange) pair.first).planId);
                                            }
                                        })
                                        .show();
                            } else {
                                new TractateRangeSelectorDialog().showForRange(dialog,
                                        (LearningPlanHelper.PlanRange) pair.first,
                                        (String) pair.second,
                                        new Consumer() {
                                            @Override
                                            public void accept(Object o) {
                                                upsertRange((LearningPlanHelper.PlanRange) o);
                                            }

                                            public void upsertRange(LearningPlanHelper.PlanRange planRange) {
                                                ArrayList<LearningPlanHelper.PlanRange> updated =
                                                        selectedRanges.getValue();
                                                if (updated == null) {
                                                    updated = new ArrayList<>();
                                                }

                                                // Example: with ranges A, B, C, an edited B is
                                                // removed at index 1 and its new version inserted at
                                                // index 1, so the order stays A, B, C. A range whose
                                                // planId is not present is appended.
                                                int index = CollectionUtils.indexOfMatch(
                                                        updated,
                                                        t -> isSamePlanRange(planRange, t));
                                                if (index >= 0) {
                                                    updated.remove(index);
                                                    updated.add(index, planRange); // preserve the existing index
                                                } else {
                                                    updated.add(planRange);  // add as the last item
                                                }
                                                selectedRanges.postValue(updated);
                                            }

                                            private boolean isSamePlanRange(LearningPlanHelper.PlanRange planRange,
                                                                            LearningPlanHelper.PlanRange t) {
                                                return t.planId.equals(planRange.planId);
                                            }
                                        });
                            }
                        }
                    });
        }

        /**
         * Populates the range list.
         *
         * @param context to use for resources
         * @param ranges  to add to the list
         */
        private void populateRanges(@NonNull Context context,
                                    @NonNull ArrayList<LearningPlanHelper.PlanRange> ranges) {
            // The list shows a header, then one LessonItem per range carrying its index, then the
            // add_range row. Three ranges therefore give five items.
            ArrayList items = new ArrayList<>(ranges.size());
            items.add(new TextItem3(context.getString(2131888017)));
            for (int i = 0; i < ranges.size(); i++) {
                LearningPlanHelper.PlanRange item = ranges.get(i);
                items.add(new LessonItem(item, i));
            }
            items.add(new TextItem("add_range", context.getString(2131886142)));

            if (adapter == null) {
                adapter = new FlexibleAdapter(items);
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
                binding.recyclerView.setAdapter(adapter);
                binding.recyclerView.addItemDecoration(new DividerDecoration(context)
                        .setDividerRes(2131492939)
                        .setDrawFirst(true)
                        .setDrawLast(false));
            } else {
                adapter.updateDataSet(items);
            }
        }

        private static void addInitialRange(@NonNull Context context,
                                            @NonNull MutableLiveData<ArrayList<LearningPlanHelper.PlanRange>> selectedTractates,
                                            String s) {

            // start with one default range - the user can manually create more ranges
            ArrayList<LearningPlanHelper.PlanRange> fresh = new ArrayList<>();
            // setValue delivers the fresh list to an active ranges observer immediately, unlike
            // the postValue calls used by the event handlers above.
            fresh.add(LearningPlanHelper.PlanRange.buildRange(context, s));
            selectedTractates.setValue(fresh);
        }
    }

    /**
     * Allows the user to type in custom notes to include in the study plan.
     */
    static class NotesHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final FormScrollBinding binding;

        NotesHolder(@NonNull View root, @NonNull Tab tab,
                    @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = FormScrollBinding.bind(root);

            MutableLiveData<String> sectionTypes = dialog.getViewModel().sectionType;
            FormBuilder builder = binding.formLayout.getBuilder();
            builder.getLayoutSpec().setTitleRes(2131886298);
            builder.getRootSection();

            TextInputRow input = (TextInputRow) builder.addTextField()
                    .setMultiLine()
                    .setHint(2131886301)
                    .setLines(5);
            // Each edit is written straight into sectionType, and buildPlan passes that value as
            // the days argument to each plan builder.
            input.setOnValueChange((Consumer<String>) sectionTypes::setValue);
        }
    }

    /**
     * Displays the plan label and allows the user to alter it if desired.
     */
    static class CustomTextHolder extends TabViewHolder {
        /**
         * The binding corresponding to the layout resource for this fragment.
         */
        private final FormScrollBinding binding;

        /**
         * The view model cache.
         */
        private final LearningPlanViewModel viewModel;

        /**
         * The text field for the custom title.
         */
        private final TextInputRow textInput;

        CustomTextHolder(@NonNull View root, @NonNull Tab tab,
                         @NonNull LearningPlanCreateDialog dialog) {
            super(root, tab);

            binding = FormScrollBinding.bind(root);

            viewModel = dialog.getViewModel();
            MutableLiveData<String> cycleType = dialog.getViewModel().cycleType;
            MutableLiveData<String> scheduleType = dialog.getViewModel().scheduleType;

            FormBuilder builder = binding.formLayout.getBuilder();
            builder.getLayoutSpec().setTitleRes(2131886663);
            builder.getRootSection();

            // Edits go through onCustomEdited, which decides whether the text counts as a custom
            // title.
            textInput = (TextInputRow) ((TextInputRow) builder.addTextField().setLines(5))
                    .setOnValueChange((Consumer<String>) value -> onCustomEdited(value));

            // whenever the user alters either field, the default title is recomputed
            cycleType.observe(dialog, s -> {
                // Both observers reach recomputeText only when both types are set, whichever one
                // changed. Each fires once at registration if its value exists, so the field shows
                // a title as soon as this page is built.
                updateFromField(scheduleType, s);
            });
            scheduleType.observe(dialog, s -> {
                updateFromOther(cycleType, s);
            });
        }

        /**
         * Called when the cycle type changes.
         *
         * @param scheduleType  to use
         * @param cycleTypeStr input
         */
        private void updateFromField(MutableLiveData<String> scheduleType, String cycleTypeStr) {
            if (cycleTypeStr != null && scheduleType.getValue() != null) { // we need a schedule type before doing anything from the cycle type's live data
                recomputeText(cycleTypeStr, scheduleType.getValue());
            }
        }

        /**
         * Called when the schedule type changes.
         *
         * @param cycleType   to use
         * @param scheduleStr input
         */
        private void updateFromOther(MutableLiveData<String> cycleType, String scheduleStr) {
            if (scheduleStr != null && cycleType.getValue() != null) { // we need a cycle type before doing anything from the schedule's live data
                recomputeText(cycleType.getValue(), scheduleStr);
            }
        }

        /**
         * Invoked when a change to the custom text occurs.
         *
         * @param value input
         */
        private void onCustomEdited(String value) {
            // Text equal to the generated default clears customText, so the title counts as not
            // customised and later recomputes may overwrite the field again. For example, typing
            // the default back exactly restores automatic titles.
            if (AppUtils.nullSafeEquals(value, viewModel.defaultText.getValue())) {
                viewModel.customText.setValue(null);
                return; // this is not actually a change to the custom label
            }
            // Any other text, including an empty string, is stored. buildPlan treats empty custom
            // text like none and falls back to the default, but recomputeText will no longer
            // refill the field because customText is not null.
            viewModel.customText.setValue(value);
        }

        /**
         * Builds the new text from the given types.
         *
         * @param cycleTypeStr   type to use
         * @param scheduleType type to use
         */
        private void recomputeText(String cycleTypeStr,
                                   String scheduleType) {
            boolean isYerushalmi = "3".equals(cycleTypeStr);

            Context c = binding.getRoot().getContext();
            LearningPlanHelper helper = LearningPlanHelper.getInstance(c, isYerushalmi);

            // always update the default text, but only update the field if the user has not made any changes
            String title = helper.getPlanTitle(cycleTypeStr, scheduleType);
            // defaultText is stored before the field is filled. If filling the field reports back
            // through onCustomEdited, the value equals the default and customText stays null.
            viewModel.defaultText.setValue(title);

            if (viewModel.customText.getValue() == null) {
                // the user has not made updates to this field yet
                textInput.setValue(title);
            }
        }
    }

    // tab types
    private static final int TYPE_CYCLE = 0; // the cycle the user wants to study
    /**
     * Each constant serves as a Tab id, as a key in the enabled map and the view cache, and as a
     * switch label in createView and onHelpClicked, so the values must stay distinct.
     */
    private static final int TYPE_SCHEDULE = 1; // the type of schedule to follow
    private static final int TYPE_START_DATE = 2; // the start date for a study plan
    private static final int TYPE_END_DATE = 3; // the end date for a study plan
    private static final int TYPE_START_POINT = 4; // the start point for the cycle
    private static final int TYPE_DAYS_OF_WEEK = 5; // days of the week to put in plan
    private static final int TYPE_SECTION_PICKER = 6; // the amount per day to choose
    private static final int TYPE_SELECT_TRACTATES = 7; // the ranges to include
    private static final int TYPE_INCLUDE_OPTIONAL = 8; // whether to include optional sections
    private static final int TYPE_NOTES = 9; // notes to include in the plan
    private static final int TYPE_CUSTOM_TEXT = 10; // the custom study plan title
}
