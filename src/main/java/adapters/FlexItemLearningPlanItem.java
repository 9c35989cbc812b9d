/*
 * Shows one LearningPlanItem as a row in a FlexibleAdapter list, with a title, a completion
 * checkbox and a "Completed" subtitle. The item object holds a LearningPlan and LearningPlanItem
 * pair. The adapter builds a LearningPlanItemHolder through createViewHolder, and bindViewHolder
 * hands the pair to the holder's bindItem. The holder keeps the last bound pair so that its
 * checkbox listener can save completion through LearningPlanHelper and redraw the row. Its row
 * click publishes the pair on LearningPlanShowFragment.eventBus. The row colors and the date
 * format are cached in static fields that every holder shares.
 */
package adapters;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.LearningPlanHelper;
import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import app.ui.binding.LearningPlanItemBinding;

import com.dormedex.digitallibrary.LearningPlanShowFragment;
import com.dormedex.digitallibrary.R;

import R.DateFormats;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FlexItemLearningPlanItem extends AbstractFlexibleItem
{
    /**
     * Despite the names, plan is the LearningPlanItem being shown and item is the LearningPlan
     * that owns it. The holder reads the LearningPlan's learningPlanId and isDailyType.
     */
    private final LearningPlanItem plan;
    private final LearningPlan item;

    public FlexItemLearningPlanItem(LearningPlan item,LearningPlanItem plan)
    {
        this.item = item;
        this.plan = plan;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.learning_plan_item;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality is decided by hash alone, so when plan is set, two rows match whenever their
        // plan.itemId values hash the same.
        return o instanceof FlexItemLearningPlanItem && o.hashCode() == hashCode();
    }

    @Override
    public int hashCode()
    {
        // Without a plan there is no itemId to hash, so the identity-based hash from the
        // superclass is used.
        if (plan == null)
        {
            return super.hashCode();
        }

        return plan.itemId.hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,RecyclerView.ViewHolder holder,int position,List payload)
    {
        // The cast holds because this item's holders come from createViewHolder below.
        bindHolder(adapter,(LearningPlanItemHolder) holder,position,payload);
    }

    public void bindHolder(FlexibleAdapter adapter,LearningPlanItemHolder vh,int position,List payload)
    {
        vh.bindItem(item,plan,position);
    }

    @Override
    public LearningPlanItemHolder createViewHolder(View v,FlexibleAdapter adapter)
    {
        return new LearningPlanItemHolder(v,adapter,false);
    }


    public static class LearningPlanItemHolder extends FlexibleViewHolder
    {
        /**
         * These are filled by bindItem and read later by the listeners. Before the first bind they
         * are null, and onItemClick ignores clicks in that state.
         */
        private LearningPlanItemBinding binding;
        private LearningPlan item;
        private LearningPlanItem plan;

        /**
         * These are resolved once from the first Context passed in and then reused by every
         * holder.
         */
        private static Integer checkedColor;
        private static Integer uncheckedColor;
        private static SimpleDateFormat dateFormat;

        public LearningPlanItemHolder(View v,FlexibleAdapter adapter,boolean isReversed)
        {
            super(v,adapter,isReversed);

            binding = LearningPlanItemBinding.bind(v);
            LearningPlanItemHolder holder = this;

            // The lambdas capture this holder, so each listener acts on whatever pair was bound
            // most recently.
            binding.checkbox.setOnCheckedChangeListener((CompoundButton buttonView,boolean isChecked) -> holder.onCheckedChanged(buttonView,isChecked));

            binding.layout.setOnClickListener((View view) -> holder.onItemClick(view));
        }

        public static int getCheckedColor(Context context)
        {
            if (checkedColor == null)
            {
                // The color is read from resources only while the cache is empty; later calls
                // return the stored value.
                checkedColor = ContextCompat.getColor(context,R.color.highlightPrimary);
            }

            return checkedColor;
        }

        public static int getUncheckedColor(Context context)
        {
            if (uncheckedColor == null)
            {
                uncheckedColor = ContextCompat.getColor(context,R.color.backgroundTertaryLight);
            }

            return uncheckedColor;
        }

        private SimpleDateFormat getDateFormat()
        {
            if (dateFormat == null)
            {
                dateFormat = new SimpleDateFormat("MM/dd/yy, h:mm a",Locale.US);
            }

            return dateFormat;
        }

        private void onCheckedChanged(CompoundButton view,boolean isChecked)
        {
            Context context = binding.getRoot().getContext();
            LearningPlanHelper helper = LearningPlanHelper.getInstance(context,item.isDailyType());

            // The owning plan's id is copied onto the entry before the entry is handed to
            // setCompleted.
            plan.learningPlanId = item.learningPlanId;

            helper.setCompleted("FlexItemLearningPlanItem",plan,isChecked);

            // The state is read back from plan after the helper call, rather than taken from
            // isChecked, so the checkbox and subtitle show what setCompleted left in plan.
            if (plan.isCompleted())
            {
                binding.checkbox.setChecked(true);
                binding.subtitleText.setVisibility(View.VISIBLE);
                binding.subtitleText.setText(context.getString(R.string.Completed) + ": " + DateFormats.formatDate(plan.completeDate,getDateFormat(),true));
            } else {
                binding.checkbox.setChecked(false);
                binding.subtitleText.setVisibility(View.GONE);
            }

            binding.checkbox.updateTint(plan);
        }

        private void onItemClick(View v)
        {
            if (item == null || plan == null)
            {
                return;
            }

            // Subscribers to the fragment's event bus receive the LearningPlan together with the
            // clicked entry.
            LearningPlanShowFragment.eventBus.onNext(new Pair<>(item,plan));
        }

        public void bindItem(LearningPlan item,LearningPlanItem plan,int position)
        {
            this.item = item;
            this.plan = plan;

            Context context = binding.getRoot().getContext();

            // The title is the helper's label for the entry's filename. The helper is chosen by
            // whether the owning plan is a daily type.
            binding.titleText.setText(LearningPlanHelper.getInstance(context,item.isDailyType()).labelOf(plan.filename,false));

            // Alternate the card background between rows
            if (position % 2 == 0)
            {
                // The colors alternate by the position the adapter passes in: positions 0 and 2
                // get highlightPrimary, and positions 1 and 3 get backgroundTertaryLight. The
                // getter names do not refer to the checkbox.
                binding.cardView.setCardBackgroundColor(getCheckedColor(context));
            } else {
                binding.cardView.setCardBackgroundColor(getUncheckedColor(context));
            }

            // Both branches set the checkbox and the subtitle, so a recycled holder keeps no state
            // from its previous row.
            if (plan.isCompleted())
            {
                binding.checkbox.setChecked(true);
                binding.subtitleText.setVisibility(View.VISIBLE);
                binding.subtitleText.setText(context.getString(R.string.Completed) + ": " + DateFormats.formatDate(plan.completeDate,getDateFormat(),true));
            } else {
                binding.checkbox.setChecked(false);
                binding.subtitleText.setVisibility(View.GONE);
            }

            // The checkbox tint is refreshed from the entry after its checked state is set.
            binding.checkbox.updateTint(plan);
        }
    }
}
