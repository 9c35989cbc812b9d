/*
 * A single-method callback that receives the view that was clicked.
 */
package app.ui;

import android.view.View;

public interface ViewClickListener {
	void onClick(View view);
}
