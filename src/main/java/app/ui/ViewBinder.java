/*
 * Caches one binder per view in the view's tag, creating and binding it on the first request so
 * that later calls reuse it.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import app.callbacks.NoArgFunction;
import app.navigation.BaseFragment;
import R.AppLog;

public abstract class ViewBinder {
	private View view;
	
	public static ViewBinder getOrCreate(NoArgFunction binderActivator, Activity activity, BaseFragment fragment, View view) { 
	    Object t = view.getTag();
	    ViewBinder binder;
	    
	    if (t != null) {
	        try {
	            // A tag of another type is logged and then replaced by the new binder.
	            return (ViewBinder) t;
            }
	        catch (ClassCastException e) {
	            AppLog.logException(e);
            }
	    }
	    
	    binder = (ViewBinder)binderActivator.invoke();
	    binder.bind(activity, fragment, view);
	    view.setTag(binder);
	    return binder;
	}
	
    /**
     * Needs bind to have stored the view first.
     */
    public View findView(int viewId) {
        return this.view.findViewById(viewId);
    }
    
    protected void bind(Activity activity, BaseFragment fragment, View view) {
        this.view = view;
    }
}
