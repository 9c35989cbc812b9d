/*
 * Shows a dialog with up to three spinners for choosing one bound, start or end, of a
 * learning-plan range, then writes the picks back into the caller's PlanRange. The caller opens it
 * through showForRange, which stores the range, the bound and a callback. onActivityCreated then
 * picks a bind method by the plan type. Each bind method seeds the LiveData slots in
 * RangeViewModel from the range, fills the top spinner and observes those slots, so changing an
 * upper choice rebuilds the lists below it. On confirm, the three slots are copied into the start
 * or end fields and passed to the callback before the dialog closes.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;
import R.CollectionUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.data.LearningPlanHelper;
import app.navigation.BaseDialogFragment;
import app.ui.binding.SpinnerPanelBinding;

import java.util.ArrayList;
import java.util.HashMap;

public class TractateRangeSelectorDialog extends AppFragment {

    private SpinnerPanelBinding binding;
    private RangeViewModel viewModel;

    /**
     * Layouts that buildItemView inflates for the open drop-down list and for the closed spinner
     * face. They are read only when no recycled view is supplied.
     */
    int dropDownItemLayout = R.layout.spinner_item_dropdown_lg;
    int itemLayout = R.layout.spinner_item_lg;

    /**
     * range, rangeBound and onSelected are set only by showForRange and are read by the bind
     * methods and onConfirmClicked.
     */
    private LearningPlanHelper.PlanRange range;
    private String rangeBound;
    private Consumer<LearningPlanHelper.PlanRange> onSelected;

    /**
     * Holds the current pick at each level as the key/label map of the chosen row. The bind
     * methods set these before any observer is attached. LiveData delivers the latest value to an
     * observer once the view lifecycle is started, so the spinners are first filled from the saved
     * range. The instance is scoped to this fragment by getViewModel.
     */
    public static class RangeViewModel extends ViewModel {
        private final MutableLiveData<HashMap<String, String>> firstSelection = new MutableLiveData<>();
        private final MutableLiveData<HashMap<String, String>> secondSelection = new MutableLiveData<>();
        private final MutableLiveData<HashMap<String, String>> thirdSelection = new MutableLiveData<>();
    }

    /**
     * Configures the base fragment to always show as a full-width dialog in the given theme.
     */
    public TractateRangeSelectorDialog() {
        setDisplayMode(BaseDialogFragment.DisplayMode.ALWAYS_DIALOG);
        setStyleRes(R.style.Theme_MasechtasBlue_DialogWhenLarge);
        setFullWidth(true);
    }

    /**
     * Adapts a list of row maps for a spinner. Each row is read by its "key", "english" and
     * "hebrew" entries.
     */
    private class RangeItemAdapter extends BaseAdapter {
        private final ArrayList<HashMap<String, String>> items;

        RangeItemAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override public HashMap<String, String> getItem(int position) {
            return items.get(position);
        }

        /**
         * Uses the row key's hashCode as the id, or 0 when the row has no key. Rows with equal
         * keys, or keys whose hashes collide, share an id.
         */
        @Override public long getItemId(int position) {
            String key = getItem(position).get("key");
            return key == null ? 0 : key.hashCode();
        }

        @Override public int getCount() {
            return AppUtils.sizeOf(items);
        }

        @Override public View getView(int position, View recycled, ViewGroup parent) {
            return buildItemView(position, recycled, parent, false);
        }

        @Override public View getDropDownView(int position, View recycled, ViewGroup parent) {
            return buildItemView(position, recycled, parent, true);
        }

        /**
         * Inflates a new TextView only when there is no recycled one, so a recycled view keeps
         * whichever layout it was first built with. The label and text direction follow
         * getLanguage: the "hebrew" entry with right-to-left text, otherwise the "english" entry
         * with left-to-right text.
         */
        private View buildItemView(int position, View recycled, ViewGroup parent, boolean dropDown) {
            TextView view;

            if (recycled == null) {
                int layout = dropDown ? dropDownItemLayout : itemLayout;
                view = (TextView) LayoutInflater.from(activity).inflate(layout, parent, false);
            } else {
                view = (TextView) recycled;
            }

            String text;
            if (AppUtils.nullSafeEquals(getLanguage(), "hebrew")) {
                text = items.get(position).get("hebrew");
                view.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                text = items.get(position).get("english");
                view.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            view.setText(text);
            return view;
        }
    }

    @NonNull
    @Override
    public String getFragmentTag() {
        return "Tractate Range Selector";
    }

    /**
     * Created lazily because the bind methods and listeners may ask for it at any point after the
     * fragment is attached. ViewModelProvider(this) returns the same instance for this fragment
     * each time.
     */
    RangeViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(RangeViewModel.class);
        }

        return viewModel;
    }

    /**
     * Any rangeBound other than "start" writes the end fields. Example: a type "1" range with
     * bound "end" gets endTractate and endItem from the first and third slots. endChapter gets
     * whatever secondSelection holds, which that path never sets. With no callback, the click does
     * nothing and the dialog stays open.
     */
    void onConfirmClicked(View view) {
        if (onSelected != null) {
            if (rangeBound.equals("start")) {
                range.startTractate = getViewModel().firstSelection.getValue();
                range.startChapter = getViewModel().secondSelection.getValue();
                range.startItem = getViewModel().thirdSelection.getValue();
            } else {
                range.endTractate = getViewModel().firstSelection.getValue();
                range.endChapter = getViewModel().secondSelection.getValue();
                range.endItem = getViewModel().thirdSelection.getValue();
            }

            // The same PlanRange instance passed to showForRange is modified in place and handed
            // back, so the caller sees the changes even without the callback argument.
            onSelected.accept(range);
            dismiss();
        }
    }

    /**
     * Always returns "english" here, so buildItemView takes its left-to-right branch.
     */
    String getLanguage() {
        return "english";
    }

    /**
     * Must be called instead of a plain show, since onActivityCreated dismisses the dialog when
     * any of these three fields is null.
     */
    public void showForRange(Fragment parent, LearningPlanHelper.PlanRange range, String rangeBound, Consumer<LearningPlanHelper.PlanRange> onSelected) {
        this.range = range;
        this.rangeBound = rangeBound;
        this.onSelected = onSelected;

        super.show(parent);
    }

    /**
     * Type "4" layout: shows layout2 and hides layout1 and both extra labels. spinner3 lists the
     * items from getSimanList and feeds firstSelection. populateRangeEndSpinner fills spinner2
     * from the chosen entry and feeds thirdSelection. Nothing in this path sets secondSelection.
     */
    private void bindSimpleRange() {
        binding.layout2.setVisibility(View.VISIBLE);
        binding.layout1.setVisibility(View.GONE);
        binding.textView2.setVisibility(View.GONE);
        binding.textView3.setVisibility(View.GONE);

        final LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), null);
        final ArrayList<HashMap<String, String>> rangeItems = helper.getSimanList();
        final RangeItemAdapter adapter = new RangeItemAdapter(rangeItems);

        // These locals take the tractate field and the item field of the chosen bound. The "start"
        // bound reads the start fields, and any other bound reads the end fields.
        HashMap<String, String> startItem = rangeBound.equals("start") ? range.startTractate : range.endTractate;
        HashMap<String, String> startChapter = rangeBound.equals("start") ? range.startItem : range.endItem;

        getViewModel().firstSelection.setValue(startItem);
        getViewModel().thirdSelection.setValue(startChapter);

        binding.spinner3.setAdapter(adapter);

        // A range whose saved tractate for this bound is null opens with no preselection.
        int index = CollectionUtils.indexOfMatch(rangeItems, item -> startItem != null && AppUtils.nullSafeEquals(item.get("key"), startItem.get("key")));
        if (index >= 0)
            binding.spinner3.setSelection(index);

        // A Spinner also reports its initial selection through this listener, so firstSelection is
        // set to whatever row spinner3 lands on, including row 0 when nothing matched.
        binding.spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> value = adapter.getItem(position);
                getViewModel().firstSelection.setValue(value);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each change of the first pick rebuilds spinner2 with a new adapter and listener. A
        // previously chosen end item stays selected only if its key exists in the new list.
        getViewModel().firstSelection.observe(getViewLifecycleOwner(), new Observer<HashMap<String, String>>() {
            @Override public void onChanged(HashMap<String, String> startItem) {
                populateRangeEndSpinner();
            }
        });
    }

    /**
     * Three-level layout used for plan types other than "1", "3" and "4": tractate in spinner3,
     * chapter in spinner1 and final item in spinner2. All three slots are seeded from the chosen
     * bound before the spinners are filled.
     */
    private void bindTwoLevelRange() {
        binding.layout1.setVisibility(View.VISIBLE);
        binding.textView2.setText(R.string.select_folio);

        final LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), null);
        final ArrayList<HashMap<String, String>> tractates = helper.getTractates();
        final RangeItemAdapter adapter = new RangeItemAdapter(tractates);

        HashMap<String, String> startItem = rangeBound.equals("start") ? range.startTractate : range.endTractate;
        HashMap<String, String> startChapter = rangeBound.equals("start") ? range.startChapter : range.endChapter;
        HashMap<String, String> endItem = rangeBound.equals("start") ? range.startItem : range.endItem;

        getViewModel().firstSelection.setValue(startItem);
        getViewModel().secondSelection.setValue(startChapter);
        getViewModel().thirdSelection.setValue(endItem);
        binding.spinner3.setAdapter(adapter);

        int index = CollectionUtils.indexOfMatch(tractates, item -> startItem != null && AppUtils.nullSafeEquals(item.get("key"), startItem.get("key")));
        if (index >= 0)
            binding.spinner3.setSelection(index);

        binding.spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> tractate = adapter.getItem(position);
                getViewModel().firstSelection.setValue(tractate);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Rebuilds the chapter spinner for the chosen tractate and restores the saved chapter by
        // key. It then calls populateFinalSpinner, which still reads the old secondSelection until
        // spinner1's listener fires with the new chapter. A null tractate leaves both lower
        // spinners as they were.
        getViewModel().firstSelection.observe(getViewLifecycleOwner(), new Observer<HashMap<String, String>>() {
            @Override public void onChanged(HashMap<String, String> tractate) {
                if (tractate != null) {
                    final LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), null);
                    final ArrayList<HashMap<String, String>> chapterList = helper.buildChapterList(tractate.get("key"));
                    final RangeItemAdapter adapter = new RangeItemAdapter(chapterList);
                    binding.spinner1.setAdapter(adapter);

                    HashMap<String, String> startChapter = getViewModel().secondSelection.getValue();
                    if (startChapter != null) {
                        int index = CollectionUtils.indexOfMatch(chapterList, h -> AppUtils.nullSafeEquals(h.get("key"), startChapter.get("key")));
                        if (index >= 0)
                            binding.spinner1.setSelection(index);
                    }

                    binding.spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, String> chapter = adapter.getItem(position);
                            getViewModel().secondSelection.setValue(chapter);
                        }

                        @Override public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    populateFinalSpinner();
                }
            }
        });

        // A chapter change also rebuilds the final list. As a result, populateFinalSpinner can run
        // twice per tractate change, once from each observer.
        getViewModel().secondSelection.observe(getViewLifecycleOwner(), new Observer<HashMap<String, String>>() {
            @Override public void onChanged(HashMap<String, String> chapter) {
                populateFinalSpinner();
            }
        });
    }

    /**
     * Handles types "1" and "3". It differs only in the flag passed to
     * LearningPlanHelper.getInstance, which is true for "3" and false for "1". The middle level is
     * skipped: the tractate goes to firstSelection, and its segments fill spinner2 and feed
     * thirdSelection.
     */
    private void bindChapterRange(String type) {
        final boolean typeThree = type.equals("3");
        binding.layout1.setVisibility(View.GONE);
        binding.textView2.setText(R.string.select_chapter);

        final LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), typeThree);
        final ArrayList<HashMap<String, String>> tractates = helper.getTractateList();
        final RangeItemAdapter adapter = new RangeItemAdapter(tractates);

        // firstItem and secondItem take the tractate field and the item field of the chosen bound,
        // following the same start/end rule as the other bind methods.
        HashMap<String, String> firstItem = rangeBound.equals("start") ? range.startTractate : range.endTractate;
        HashMap<String, String> secondItem = rangeBound.equals("start") ? range.startItem : range.endItem;

        getViewModel().firstSelection.setValue(firstItem);
        getViewModel().thirdSelection.setValue(secondItem);
        binding.spinner3.setAdapter(adapter);

        int index = CollectionUtils.indexOfMatch(tractates, item -> firstItem != null && AppUtils.nullSafeEquals(item.get("key"), firstItem.get("key")));
        if (index >= 0)
            binding.spinner3.setSelection(index);

        binding.spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> value = adapter.getItem(position);
                getViewModel().firstSelection.setValue(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs on every tractate change and replaces spinner2's adapter with the segments for that
        // tractate's key. The saved segment is kept only if a row with the same key exists.
        getViewModel().firstSelection.observe(getViewLifecycleOwner(), new Observer<HashMap<String, String>>() {
            @Override public void onChanged(HashMap<String, String> value) {
                if (value != null) {
                    final LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), typeThree);
                    final ArrayList<HashMap<String, String>> segments = helper.buildSegments(value.get("key"));
                    final RangeItemAdapter adapter = new RangeItemAdapter(segments);
                    binding.spinner2.setAdapter(adapter);

                    HashMap<String, String> finalItem = getViewModel().thirdSelection.getValue();
                    if (finalItem != null) {
                        int index1 = CollectionUtils.indexOfMatch(segments, item -> AppUtils.nullSafeEquals(item.get("key"), finalItem.get("key")));
                        if (index1 >= 0)
                            binding.spinner2.setSelection(index1);
                    }

                    binding.spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            HashMap<String, String> value = adapter.getItem(position);
                            getViewModel().thirdSelection.setValue(value);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads firstSelection rather than an argument, so it works only after a bind method has set
     * that slot. It does nothing when the slot is null.
     */
    private void populateRangeEndSpinner() {
        final HashMap<String, String> startItem = getViewModel().firstSelection.getValue();
        if (startItem != null) {
            final LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), null);
            // The list depends only on the first pick's key. The same tractate therefore always
            // gives the same rows, and thirdSelection is reselected by key.
            final ArrayList<HashMap<String, String>> items = helper.getSeifim(startItem.get("key"));
            final RangeItemAdapter adapter = new RangeItemAdapter(items);
            binding.spinner2.setAdapter(adapter);

            HashMap<String, String> endItem = getViewModel().thirdSelection.getValue();
            if (endItem != null) {
                int index = CollectionUtils.indexOfMatch(items, item -> AppUtils.nullSafeEquals(item.get("key"), endItem.get("key")));
                if (index >= 0)
                    binding.spinner2.setSelection(index);
            }

            binding.spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> value = adapter.getItem(position);
                    getViewModel().thirdSelection.setValue(value);
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Needs both the tractate and the chapter. While either slot is null, spinner2 keeps its
     * previous adapter. Example: after a tractate change, if the new chapter list has no row
     * matching the saved chapter key, secondSelection changes only once spinner1 reports a
     * selection.
     */
    private void populateFinalSpinner() {
        HashMap<String, String> tractate = getViewModel().firstSelection.getValue();
        HashMap<String, String> chapter = getViewModel().secondSelection.getValue();

        if (tractate != null && chapter != null) {
            LearningPlanHelper helper = LearningPlanHelper.getInstance(getContext(), null);
            ArrayList<HashMap<String, String>> items = helper.buildMishnahList(tractate.get("key"), chapter.get("key"));
            RangeItemAdapter adapter = new RangeItemAdapter(items);
            binding.spinner2.setAdapter(adapter);

            HashMap<String, String> item = getViewModel().thirdSelection.getValue();
            if (item != null) {
                // Restores the earlier final pick only when its key occurs in the rebuilt list.
                // Otherwise, spinner2 opens on its default row and its listener overwrites
                // thirdSelection.
                int index = CollectionUtils.indexOfMatch(items, i -> AppUtils.nullSafeEquals(i.get("key"), item.get("key")));
                if (index >= 0)
                    binding.spinner2.setSelection(index);
            }

            binding.spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> value = adapter.getItem(position);
                    getViewModel().thirdSelection.setValue(value);
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A recreated fragment loses these fields because they are only set through showForRange and
        // are not saved in a Bundle. Dismissing here keeps the bind methods from dereferencing
        // null.
        if (range == null || rangeBound == null || onSelected == null) {
            dismiss();
            return;
        }

        // Wired here rather than in onCreateView so that a confirm click can only follow the field
        // check above.
        binding.materialButton.setOnClickListener(this::onConfirmClicked);

        // The plan type decides which spinners are shown and how they are filled
        if (range.type.equals("1") || range.type.equals("3")) {
            bindChapterRange(range.type);
        } else if (range.type.equals("4")) {
            bindSimpleRange();
        } else {
            // Any type other than "1", "3" or "4" falls through to the three-level layout. This
            // path also calls range.type.equals, so the type must not be null.
            bindTwoLevelRange();
        }
    }

    /**
     * The binding is inflated without attaching to the container. It is created before
     * onActivityCreated runs, so the bind methods can use it there.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = SpinnerPanelBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "DFragmentTractateRangeSelector";
    }
}
