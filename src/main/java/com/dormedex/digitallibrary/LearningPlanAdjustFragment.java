/*
 * Dialog that lists learning-plan items, each with a checkbox that marks the item complete or not.
 * A caller passes the items through showForItems, which stores them before showing. The view is
 * bound in onViewCreated. onActivityCreated dismisses when there are no items and attaches the
 * adapter. Each checkbox change is written straight through LearningPlanHelper.setCompleted, so
 * there is no separate save step.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;
import R.DateFormats;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.LearningPlanHelper;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import app.ui.binding.LearningPlanAdjustBinding;
import app.navigation.BaseDialogFragment.DisplayMode;

import com.zenrirex.widget.LearningPlanCheckbox;

import java.util.ArrayList;
import java.util.Date;

public class LearningPlanAdjustFragment extends AppFragment {

    /**
     * Raw list whose elements the adapter casts to LearningPlanItem. It is set only by
     * showForItems and not kept in saved state, so a recreated fragment finds it null.
     */
    private ArrayList items;
    /**
     * Cleared in onDestroyView, so it is valid only between view creation and destruction.
     */
    private LearningPlanAdjustBinding binding;

    /**
     * Always presented as a dialog, whatever the screen size.
     */
    public LearningPlanAdjustFragment() {
        setDisplayMode(DisplayMode.ALWAYS_DIALOG);
        setStyleRes(R.style.DSP_ClearOverlayDialogTheme);
        setThemeRes(R.style.Theme_DSP_Alert_Dialog);
    }

    @Override
    public String getFragmentTag() {
        return "DFragmentLearningPlanAdjustMultiple";
    }

    /**
     * Items must be assigned before show, because onActivityCreated reads them once the fragment
     * is attached.
     */
    public void showForItems(ReaderFragment parent, ArrayList items) {
        this.items = items;
        super.show(parent);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binding = LearningPlanAdjustBinding.bind(view);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.learning_plan_adjust, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With nothing to adjust, the dialog closes.
        if (this.items == null || this.items.size() == 0) {
            dismiss();
        }

        this.binding.list_view.setAdapter(new LearningPlanAdapter());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    @Override
    public String getScreenName() {
        return "DFragmentLearningPlanAdjustMultiple";
    }

    /**
     * Reads the enclosing fragment's items list directly, so it always reflects whatever list
     * showForItems supplied.
     */
    private class LearningPlanAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AppUtils.sizeOf(items);
        }

        @Override
        public LearningPlanItem getItem(int i) {
            return (LearningPlanItem) items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row id is the hash of the item's id, so two distinct ids can share a row id.
            return getItem(i).learningPlanItemId.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.learning_plan_check_item_single, parent, false);
            }

            LearningPlanCheckbox view = convertView.findViewById(R.id.view_checkbox);

            final LearningPlanItem item = getItem(position);
            // The old listener is removed before setChecked. Otherwise a recycled row would fire
            // the previous item's listener and record a completion change while binding.
            view.setOnCheckedChangeListener(null);
            view.setChecked(item.isCompleted());
            LearningPlan plan = LearningPlanHelper.getInstance(context, null).findPlan(item.learningPlanId);
            // Falls back to the item's book title when its plan cannot be found.
            String title = plan == null ? item.getBookTitle(context, null) : plan.title;

            // Plans of type "4" append the formatted section label. Plan "Daily" with label "12"
            // and a due date reads "Daily - 12 (date)".
            if (plan != null && AppUtils.nullSafeEquals(plan.type, "4")) {
                LearningPlanHelper lpHelper = LearningPlanHelper.getInstance(context, false);
                String seif = lpHelper.formatSeif(item.getSectionLabel(context, plan), false);
                if (seif != null && !seif.isEmpty()) {
                    title += " - " + seif;
                }
            }
            Date dueDate = item.getDate(context);
            if (dueDate != null) {
                String titleDate = DateFormats.shortDateFormat().format(dueDate);
                title += " (" + titleDate + ")";
            }

            view.setText(title);

            view.updateTint(item);

            // The listener captures this row's item, so toggling updates exactly the item shown.
            view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LearningPlanHelper helper = LearningPlanHelper.getInstance(context, null);
                    String sourceTag = "DFragmentLearningPlanAdjustMultiple";
                    helper.setCompleted(sourceTag, item, isChecked);
                }
            });
            return convertView;
        }
    }
}
