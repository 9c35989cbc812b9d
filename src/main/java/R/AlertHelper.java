/*
 * Static UI helpers for an activity's views: measuring the screen, tinting drawables, hiding or
 * showing the soft keyboard, deciding whether an editor action counts as a submit, saving and
 * restoring a scroll view's offset in a Bundle, scaling a view tree by one factor, and building
 * simple alert dialogs. The scaling methods form a chain. scaleWhenReady waits for a layout pass
 * in which both views have a size, then calls scaleToFit, which picks a single factor and hands it
 * to the recursive scaleView. saveScrollPosition and restoreScrollPosition find each other's value
 * only when given the same key and bundle. Dialogs come in resource-id and String forms, and each
 * form leaves out any part that is unset.
 */
package R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenrirex.rblibv2.R;

@SuppressWarnings("unused")
public abstract class AlertHelper {
    
    /**
     * Returns the width and height in pixels. From API 30 (R) these come from the bounds of the
     * activity's current window metrics. Below that they come from the default display through the
     * deprecated getSize, which the annotation silences.
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Point size = new Point();
            size.x = bounds.width();
            size.y = bounds.height();
            return size;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }
    }

    /**
     * mutate gives the wrapped drawable its own state, so the tint does not spread to other
     * drawables loaded from the same resource. Callers must use the returned drawable, not the one
     * they passed in.
     */
    public static Drawable tintDrawable(Context ctx, Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped.mutate(), color);
        return wrapped;
    }

    /**
     * Does nothing when no view has focus. Any exception is swallowed, so hiding the keyboard
     * never fails the caller.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any ACTION_UP event returns false, so one key press is counted only once. DONE, GO, SEARCH
     * and SEND count on their own. IME_NULL counts only when it comes with an Enter key-down
     * event. Example: IME_NULL with KEYCODE_ENTER down gives true, and the matching up event gives
     * false.
     */
    public static boolean isSubmitKey(int actionId, KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        return (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                (actionId == EditorInfo.IME_NULL &&
                        event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
    }

    public static boolean isTablet(Context ctx) {
        // Reads the isTablet boolean resource, so the answer follows the resource qualifiers of
        // the current configuration. A null context gives false.
        return ctx != null && ctx.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * When the key was never saved, the view's current offset is used, so its position does not
     * change. scrollTo is posted, so it runs later from the view's queue rather than during this
     * call, which gives restored content a chance to be laid out first.
     */
    public static void restoreScrollPosition(final ScrollView scrollView, int key, Bundle state) {
        if (state != null && scrollView != null) {
            final int scrollY = state.getInt("ARG_SCROLL_" + key, scrollView.getScrollY());
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * Writes into the given bundle and returns that same bundle. If either argument is null, it
     * writes nothing and returns null. The key must match the one later passed to
     * restoreScrollPosition.
     */
    public static Bundle saveScrollPosition(ScrollView scrollView, int key, Bundle state) {
        if (state != null && scrollView != null) {
            state.putInt("ARG_SCROLL_" + key, scrollView.getScrollY());
            return state;
        }
        return null;
    }

    /**
     * Takes the smaller of the width and height ratios, so src fits inside target on both axes.
     * Example: src 1080x1920 and target 540x1200 give ratios 0.5 and 0.625, so the scale is 0.5.
     * src must already have a nonzero width and height, which scaleWhenReady waits for.
     */
    public static void scaleToFit(View src, View target) {
        float scale1 = (float) target.getWidth() / src.getWidth();
        float scale2 = (float) target.getHeight() / src.getHeight();
        float scale = Math.min(scale1, scale2);
        scaleView(src, scale);
    }

    /**
     * Multiplies these values on src and, recursively, on every child: fixed sizes, margins,
     * padding, text size and WebView text zoom. Results are truncated to ints, so at scale 0.5 a
     * width of 201 becomes 100. Calling it twice compounds the factor.
     */
    public static void scaleView(View src, float scale) {
        ViewGroup.LayoutParams params = src.getLayoutParams();
        if (params != null) {
            // MATCH_PARENT and WRAP_CONTENT are negative marker constants, not sizes, so
            // multiplying them would turn them into meaningless values.
            if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.width = (int) (params.width * scale);
            }
            if (params.height != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.height = (int) (params.height * scale);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                mlp.leftMargin = (int) (mlp.leftMargin * scale);
                mlp.rightMargin = (int) (mlp.rightMargin * scale);
                mlp.topMargin = (int) (mlp.topMargin * scale);
                mlp.bottomMargin = (int) (mlp.bottomMargin * scale);
            }
            // Setting the params back is what requests a new layout with the changed sizes and
            // margins.
            src.setLayoutParams(params);
        }
        src.setPadding((int) (src.getPaddingLeft() * scale),
                (int) (src.getPaddingTop() * scale),
                (int) (src.getPaddingRight() * scale),
                (int) (src.getPaddingBottom() * scale));

        if (src instanceof TextView) {
            TextView textView = (TextView) src;
            // getTextSize is in pixels, so the scaled size is applied in pixel units.
            // Flooring makes each pass slightly smaller.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(textView.getTextSize() * scale));
        }

        if (src instanceof WebView) {
            WebView webView = (WebView) src;
            // Text zoom is a percentage, so 100 at scale 0.5 becomes 50.
            webView.getSettings().setTextZoom((int) (webView.getSettings().getTextZoom() * scale));
        }

        if (src instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) src;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                scaleView(child, scale);
            }
        }
        src.invalidate();
    }

    /**
     * Waits for the first global layout in which both views have a nonzero size, scales rootView
     * to fit containerView once, then unregisters. When invalidate is true, rootView is also
     * redrawn and set VISIBLE on a later turn of its queue.
     */
    public static void scaleWhenReady(final View rootView, final View containerView, final boolean invalidate) {
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Makes sure the scale runs only once, even if the callback fires again before the
            // listener is removed.
            public boolean scaled;

            @Override
            public void onGlobalLayout() {
                if (!scaled && rootView.getWidth() > 0 && rootView.getHeight() > 0 && containerView.getWidth() > 0 && containerView.getHeight() > 0) {
                    scaled = true;
                    AppLog.debug("UiUtil", "Scale When Ready: onGlobalLayout()");
                    AppLog.debug("UiUtil", "rootView: " + rootView.getWidth());
                    AppLog.debug("UiUtil", "containerView: " + containerView.getWidth());
                    AlertHelper.scaleToFit(rootView, containerView);
                    if (invalidate) {
                        rootView.invalidate();
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                rootView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // The observer is fetched again because the one captured at registration may
                    // no longer be alive when layout finally happens.
                    ViewTreeObserver obs = rootView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * The work is posted, so focus, the keyboard request and selection run later from the view's
     * queue rather than during the caller's setup. SHOW_IMPLICIT asks for the keyboard without
     * forcing it. Selecting after focusing keeps the selection on the focused field.
     */
    public static void focusAndShowKeyboard(final Context context, final EditText et, final boolean selectAll) {
        et.post(new Runnable() {
            @Override
            public void run() {
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                }
                if (selectAll) {
                    et.selectAll();
                }
            }
        });
    }

    public static void showDialog(final Context ctx, int title, int msg, int positiveButton) {
        showDialog(ctx, title, msg, positiveButton, null);
    }

    /**
     * Only resource ids above 0 are set, so passing 0 leaves out the title, message or button. A
     * null listener still shows the button, which then only dismisses the dialog.
     */
    public static void showDialog(final Context ctx, int title, int message, int positiveButton, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title > 0) {
            builder.setTitle(title);
        }
        if (message > 0) {
            builder.setMessage(message);
        }
        if (positiveButton > 0) {
            builder.setPositiveButton(positiveButton, clickListener);
        }
        builder.create().show();
    }

    /** Same as showDialog with resource ids. */
    public static void showResDialog(final Context ctx, int title, int message, int positiveButton) {
        showDialog(ctx, title, message, positiveButton, null);
    }

    /**
     * Shows a dialog fragment unless the fragment manager has already saved its state (showing
     * then would throw); returns whether it was shown.
     */
    public static boolean show(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
        if (dialog == null || fragmentManager == null || fragmentManager.isStateSaved()) {
            return false;
        }
        dialog.show(fragmentManager, tag);
        return true;
    }

    public static void showDialog(final Context ctx, String title, String message, String positiveButton) {
        showDialog(ctx, title, message, positiveButton, null);
    }

    /**
     * A null part is left out, but an empty string is still set.
     */
    public static void showDialog(final Context ctx, String title, String message, String positiveButton, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, clickListener);
        }
        builder.create().show();
    }

    /**
     * Replaces the image with a tinted wrapper of its current drawable.
     */
    public static void tintImage(Context ctx, ImageView img, int color) {
        Drawable drawable = AlertHelper.tintDrawable(ctx, img.getDrawable(), color);
        img.setImageDrawable(drawable);
    }
}
