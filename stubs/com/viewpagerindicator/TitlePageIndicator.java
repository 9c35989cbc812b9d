// Stand-in for ViewPagerIndicator's TitlePageIndicator (see PageIndicator): shows the current
// page's title between the previous and next titles; a tap on the centre title is reported.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Three TextViews stand in here for the library's single custom-drawn view, so the titles neither
 * slide during a scroll nor clip at the edges.
 */
public class TitlePageIndicator extends LinearLayout implements PageIndicator {

    public interface OnCenterItemClickListener {
        void onCenterItemClick(int position);
    }

    private final TextView previous;
    private final TextView center;
    private final TextView next;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private OnCenterItemClickListener centerListener;
    private int currentPage;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        previous = addTitle(context, 0.5f);
        center = addTitle(context, 1f);
        next = addTitle(context, 0.5f);
        previous.setOnClickListener(v -> { if (viewPager != null && currentPage > 0) viewPager.setCurrentItem(currentPage - 1); });
        next.setOnClickListener(v -> { if (viewPager != null) viewPager.setCurrentItem(currentPage + 1); });
        center.setOnClickListener(v -> { if (centerListener != null) centerListener.onCenterItemClick(currentPage); });
    }

    private TextView addTitle(Context context, float weight) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setPadding(8, 8, 8, 8);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return text;
    }

    public CharSequence getTitle(int position) {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) return "";
        CharSequence title = adapter.getPageTitle(position);
        return title == null ? "" : title;
    }

    /** The title shown in the middle, that of the current page. */
    public CharSequence getCenterTitle() {
        return center.getText();
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.centerListener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) return;
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        // A pager with no adapter is accepted here and shows empty titles, whereas the library's
        // setViewPager throws IllegalStateException for it.
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
        viewPager.setCurrentItem(item);
        currentPage = item;
        notifyDataSetChanged();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        previous.setText(getTitle(currentPage - 1));
        center.setText(getTitle(currentPage));
        next.setText(getTitle(currentPage + 1));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        notifyDataSetChanged();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
