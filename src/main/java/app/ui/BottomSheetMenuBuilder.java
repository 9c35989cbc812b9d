/*
 * Builds and shows a bottom-sheet dialog listing menu items, each with a title and an optional
 * subtitle. Callers add items and set a click listener, then call show. show inflates the content
 * layout, fills its list through MenuAdapter and opens a MenuDialog whose width is held to the
 * smaller of the screen width and 448 dp. A tap passes the item's id and tag to the listener, then
 * dismisses the dialog. The builder's item list is passed to the adapter by reference, not copied.
 */
package app.ui;

import R.AppLog;
import R.AppUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenrirex.rblibv2.R;

import java.util.ArrayList;

/**
 * This class wraps the logic to show a bottom sheet menu with selectable items.
 */
public class BottomSheetMenuBuilder
{
    private final Context context;
    private final int layoutRes;
    private final ArrayList<MenuItem2> items;
    /**
     * Fixed in the constructor as the smaller of the screen width in pixels and 448 dp in pixels.
     * For example, a 1080 px screen at density 3 gives min(1080, 1344) = 1080.
     */
    private final int maxWidth;
    /**
     * Row layout for each item; the constructor sets it to the two-line item layout.
     */
    private int itemLayoutRes;
    /**
     * When true, show raises the sheet's peek height to 1000 px.
     */
    private boolean expandable;
    /**
     * The item whose id equals this value is drawn bold; null marks no item.
     */
    private Integer selectedId;
    private OnMenuItemClickListener itemListener;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Shown only when non-empty and when the content layout has a text1 view.
     */
    private CharSequence title;

    public BottomSheetMenuBuilder(final Context context, final int layoutRes)
    {
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = new ArrayList<>();
        this.itemLayoutRes = R.layout.view_bottom_sheet_item_twoline;

        final int defaultMaxWidth = AppUtils.dpToPx(448, context);
        // Reads the display width in pixels through the window manager service.
        final Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        this.maxWidth = Math.min(displayMetrics.widthPixels, defaultMaxWidth);
    }

    public BottomSheetMenuBuilder(final Context context)
    {
        this(context, R.layout.view_bottom_sheet_menu);
    }

    public BottomSheetMenuBuilder addItemByTitleRes(final int id, final int title)
    {
        // A subtitle of -1 means no subtitle, and the tag is null.
        return addItemByRes(id, title, -1, null);
    }

    public BottomSheetMenuBuilder addItemByRes(final int id, final int title, final int subtitle, final Object tag)
    {
        // -1 skips the subtitle lookup and leaves it null, which later hides the item's second
        // text line.
        return addItem(id, this.context.getString(title), subtitle != -1 ? this.context.getString(subtitle) : null, tag);
    }

    public BottomSheetMenuBuilder addItem(final int id, final String title, final String subtitle, final Object tag)
    {
        final MenuItem2 item = new MenuItem2(id, title, subtitle, tag);
        // List order is display order and also the click position. Duplicate ids are allowed, and
        // each duplicate shows as its own row.
        this.items.add(item);
        return this;
    }

    public BottomSheetMenuBuilder setOnItemClickListener(final OnMenuItemClickListener listener)
    {
        this.itemListener = listener;
        return this;
    }

    public void show()
    {
        // With no items nothing is shown; only an error is logged.
        if (this.items.isEmpty())
        {
            Log.e("BottomSheetMenuBuilder", "No Items");
            return;
        }

        final MenuDialog dialog = new MenuDialog(this.context, this.maxWidth);

        final LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated without a parent; setContentView attaches it to the dialog later.
        final View contentView = inflater.inflate(this.layoutRes, null);

        if (!TextUtils.isEmpty(title))
        {
            final TextView viewTitle = (TextView) contentView.findViewById(android.R.id.text1);
            if (viewTitle != null)
            {
                viewTitle.setVisibility(View.VISIBLE);
                viewTitle.setText(title);
            }
        }

        // The content layout must contain a ListView with the id android.R.id.list.
        final ListView listView = (ListView) contentView.findViewById(android.R.id.list);
        listView.setAdapter(new MenuAdapter(this.items, this.itemLayoutRes, null, selectedId));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id)
            {
                // The click position indexes items directly, because the adapter shows every item
                // in list order.
                final MenuItem2 item = items.get(position);
                if (itemListener != null)
                {
                    itemListener.onItemClick2(item.itemId, item.tag);
                }
                // The dialog is dismissed after every tap, whether or not a listener is set.
                dialog.dismiss();
            }
        });
        // The content must be attached first, because the sheet container is only its parent once
        // setContentView has run.
        dialog.setContentView(contentView);
        if (this.expandable)
        {
            try
            {
                // BottomSheetBehavior.from throws when the parent's layout params carry no such
                // behavior. The catch logs it, and the sheet keeps its default peek height.
                final BottomSheetBehavior bs = BottomSheetBehavior.from((View) contentView.getParent());
                bs.setPeekHeight(1000);
            }
            catch (final Exception E)
            {
                AppLog.logTaggedException("BottomSheetMenuBuilder", E);
            }
        }

        // Listeners are attached only when set, leaving the dialog's own behaviour otherwise.
        if (this.dismissListener != null)
        {
            dialog.setOnDismissListener(this.dismissListener);
        }

        if (this.cancelListener != null)
        {
            dialog.setOnCancelListener(this.cancelListener);
        }
        dialog.show();
    }

    public interface MenuFilter
    {
    }

    public interface OnMenuItemClickListener
    {
        void onItemClick2(int itemId, Object tag);
    }

    /**
     * Immutable menu entry; a null subtitle hides the second text line.
     */
    public static class MenuItem2
    {
        public final int itemId;
        public final String itemTitle;
        public final String itemSubtitle;
        public final Object tag;

        public MenuItem2(final int itemId, final String itemTitle, final String itemSubtitle, final Object tag)
        {
            this.itemId = itemId;
            this.itemTitle = itemTitle;
            this.itemSubtitle = itemSubtitle;
            this.tag = tag;
        }
    }

    private static class MenuAdapter extends BaseAdapter
    {
        private final ArrayList<MenuItem2> items;
        private final int layoutRes;
        private final Integer selectedId;

        MenuAdapter(final ArrayList<MenuItem2> items, final int layoutRes, final MenuFilter filter, final Integer selectedId)
        {
            this.items = items;
            this.layoutRes = layoutRes;
            this.selectedId = selectedId;
        }

        @Override
        public MenuItem2 getItem(final int position)
        {
            return this.items.get(position);
        }

        @Override
        public int getCount()
        {
            return AppUtils.sizeOf(this.items);
        }

        @Override
        public long getItemId(final int position)
        {
            // Positions double as ids; the click handler looks items up by position, not by this
            // id.
            return position;
        }

        @Override
        public View getView(final int position, View convertview, final ViewGroup parent)
        {
            // Rows are recycled. Every branch below resets the title and the subtitle visibility,
            // so a reused row never keeps an earlier item's text.
            if (convertview == null)
            {
                final LayoutInflater li = LayoutInflater.from(parent.getContext());
                convertview = li.inflate(this.layoutRes, parent, false);
            }

            final TextView textView = (TextView) convertview.findViewById(android.R.id.text1);
            final TextView textView2 = (TextView) convertview.findViewById(android.R.id.text2);

            final MenuItem2 item = getItem(position);
            if (item != null)
            {
                if (textView != null)
                {
                    // selectedId is unboxed for the comparison, so values are compared, not
                    // references.
                    if (selectedId != null && item.itemId == selectedId)
                    {
                        final SpannableStringBuilder builder = new SpannableStringBuilder().append(item.itemTitle);
                        // The bold span covers the whole title, from 0 to its length.
                        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
                        textView.setText(builder);
                    }
                    else
                    {
                        textView.setText(item.itemTitle);
                    }
                }

                if (textView2 != null)
                {
                    if (item.itemSubtitle == null)
                    {
                        // GONE removes the line from the layout, so single-line items leave no
                        // blank space.
                        textView2.setVisibility(View.GONE);
                    }
                    else
                    {
                        textView2.setVisibility(View.VISIBLE);
                        textView2.setText(item.itemSubtitle);
                    }
                }
            }
            return convertview;
        }
    }

    private static class MenuDialog extends BottomSheetDialog
    {
        private final int width;

        public MenuDialog(final Context context, final int width)
        {
            super(context);
            this.width = width;
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            try
            {
                final Window window = getWindow();
                // The window width is set after super.onCreate, with the height matching the
                // parent. Any failure is logged and the default width stays.
                window.setLayout(this.width, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            catch (final Exception E)
            {
                AppLog.logException(E);
            }
        }
    }
}
