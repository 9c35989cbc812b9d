/*
 * Routes each performClick call to the stored click listener, if one is set, and never calls the
 * superclass performClick.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ProgramaticLearningPlanCheckbox extends LearningPlanCheckbox {
	private View.OnClickListener clickListener;

	public ProgramaticLearningPlanCheckbox(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performClick() {
		if (clickListener != null) {
			clickListener.onClick(this);
		}

		// Returns true even when no listener is set, so every click reports as handled.
		return true;
	}

	@Override
	public void setOnClickListener(@Nullable View.OnClickListener listener) {
		// Kept here because performClick calls it directly, and super still registers it so the
		// view stays clickable.
		clickListener = listener;
		super.setOnClickListener(listener);
	}

	public ProgramaticLearningPlanCheckbox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
