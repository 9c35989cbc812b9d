/*
 * A pager adapter whose pages are plain views. instantiateItem adds the view from createView to
 * the container and returns the view itself as the page key. destroyItem runs the removeView hook
 * before detaching the view.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class PagerViewAdapter extends PagerAdapter {

	public abstract View createView(int position, ViewGroup container);
	protected void removeView(ViewGroup container, int position, View view) {
		
	}
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View)object;
		removeView(container, position, v);
		container.removeView(v);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		View v = createView(position, container);
		container.addView(v);
		return v;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

}
