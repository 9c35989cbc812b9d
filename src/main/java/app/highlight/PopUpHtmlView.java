/*
 * Joins the pop-up content contract with JsHighlightView, so a pop-up web view can be reset,
 * scripted and highlighted like the reader's other views. Its signatures match Android WebView and
 * View calls for HTML loading, zoom, scroll, size and posting runnables, plus setup through
 * initialize and tap and render listener hooks.
 */
package app.highlight;

import app.ui.DragGestureListener;
import app.ui.ViewClickListener;

import android.webkit.WebSettings;

import com.dormedex.digitallibrary.AbstractPopUpView;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PopUpHTMLView;
import com.dormedex.digitallibrary.ReaderFragment;

public interface PopUpHtmlView extends AbstractPopUpView.PopUpContent, JsHighlightView {
     void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) ;
     /**
      * Redeclares the JsHighlightView accessor with the same return type.
      */
     @Override
     reader.js.JSInterface getJSInterface() ;
     void setBackgroundColor(int color) ;
     void setTextZoom(int zoom) ;
     int getScrollX();
     int getScrollY();
     int getHeight();
     boolean post(Runnable action);
     boolean postDelayed(Runnable action, long delayMillis);
     void initialize(MainActivity activity, ReaderFragment reader, PopUpHTMLView popupView);
     void setOnTapListener(final DragGestureListener tapListener);
     WebSettings getSettings();
     void setOnRenderListener(final ViewClickListener renderListener);
     void destroy();
     void getLocationOnScreen(int[] location);
     void setPageTitleLayout(android.view.View layout);
}
