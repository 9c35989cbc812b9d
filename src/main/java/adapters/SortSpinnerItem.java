/*
 * Builds a row with three text buttons and a language spinner for a learning plan. The buttons
 * send fixed action names through LearningPlanShowFragment.PlanActions.dispatch. The spinner's
 * language options depend on the plan type, and it reads and writes a LanguageSettings preference:
 * slot 1 for types "1" and "3", slot 2 for type "2". Any other type hides the whole card. setBook
 * rebinds the holder created last, so the button label and the options follow a changed plan.
 */
package adapters;

import R.AppUtils;
import R.CollectionUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.LearningPlanShowFragment;

import app.data.LanguageSettings;
import app.form.Option;
import app.model2.LearningPlan;
import app.ui.binding.UnderlineButtonsBinding;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SortSpinnerItem extends AbstractFlexibleItem {

    private LearningPlan book;
    /**
     * Last holder created by createViewHolder; setBook uses it to rebind at once.
     */
    private SpinnerHolder holder;

    public SortSpinnerItem(LearningPlan book) {
        this.book = book;
    }

    @Override
    public int getLayoutRes() {
        return 2131492936;
    }

    @Override
    public boolean equals(Object other) {
        // Items compare equal when the hashes of their plan ids match. With no plan the inherited
        // hash is used, so such an item equals only itself.
        return other instanceof SortSpinnerItem && other.hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        if (book == null) {
            return super.hashCode();
        }
        return book.learningPlanId.hashCode();
    }

    @Override
    public SpinnerHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Unlike the calendar and header rows, this holder is created selectable.
        return holder = new SpinnerHolder(view, adapter, true);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(adapter, (SpinnerHolder) holder, position, payloads);
    }

    public void bind(FlexibleAdapter adapter, SpinnerHolder holder, int position, List payloads) {
        holder.bindBook(book);
    }

    public void setBook(LearningPlan book) {
        this.book = book;
        if (holder != null) {
            holder.bindBook(book);
        }
    }

    /**
     * The button handlers are set once in the constructor and do not depend on the bound plan;
     * bindBook only changes the archive label and the spinner.
     */
    static public class SpinnerHolder extends FlexibleViewHolder {

        private UnderlineButtonsBinding binding;

        public SpinnerHolder(View itemView, FlexibleAdapter adapter, boolean selectable) {
            super(itemView, adapter, selectable);
            binding = UnderlineButtonsBinding.bind(itemView);
            binding.underlineButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onArchiveClick(v);
                }
            });
            binding.underlineButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClick(v);
                }
            });
            binding.underlineButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSyncClick(v);
                }
            });
        }

        /**
         * The three handlers ignore the clicked view and send only a constant action name; which
         * plan the action applies to is left to the dispatcher.
         */
        private static void onSyncClick(View v) {
            LearningPlanShowFragment.PlanActions.dispatch("SYNC");
        }

        private static void onArchiveClick(View v) {
            LearningPlanShowFragment.PlanActions.dispatch("ARCHIVE");
        }

        private static void onDeleteClick(View v) {
            LearningPlanShowFragment.PlanActions.dispatch("DELETE");
        }

        /**
         * Both matchers compare an option's value with the stored code by calling equals on the
         * value, so o.getValue() must not be null.
         */
        private static boolean matchesCodeFirst(String code, Option o) {
            String value = o.getValue();
            return value.equals(code);
        }

        private static boolean matchesCodeSecond(String code, Option o) {
            String value = o.getValue();
            return value.equals(code);
        }

        /**
         * Makes the card visible first, because an earlier bind for an unsupported type may have
         * hidden it. For example, type "3" gets last, eng and heb; type "1" adds fre and vil; type
         * "2" gets last, eng, heb and org.
         */
        public void bindBook(LearningPlan book) {
            final Context context = binding.getRoot().getContext();
            binding.cardView.setVisibility(View.VISIBLE);
            // The first button's label depends on whether the plan is archived.
            if (book.isArchived()) {
                binding.underlineButton1.setText(2131888146);
            } else {
                binding.underlineButton1.setText(2131886163);
            }

            if ("1".equals(book.type) || "3".equals(book.type)) {
                ArrayList<Option> options1 = new ArrayList<>();
                options1.add(new Option("last", 2131886455));
                options1.add(new Option("eng", 2131886353));
                options1.add(new Option("heb", 2131886413));
                if (!"3".equals(book.type)) {
                    options1.add(new Option("fre", 2131886391));
                    options1.add(new Option("vil", 2131888172));
                }
                // The old listener is detached while the new adapter and the stored choice are
                // applied, so it cannot write the preference during the reset; the new listener is
                // attached last.
                binding.spinner.setOnItemSelectedListener(null);
                OptionAdapter adapter1 = new OptionAdapter(context, options1);
                binding.spinner.setAdapter(adapter1);
                String synopsisLang = LanguageSettings.getLanguagePreference(context, 1, false);
                int idx = CollectionUtils.indexOfMatch(options1, (o) -> matchesCodeFirst(synopsisLang, (Option) o));
                // Position 0 already shows after setAdapter, so setSelection is only called for a
                // later match and any result of 0 or less leaves the first option. For example, a
                // stored "heb" gives index 2.
                if (idx > 0) {
                    binding.spinner.setSelection(idx);
                }
                binding.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the chosen option's code in preference slot 1, using the context
                        // captured by this bind.
                        Option item = (Option) binding.spinner.getItemAtPosition(position);
                        if (item != null) {
                            String shiurLang = item.getValue();
                            LanguageSettings.setLanguagePreference(context, 1, false, shiurLang);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else if ("2".equals(book.type)) {
                // Type "2" builds its own list, reads and writes preference slot 2, and matches
                // the stored code with the second matcher.
                ArrayList<Option> options1 = new ArrayList<>();
                options1.add(new Option("last", 2131886455));
                options1.add(new Option("eng", 2131886353));
                options1.add(new Option("heb", 2131886413));
                options1.add(new Option("org", 2131886711));
                OptionAdapter adapter1 = new OptionAdapter(context, options1);
                binding.spinner.setAdapter(adapter1);

                String currentLang = LanguageSettings.getLanguagePreference(context, 2, false);
                int idx = CollectionUtils.indexOfMatch(options1, (o) -> matchesCodeSecond(currentLang, (Option) o));
                if (idx > 0) {
                    binding.spinner.setSelection(idx);
                }
                binding.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Option item = (Option) binding.spinner.getItemAtPosition(position);
                        if (item != null) {
                            String newLang = item.getValue();
                            LanguageSettings.setLanguagePreference(context, 2, false, newLang);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // Any type other than "1", "2" or "3", null included, hides the card.
                binding.cardView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Implements a class to manage display of strings for a spinner.
     */

    private static class OptionAdapter extends ArrayAdapter<Option> {

        /**
         * Backing list for getItem and getCount; these overrides supply every row, since no items
         * are ever added to the ArrayAdapter itself.
         */
        private final ArrayList<Option> options;

        OptionAdapter(Context context, ArrayList options) {
            super(context, 2131493202);
            this.options = options;
        }

        @Override
        public Option getItem(int position) {
            return options.get(position);
        }

        @Override
        public int getCount() {
            return AppUtils.sizeOf(options);
        }

        @Override
        public View getDropDownView(int position, View itemView, ViewGroup parent) {
            return createView(position, itemView, parent, true);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            return createView(position, itemView, parent, false);
        }

        /**
         * Reuses a recycled view when one is given; otherwise it inflates the drop-down layout or
         * the closed-spinner layout. Both layouts need a TextView as their root because the view
         * is cast directly. The text is the option's label resolved against the view's context.
         */
        private View createView(int position, View itemView, ViewGroup parent, boolean forDropDown) {
            if (itemView == null) {
                Context context = parent.getContext();
                int layout = (forDropDown ? 2131493202 : 2131493206);
                itemView = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            TextView v = (TextView) itemView;
            v.setText(options.get(position).getLabel(itemView.getContext()));
            return v;
        }
    }
}
