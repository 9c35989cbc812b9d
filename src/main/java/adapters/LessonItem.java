/*
 * Shows a LearningPlanHelper.PlanRange on an action card, with the range's start and end labels,
 * and turns taps on the card into events. The item stores the range and a list position given at
 * construction. Binding passes both to LessonItemHolder, which formats the labels according to the
 * range's type. The holder wires the bottom card, the top card and the delete button to static
 * handlers. Each handler emits an androidx Pair of the range and an action word on the shared
 * eventBus.
 */
package adapters;

import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.R;

import app.data.LearningPlanHelper;
import app.ui.binding.ActionCardBinding;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

public class LessonItem extends AbstractFlexibleItem
{
    /**
     * One subject is shared by every LessonItem. Each value it emits is a Pair whose second part
     * is "start", "end" or "delete".
     */
    public static PublishSubject<Object> eventBus = PublishSubject.create();

    public final LearningPlanHelper.PlanRange item;

    /**
     * This index is fixed when the item is built. It decides whether the delete button appears, in
     * place of the position the adapter supplies.
     */
    private final int position;

    public LessonItem(LearningPlanHelper.PlanRange item,int position)
    {
        this.item = item;
        this.position = position;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.action_card;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LessonItem && o.hashCode() == hashCode();
    }

    @Override
    public int hashCode()
    {
        if (item == null)
        {
            return super.hashCode();
        }

        // Items are identified by planId, so two items with the same plan range compare equal.
        return item.planId.hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,RecyclerView.ViewHolder holder,int position,List payload)
    {
        bindHolder(adapter,(LessonItemHolder) holder,position,payload);
    }

    public void bindHolder(FlexibleAdapter adapter,LessonItemHolder vh,int position,List payload)
    {
        // The stored position is passed, not the adapter's position argument.
        vh.bindItem(item,this.position);
    }

    @Override
    public LessonItemHolder createViewHolder(View v,FlexibleAdapter adapter)
    {
        return new LessonItemHolder(v,adapter,false);
    }


    public static class LessonItemHolder extends FlexibleViewHolder
    {
        ActionCardBinding binding;

        public LessonItemHolder(View v,FlexibleAdapter adapter,boolean isReversed)
        {
            super(v,adapter,isReversed);

            binding = ActionCardBinding.bind(v);
        }

        private static void onStartClick(LearningPlanHelper.PlanRange item,View v)
        {
            // A PublishSubject delivers only to observers subscribed at the moment of the call;
            // earlier events are not replayed.
            eventBus.onNext(new Pair<>(item,"start"));
        }

        private static void onEndClick(LearningPlanHelper.PlanRange item,View v)
        {
            eventBus.onNext(new Pair<>(item,"end"));
        }

        private static void onDeleteClick(LearningPlanHelper.PlanRange item,View v)
        {
            eventBus.onNext(new Pair<>(item,"delete"));
        }

        public void bindItem(LearningPlanHelper.PlanRange item,int position)
        {
            // The subtitle always shows the start of the range and the title shows the end, each
            // read from the "english" entry of the maps. Types "1" and "3" give "tractate page",
            // for example "A 2". Type "4" gives "A : 2". Any other type adds the chapter, for
            // example "A 3:2".
            if ("1".equals(item.type) || "3".equals(item.type))
            {
                String tractate = item.startTractate.get("english");
                String page = item.startItem.get("english");

                binding.subtitleText.setText(tractate + " " + page);

                tractate = item.endTractate.get("english");
                page = item.endItem.get("english");

                binding.titleText.setText(tractate + " " + page);
            } else {
                if ("4".equals(item.type))
                {
                    String tractate = item.startTractate.get("english");
                    String mishna = item.startItem.get("english");

                    binding.subtitleText.setText(tractate + " : " + mishna);

                    tractate = item.endTractate.get("english");
                    mishna = item.endItem.get("english");

                    binding.titleText.setText(tractate + " : " + mishna);
                } else {
                    String tractate = item.startTractate.get("english");
                    String chapter = item.startChapter.get("english");
                    String mishna = item.startItem.get("english");

                    binding.subtitleText.setText(tractate + " " + chapter + ":" + mishna);

                    tractate = item.endTractate.get("english");
                    chapter = item.endChapter.get("english");
                    mishna = item.endItem.get("english");

                    binding.titleText.setText(tractate + " " + chapter + ":" + mishna);
                }
            }

            // Listeners are set again on every bind, so a recycled card reports the range it now
            // shows. The bottom card means start and the top card means end.
            binding.bottomCard.setOnClickListener((View v) -> onStartClick(item,v));
            binding.topCard.setOnClickListener((View v) -> onEndClick(item,v));

            // Only items after the first one can be deleted
            if (position > 0)
            {
                binding.actionButton.setVisibility(View.VISIBLE);
                binding.actionButton.setOnClickListener((View v) -> onDeleteClick(item,v));
            } else {
                // Hiding the button here also covers a recycled card that showed it for an earlier
                // row.
                binding.actionButton.setVisibility(View.GONE);
            }
        }
    }
}
