/*
 * Shows one learning plan as a screen with two modes. Calendar mode shows a calendar item plus the
 * items of the selected day; list mode shows all items, filtered and grouped under date headers. A
 * row of counts at a chosen detail level sits above both. The plan comes from the activity-scoped
 * view model filled by createArguments, or is reloaded from the database by the id in the
 * arguments; without a plan the screen closes. Changes to calendarState, viewMode and filter in
 * LearningPlanViewModel each rebuild the list, and changes to detailLevel redraw the counts.
 * Static subjects carry item taps (which open a book) and the archive, delete and sync actions,
 * and PlanUpdateEvent.bus merges item changes made elsewhere.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.DateFormats;
import R.CollectionUtils;
import R.StyledTextBuilder;

import app.ui.DividerDecoration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.LanguageSettings;
import app.data.LearningPlanHelper;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import app.rx.RelayObserver;
import app.ui.binding.ResultsLayoutBinding;
import event.PlanUpdateEvent;
import R.AlertHelper;

import adapters.CalendarItem;
import adapters.FlexItemLearningPlanItem;
import adapters.ShadedTextItem;
import adapters.SortSpinnerItem;
import adapters.TextItem2;

import com.dormedex.digitallibrary.db.DB_Bnh;

import hebrew.calendar.HebrewCalendarDate;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;

/**
 * onViewCreated creates binding and runs before onActivityCreated, which writes to binding, so
 * that order is required.
 */
public class LearningPlanShowFragment extends AppFragment2
{
    /**
     * Static and shared by every instance of the screen. The subscriber casts each value to
     * Pair<LearningPlan, LearningPlanItem>, so any other value throws in that cast.
     */
    public static final PublishSubject<Object> planItemSource = PublishSubject.create();
    /**
     * Only String values reach the handler because of the ofType filter. Strings other than
     * ARCHIVE, DELETE or SYNC fall through its switch and are ignored.
     */
    public static final PublishSubject<Object> actionSource = PublishSubject.create();
    /** Item taps from the plan rows (FlexItemLearningPlanItem): Pair of plan and item. */
    public static final PublishSubject<Object> eventBus = planItemSource;

    /** The plan sheet's actions: "SYNC", "ARCHIVE" or "DELETE". */
    public static final class PlanActions
    {
        /**
         * A PublishSubject keeps nothing, so an action sent while no fragment view is subscribed
         * is dropped.
         */
        public static void dispatch(String action)
        {
            actionSource.onNext(action);
        }
    }

    /**
     * Built on the first calendar-mode refresh and reused afterwards. onDestroyView does not clear
     * it, so a recreated view keeps the same instance, bound to the plan it was built with.
     */
    private CalendarItem calendarItem;
    /**
     * Null until getViewModel first runs, so code reads the model through that getter and not
     * through this field.
     */
    private LearningPlanViewModel viewModel;
    /**
     * Null until refreshItems builds it. Later refreshes only swap its data set, and onDestroyView
     * clears it so the next view is set up again.
     */
    private FlexibleAdapter itemAdapter;

    /**
     * The plan object is changed in place by edits and merges. calendarState, detailLevel and
     * viewMode start with no value, so their observers do nothing until onActivityCreated sets
     * them. filter starts as "All".
     */
    public static class LearningPlanViewModel extends ViewModel
    {
        public LearningPlan plan;
        public MutableLiveData<CalendarState> calendarState = new MutableLiveData<>();
        public MutableLiveData<String> detailLevel = new MutableLiveData<>();
        public MutableLiveData<String> viewMode = new MutableLiveData<>();
        public MutableLiveData<String> filter = new MutableLiveData<>("All");
    }

    public static Bundle buildArguments(FragmentActivity parent, LearningPlan plan)
    {
        return createArguments(parent, plan);
    }

    /**
     * The plan itself goes into the parent activity's view model, not the bundle; getViewModel
     * copies it from there. The stored row id lets onActivityCreated reload the plan when neither
     * model holds one.
     */
    public static Bundle createArguments(FragmentActivity parent, LearningPlan plan)
    {
        Bundle arguments = new Bundle();
        arguments.putString("title", plan.title);
        arguments.putLong("learning_plan_id", plan.rowId);
        LearningPlanViewModel viewModel = new ViewModelProvider(parent).get(LearningPlanViewModel.class);
        viewModel.plan = plan;
        return arguments;
    }

    private ResultsLayoutBinding binding;
    private SortSpinnerItem sortSpinner;

    /**
     * Looks up the fragment-scoped model first. Only when its plan is unset does it copy the
     * activity model's plan, which can itself be null.
     */
    private LearningPlanViewModel getViewModel()
    {
        if(viewModel == null)
        {
            viewModel = new ViewModelProvider(this).get(LearningPlanViewModel.class);
            // The plan handed over by createArguments is in the activity's model.
            if(viewModel.plan == null)
            {
                viewModel.plan = new ViewModelProvider(requireActivity()).get(LearningPlanViewModel.class).plan;
            }
        }

        return viewModel;
    }

    public String getLogTag()
    {
        return "SidebarLearningPlanFragment";
    }

    @Override
    protected View onCreateManagedView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.results_layout, parent, false);
    }

    @Override
    public String getScreenTitle()
    {
        return "DFragmentLearningPlanShow";
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // Reload path, taken only when no model supplied a plan. loadItems fills in the items that
        // getItems and getItemsOnDate read later.
        if(getViewModel().plan == null && getArguments() != null && getArguments().containsKey("learning_plan_id"))
        {
            long planId = getArguments().getLong("learning_plan_id");
            LearningPlan plan = (LearningPlan) DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN).findById(LearningPlan.class, mainActivity, planId);
            if(plan != null)
            {
                getViewModel().plan = plan.loadItems(mainActivity);
            }
        }

        // Every step below reads fields of the plan, so without one the screen closes before doing
        // anything else.
        if(getViewModel().plan == null)
        {
            close();
            return;
        }

        binding.subtitleText.setText(getViewModel().plan.title);
        // The title row and the dedication row both open text input dialogs that edit the plan.
        binding.subtitleText.setOnClickListener(v -> onRenameClicked(v));

        String dedication = getViewModel().plan.dedication;
        // A null or empty dedication hides the row and sets no click listener on it.
        if(TextUtils.isEmpty(dedication))
        {
            binding.titleText.setVisibility(View.GONE);
        }
        else
        {
            binding.titleText.setVisibility(View.VISIBLE);
            binding.titleText.setText(getString(R.string.dedicated_in) + ": " + dedication);
            binding.titleText.setOnClickListener(v -> onDedicationClicked(v));
        }

        // Every new state, including the same object set again, rebuilds the list. refreshItems
        // does nothing until viewMode has a value.
        getViewModel().calendarState.observe(getViewLifecycleOwner(), new Observer<CalendarState>() {
            @Override
            public void onChanged(CalendarState calendarState)
            {
                refreshItems();
            }
        });

        Date currentDate = new Date();
        // The calendar starts on the current day with that day's items.
        getViewModel().calendarState.setValue(new CalendarState(currentDate, getViewModel().plan.getItemsOnDate(getContext(), currentDate)));

        // Taps are handled on the main thread, where the book is opened and the sidebar closed.
        // addDisposable collects the subscription.
        planItemSource.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RelayObserver()
        {
            @Override
            public void onSubscribe(Disposable disposable)
            {
                addDisposable(disposable);
            }

            @Override
            public void onNext(Object value)
            {
                Pair<LearningPlan, LearningPlanItem> planItem = (Pair<LearningPlan, LearningPlanItem>) value;
                // The filename may be a placeholder; its resolved form is the book id passed on.
                // The raw filename is used to build the section id.
                String resolvedId = LanguageSettings.resolvePlaceholder(mainActivity, planItem.second.filename, false);

                // For plan type "4" a section id is built from the filename and the last
                // dash-separated part of rangeType, or "1" when the split yields no parts.
                // Example: filename X with rangeType "3-7" gives "X-eng-st-7".
                if("4".equals(planItem.first.type))
                {
                    String[] parts = AppUtils.splitStringOrEmpty(planItem.second.rangeType, "-");
                    String lastPart = parts.length == 0 ? "1" : parts[parts.length - 1];
                    String sidebarPartId = planItem.second.filename + "-eng-st-" + lastPart;
                    mainActivity.openBookAt(resolvedId, null, sidebarPartId, sidebarPartId, null, false);
                    mainActivity.closeSidebar();
                }
                else
                {
                    mainActivity.openBook(resolvedId);
                    mainActivity.closeSidebar();
                }
            }
        });

        PlanUpdateEvent.bus.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RelayObserver()
        {
            @Override
            public void onSubscribe(Disposable disposable)
            {
                addDisposable(disposable);
            }

            @Override
            public void onNext(Object value)
            {
                PlanUpdateEvent update = (PlanUpdateEvent) value;
                // Updates whose source is FlexItemLearningPlanItem skip the merge and the calendar
                // reload. The calendar item and the counts are refreshed for every update.
                if(!AppUtils.nullSafeEquals(update.source, "FlexItemLearningPlanItem"))
                {
                    LearningPlan plan = getViewModel().plan;
                    if(plan != null)
                    {
                        plan.mergeUpdatedItems(update.items);
                    }

                    CalendarState calendarState = getViewModel().calendarState.getValue();
                    if(calendarState != null)
                    {
                        // Recomputes the selected day's items from the merged plan. setValue then
                        // sets the same object again so the observer rebuilds the list. A null
                        // state is set back as null.
                        calendarState.items = getViewModel().plan.getItemsOnDate(getContext(), calendarState.date);
                    }
                    getViewModel().calendarState.setValue(calendarState);
                }

                if(calendarItem != null)
                {
                    calendarItem.setBook(getViewModel().plan);
                }
                updateSummary();
            }
        });

        getViewModel().detailLevel.observe(getViewLifecycleOwner(), detailLevel -> onDetailChanged(detailLevel));
        // Starts at mishnah for plan type "2", seif for type "4" and daf otherwise.
        // cycleDetailLevel switches each of these with its partner level.
        String detailLevel = "2".equals(getViewModel().plan.type) ? "mishnah" : "4".equals(getViewModel().plan.type) ? "seif" : "daf";
        getViewModel().detailLevel.setValue(detailLevel);
        binding.labelSix.setOnClickListener(v -> cycleDetailLevel(v));

        getViewModel().viewMode.observe(getViewLifecycleOwner(), viewMode -> onViewModeChanged(viewMode));
        // Plans with schedule type "4" are list-only. The mode toggle button and the Missed and
        // Today filters are hidden, and the Completed radio is relabeled as remaining.
        // toggleViewMode ignores taps for these plans.
        if("4".equals(getViewModel().plan.scheduleType))
        {
            getViewModel().viewMode.setValue("list");
            binding.backButton.setVisibility(View.GONE);
            binding.radioThree.setVisibility(View.GONE);
            binding.radioFive.setVisibility(View.GONE);
            binding.radioFour.setText(R.string.learning_plan_remaining);
        }
        else
        {
            getViewModel().viewMode.setValue("cal");
            binding.backButton.setVisibility(View.VISIBLE);
            binding.radioThree.setVisibility(View.VISIBLE);
            binding.radioFive.setVisibility(View.VISIBLE);
            binding.radioFour.setText(R.string.completed);
        }

        binding.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id)
            {
                // Maps the checked radio id to a filter name that refreshItems switches on. An
                // unmatched id, including the "all" radio, falls back to "All". radioFour is the one
                // labelled completed (remaining for list-only plans, and it filters so) and
                // radioFive (hidden with Missed for undated plans) is today.
                String filter = "All";
                if(id == R.id.radioFive)
                {
                    filter = "Today";
                }
                else if(id == R.id.radioFour)
                {
                    filter = "4".equals(getViewModel().plan.scheduleType) ? "Remaining" : "Complete";
                }
                else if(id == R.id.radioTwo)
                {
                    filter = "Future";
                }
                else if(id == R.id.radioThree)
                {
                    filter = "Missed";
                }

                getViewModel().filter.setValue(filter);
            }
        });

        getViewModel().filter.observe(getViewLifecycleOwner(), filter -> onFilterChanged(filter));

        // ofType drops any action that is not a String before the switch sees it.
        actionSource.observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread())
                .ofType(String.class)
                .subscribe(new RelayObserver<String>()
                {
                    @Override
                    public void onSubscribe(Disposable disposable)
                    {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(String action)
                    {
                        switch(action)
                        {
                            case "ARCHIVE":
                                confirmArchive();
                                break;
                            case "DELETE":
                                confirmDelete();
                                break;
                            case "SYNC":
                                onSyncRequested();
                                break;
                        }
                    }
                });
    }

    /**
     * Drops the binding so the destroyed view is not retained. Async callbacks that use binding
     * are disposed first (super.onDestroyView), so none runs after this point.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        binding = null;
        // The next view's list gets a new adapter.
        itemAdapter = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The confirm button closes the screen, the close button opens help, and the back button
        // switches between calendar and list mode.
        binding = ResultsLayoutBinding.bind(view);
        binding.confirmButton.setOnClickListener(v -> onCloseClicked(v));
        binding.closeButton.setVisibility(View.VISIBLE);
        binding.closeButton.setOnClickListener(v -> onHelpClicked(v));
        binding.backButton.setOnClickListener(v -> toggleViewMode(v));
    }

    private void onCloseClicked(View v)
    {
        close();
    }

    /** Goes back to the screen this one was opened from, or removes it when it has none. */
    private void close()
    {
        // When goBack reports false and the fragment is still added, it removes itself.
        // commitAllowingStateLoss lets this run even after state is saved, as from a dialog's
        // dismiss callback.
        if(!goBack() && isAdded())
        {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void onHelpClicked(View v)
    {
        // Picks one help article for list mode or schedule type "4", and the other for calendar
        // mode on a dated plan.
        boolean isList = "list".equals(getViewModel().viewMode.getValue());
        boolean isDaily = "4".equals(getViewModel().plan.scheduleType);
        String url = isList || isDaily ? "http://help.example/article/AA-20879/215/" : "http://help.example/article/AA-20878/215/";
        mainActivity.openUrl(url);
    }

    /**
     * The count labels depend on the level, so every level change redraws them.
     */
    private void onDetailChanged(String detailLevel)
    {
        updateSummary();
    }

    /**
     * Switches between two levels per plan type. Type "2": mishnah becomes chapter, chapter
     * becomes mishnah. Type "4": seif becomes siman, siman becomes seif. Otherwise daf becomes
     * amud, amud becomes daf. A null level gives the first level of the pair: mishnah, seif or
     * amud.
     */
    private void cycleDetailLevel(View v)
    {
        String detailLevel = getViewModel().detailLevel.getValue();
        String newLevel = null;

        if("2".equals(getViewModel().plan.type))
        {
            newLevel = "mishnah";
            if(detailLevel != null && !detailLevel.equals("chapter"))
            {
                newLevel = "chapter";
            }
        }
        else if("4".equals(getViewModel().plan.type))
        {
            newLevel = "seif";
            if(detailLevel != null && !detailLevel.equals("siman"))
            {
                newLevel = "siman";
            }
        }
        else
        {
            newLevel = "amud";
            if(detailLevel != null && !detailLevel.equals("daf"))
            {
                newLevel = "daf";
            }
        }

        getViewModel().detailLevel.setValue(newLevel);
    }

    /**
     * The filter radios apply only to list mode, so calendar mode hides them. An unknown mode
     * leaves the views unchanged but still refreshes.
     */
    private void onViewModeChanged(String viewMode)
    {
        if("cal".equals(viewMode))
        {
            binding.backButton.setImageResource(R.drawable.mode_cal);
            binding.radioGroup.setVisibility(View.GONE);
        }
        else if("list".equals(viewMode))
        {
            binding.backButton.setImageResource(R.drawable.mode_list);
            binding.radioGroup.setVisibility(View.VISIBLE);
        }

        refreshItems();
    }

    /**
     * Schedule type "4" plans stay in list mode. Any value other than "cal", including null,
     * switches to "cal".
     */
    private void toggleViewMode(View v)
    {
        if("4".equals(getViewModel().plan.scheduleType))
        {
            return;
        }

        String viewMode = getViewModel().viewMode.getValue();
        if("cal".equals(viewMode))
        {
            getViewModel().viewMode.setValue("list");
        }
        else
        {
            getViewModel().viewMode.setValue("cal");
        }
    }

    private void onFilterChanged(String value)
    {
        refreshItems();
    }

    /**
     * Exact string match of the item's scheduled date against today's formatted date.
     */
    private static boolean isOnDate(String todayString, LearningPlanItem item)
    {
        return AppUtils.nullSafeEquals(item.scheduledDate, todayString);
    }

    /**
     * Compares date strings in text order via compareNullable. This follows date order only while
     * both use the same fixed-width ISO-style format.
     */
    private static boolean isAfterDate(String todayString, LearningPlanItem item)
    {
        return AppUtils.compareNullable(item.scheduledDate, todayString) > 0;
    }

    /**
     * For schedule type "4" dates are ignored, so every incomplete item counts as missed.
     * Otherwise an item is missed when it is incomplete and scheduled before today.
     */
    private static boolean isMissed(LearningPlan learningPlan, String todayString, LearningPlanItem item)
    {
        boolean isScheduledBeforeToday = false;
        if("4".equals(learningPlan.scheduleType))
        {
            isScheduledBeforeToday = !item.isCompleted();
        }
        else
        {
            isScheduledBeforeToday = !item.isCompleted() && AppUtils.compareNullable(item.scheduledDate, todayString) < 0;
        }
        return isScheduledBeforeToday;
    }

    /**
     * Rebuilds the whole row list from the current mode, calendar state and filter. The
     * calendarState, viewMode and filter observers all call it.
     */
    private void refreshItems()
    {
        String viewMode = getViewModel().viewMode.getValue();
        if(viewMode == null)
        {
            return;
        }

        ArrayList adapterItems = new ArrayList();
        if("cal".equals(viewMode))
        {
            if(calendarItem == null)
            {
                calendarItem = new CalendarItem(getViewModel().plan, getViewModel().calendarState);
            }

            adapterItems.add(calendarItem);

            // A header with the selected day's long date and Hebrew date, then one row per item.
            // Rows are added only when both the date and the items are set.
            CalendarState state = getViewModel().calendarState.getValue();
            if(state != null && state.date != null)
            {
                String longDate = DateFormats.longDateFormat().format(state.date);
                String hebrewDate = new HebrewCalendarDate(state.date).getDateString();
                adapterItems.add(new ShadedTextItem(longDate + " - " + hebrewDate));
            }

            if(state != null && state.date != null && state.items != null)
            {
                for(LearningPlanItem item : state.items)
                {
                    adapterItems.add(new FlexItemLearningPlanItem(getViewModel().plan, item));
                }
            }
        }
        else // list mode
        {
            String filter = getViewModel().filter.getValue();
            // An empty filter falls back to "All". "All", like any other name the switch does not
            // match, leaves the items unfiltered.
            if(TextUtils.isEmpty(filter))
            {
                filter = "All";
            }

            LearningPlan learningPlan = getViewModel().plan;
            ArrayList<LearningPlanItem> itemsSource = learningPlan.getItems();
            LearningPlanHelper learningPlanHelper = LearningPlanHelper.getInstance(getContext(), null);
            // Today's date is formatted once, so every filter test compares against the same
            // string.
            String todayString = learningPlanHelper.isoDateFormat.format(new Date());
            String lastHeaderCode = null;

            switch(filter)
            {
                case "Complete":
                    itemsSource = CollectionUtils.filter(itemsSource, item -> item.isCompleted());
                    break;

                case "Remaining":
                    itemsSource = CollectionUtils.filter(itemsSource, item -> !item.isCompleted());
                    break;

                case "Missed":
                    itemsSource = CollectionUtils.filter(itemsSource, item -> isMissed(learningPlan, todayString, item));
                    break;

                case "Today":
                    itemsSource = CollectionUtils.filter(itemsSource, item -> isOnDate(todayString, item));
                    break;

                case "Future":
                    itemsSource = CollectionUtils.filter(itemsSource, item -> isAfterDate(todayString, item));
                    break;
            }

            // For dated plans, a header row is added whenever scheduledDate differs from the
            // previous item's. Items sharing a date get a single header only when they are
            // adjacent. A date that getDate cannot turn into a Date still updates lastHeaderCode
            // but adds no header.
            for(LearningPlanItem item : itemsSource)
            {
                if(!"4".equals(learningPlan.scheduleType))
                {
                    String headerCode = item.scheduledDate;
                    if(!AppUtils.nullSafeEquals(headerCode, lastHeaderCode))
                    {
                        lastHeaderCode = headerCode;
                        Date headerDate = item.getDate(getContext());
                        if(headerDate != null)
                        {
                            String longDate = DateFormats.longDateFormat().format(headerDate);
                            String hebrewDate = new HebrewCalendarDate(headerDate).getDateString();
                            adapterItems.add(new TextItem2(longDate + " - " + hebrewDate));
                        }
                    }
                }

                adapterItems.add(new FlexItemLearningPlanItem(getViewModel().plan, item));
            }
        }

        // The first build sets the layout manager, sticky headers, the sort spinner as a
        // scrollable header, and the dividers. Later calls only replace the data. After
        // onDestroyView clears itemAdapter, setup runs again on the new view but reuses the same
        // sortSpinner.
        if(itemAdapter == null)
        {
            itemAdapter = new FlexibleAdapter(adapterItems);
            itemAdapter.setStickyHeaders(true);
            itemAdapter.setDisplayHeadersAtStartUp(true);

            binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.recyclerView.setAdapter(itemAdapter);

            if(sortSpinner == null)
            {
                sortSpinner = new SortSpinnerItem(getViewModel().plan);
            }
            itemAdapter.addScrollableHeader(sortSpinner);

            binding.recyclerView.addItemDecoration(new DividerDecoration());
        }
        else
        {
            itemAdapter.updateDataSet(adapterItems);
        }
    }

    private void onDedicationClicked(View v)
    {
        TextInputDialogFragment textInputFragment = TextInputDialogFragment.newInstance("Change Dedication?", getViewModel().plan.dedication).setOnSubmit(value -> updateDedication(value));
        AlertHelper.show(textInputFragment, mainActivity.getSupportFragmentManager(), "DFragmentTextInput");
    }

    /**
     * Empty input is ignored. Otherwise the plan is changed in place, saved and synced, and the
     * row text is set directly because nothing observes the dedication.
     */
    private void updateDedication(String value)
    {
        if(!TextUtils.isEmpty(value))
        {
            LearningPlan learningPlan = getViewModel().plan;
            learningPlan.dedication = value;
            learningPlan.saveAndSync(mainActivity, LearningPlanHelper.getInstance(getContext(), false), false);
            binding.titleText.setText(getString(R.string.dedicated_in) + ": " + value);
        }
    }

    private void onRenameClicked(View v)
    {
        TextInputDialogFragment textInputFragment = TextInputDialogFragment.newInstance("Rename Plan?", getViewModel().plan.title).setOnSubmit(value -> renamePlan(value));
        AlertHelper.show(textInputFragment, mainActivity.getSupportFragmentManager(), "DFragmentTextInput");
    }

    /**
     * Same flow as updateDedication, but for the title shown in the subtitle row.
     */
    private void renamePlan(String newTitle)
    {
        if(!TextUtils.isEmpty(newTitle))
        {
            LearningPlan learningPlan = getViewModel().plan;
            learningPlan.title = newTitle;
            learningPlan.saveAndSync(mainActivity, LearningPlanHelper.getInstance(getContext(), false), false);
            binding.subtitleText.setText(newTitle);
        }
    }

    private void confirmArchive()
    {
        // The message asks to unarchive when the plan is already archived, and to archive
        // otherwise. On OK, togglePlanActive runs on an io thread while the progress bar shows.
        int confirmTextId = getViewModel().plan.isArchived() ? R.string.confirm_unarchive : R.string.confirm_archive;
        new AlertDialog.Builder(getContext()).setMessage(confirmTextId).setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    private void toggleActive()
                    {
                        LearningPlanHelper.getInstance(mainActivity, null).togglePlanActive(mainActivity, getViewModel().plan);
                    }

                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        Completable.fromAction(() -> toggleActive()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver()
                        {
                            @Override
                            public void onSubscribe(Disposable disposable)
                            {
                                addDisposable(disposable);
                                // The progress bar shows once subscribed; both onComplete and
                                // onError hide it again.
                                binding.header.progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onComplete()
                            {
                                binding.header.progressBar.setVisibility(View.GONE);

                                if(sortSpinner != null)
                                {
                                    // The sort spinner is given the plan again after its active
                                    // state changed.
                                    sortSpinner.setBook(getViewModel().plan);
                                }
                            }

                            @Override
                            public void onError(Throwable error)
                            {
                                binding.header.progressBar.setVisibility(View.GONE);
                                AppLog.error("SidebarLearningPlanFragment", error);
                            }
                        });
                    }
                }).show();
    }

    private void confirmDelete()
    {
        // On OK the plan is deleted on an io thread. After success a second dialog reports it, and
        // dismissing that dialog closes this screen. Errors are only logged.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.delete_plan_confirm)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    private void deletePlan()
                    {
                        LearningPlanHelper.getInstance(mainActivity, null).deletePlan(mainActivity, getViewModel().plan);
                    }

                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        Completable.fromAction(() -> deletePlan()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver()
                        {
                            @Override
                            public void onSubscribe(Disposable disposable)
                            {
                                addDisposable(disposable);
                                binding.header.progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onComplete()
                            {
                                binding.header.progressBar.setVisibility(View.GONE);

                                new AlertDialog.Builder(getContext()).setMessage(R.string.delete_plan_done)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface)
                                        {
                                            close();
                                        }
                                    }).show();
                            }

                            @Override
                            public void onError(Throwable error)
                            {
                                binding.header.progressBar.setVisibility(View.GONE);
                                AppLog.error("SidebarLearningPlanFragment", error);
                            }
                        });
                    }
                }).show();
    }

    private void onSyncRequested()
    {
        // Asks the shared helper's plan refresher to refresh, with its flag set to true.
        LearningPlanHelper.getInstance(getContext(), null).planRefresher.refresh(mainActivity, true);
    }

    /**
     * Redraws the detail-level label and the count labels from one summary. It returns early while
     * detailLevel has no value.
     */
    private void updateSummary()
    {
        String detailLevel = getViewModel().detailLevel.getValue();
        if(detailLevel == null)
        {
            return;
        }

        LearningPlan plan = getViewModel().plan;
        LearningPlan.Summary summary = null;
        String label = null;
        // daf, chapter and siman use the grouped summary, amud the plain summary, and seif and
        // mishnah the summary counts. Labels are: daf gives daf_daf, chapter gives chapter, siman
        // gives sub_mishnah, amud gives side_heb, seif gives siman_seif, and mishnah gives
        // mishnah.
        switch(detailLevel)
        {
            case "daf":
            case "siman":
            case "chapter":
                label = getString(detailLevel.equals("daf") ? R.string.daf_daf : R.string.chapter);
                if(detailLevel.equals("siman"))
                {
                    label = getString(R.string.sub_mishnah);
                }

                summary = plan.computeGroupedSummary(getContext(), null);
                binding.labelSix.setText(new StyledTextBuilder().append(getString(R.string.detail_level)).append(":").appendLine().appendBold(label));
                break;

            case "amud":
                label = getString(R.string.side_heb);
                summary = plan.computeSummary(getContext(), null);
                binding.labelSix.setText(new StyledTextBuilder().append(getString(R.string.detail_level)).append(":").appendLine().appendBold(label));
                break;

            case "seif":
            case "mishnah":
                label = getString(R.string.mishnah);
                if(detailLevel.equals("seif"))
                {
                    label = getString(R.string.siman_seif);
                }

                summary = plan.getSummaryCounts(getContext(), null);
                binding.labelSix.setText(new StyledTextBuilder().append(getString(R.string.detail_level)).append(":").appendLine().appendBold(label));
                break;
        }

        // The summary is null only for a level no case matches, and then the count labels keep
        // their old text.
        if(summary != null)
        {
            binding.labelTwo.setText(new StyledTextBuilder().append(getString(R.string.learning_plan_total)).appendLine().append("(").append(Integer.toString(summary.total)).append(")"));

            // Schedule type "4" shows remaining and hides labelFive and labelThree. Other plans
            // show completed from beforeCount, this week from matchingCount and missed from
            // extraCount.
            if("4".equals(plan.scheduleType))
            {
                binding.labelFour.setText(new StyledTextBuilder().append(getString(R.string.learning_plan_remaining)).appendLine().append("(").append(Integer.toString(summary.remaining)).append(")"));
                binding.labelFive.setVisibility(View.GONE);
                binding.labelThree.setVisibility(View.GONE);
            }
            else
            {
                binding.labelFour.setText(new StyledTextBuilder().append(getString(R.string.completed)).appendLine().append("(").append(Integer.toString(summary.beforeCount)).append(")"));
                binding.labelFive.setVisibility(View.VISIBLE);
                binding.labelThree.setVisibility(View.VISIBLE);
                binding.labelFive.setText(new StyledTextBuilder().append(getString(R.string.this_week)).appendLine().append("(").append(Integer.toString(summary.matchingCount)).append(")"));
                binding.labelThree.setText(new StyledTextBuilder().append(getString(R.string.missed)).appendLine().append("(").append(Integer.toString(summary.extraCount)).append(")"));
            }
            binding.labelOne.setText(new StyledTextBuilder().append(getString(R.string.all)).appendLine().append("(").append(Integer.toString(summary.totalWithRemaining)).append(")"));
        }
    }

    /**
     * The selected calendar day and its items. refreshItems lists rows only when both are set, and
     * the PlanUpdateEvent handler replaces items in place.
     */
    public static class CalendarState
    {
        public Date date;
        public ArrayList<LearningPlanItem> items;

        public CalendarState(Date date, ArrayList<LearningPlanItem> items)
        {
            this.date = date;
            this.items = items;
        }
    }

}
