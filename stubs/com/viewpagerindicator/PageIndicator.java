// Stand-in for Jake Wharton's ViewPagerIndicator (com.viewpagerindicator, Apache-2.0), which no
// registry serves as a jar: only the members this app calls, drawn with plain TextViews.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
