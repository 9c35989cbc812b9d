/*
 * Connects the reader's web view to native code in both directions. Methods marked
 * @JavascriptInterface are entered from page script. Each one stops before posting anything if
 * destroy() has run; otherwise it posts its work through the Handler built in the constructor, so
 * the view, reader, popup and activity are touched on that Handler's thread. The call* methods go
 * the other way: they assemble script text and pass it to evaluate, which hands it to the view.
 * Several of them build calls to NATIVE_INTERFACE methods named like the annotated ones here.
 * Their arguments are written as page expressions such as phraseY('id'), so the page works out
 * positions before the values come back.
 */
package reader.js;

import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.data.ContentHelper;
import app.db.BaseModel;
import app.model.PersonRecord;
import app.model2.BookmarkRecord;
import app.model2.Phrase;
import app.model2.PopUpStyle;
import app.sync.CloudSync;
import app.sync.HttpRequest;
import R.AppLog;
import R.AppUtils;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PopUpHTMLView;
import com.dormedex.digitallibrary.ReaderFragment;
import com.dormedex.digitallibrary.leaf.LeafPagingWebViewPopUpHolder;
import com.dormedex.digitallibrary.leaf.LeafVerticalWebViewPopUpHolder;
import com.zenrirex.siddurlib.DramebexSettings;
import com.zenrirex.web.ApiClient;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.PagingWebView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * JavaScript interface to the WebView
 */
public class JSInterface {
	/**
	 * Set to null by destroy(). Each bridge method tests it first, and that test is how calls
	 * arriving after teardown are dropped.
	 */
	private CustomWebView webView;
	private MainActivity activity;
	private ReaderFragment reader;
	private PopUpHTMLView popUp;
	private Handler handler;

	public JSInterface(CustomWebView webView, MainActivity activity, ReaderFragment readerFragment, PopUpHTMLView popUp) {
		this.webView = webView;
		this.activity = activity;
		this.reader = readerFragment;
		this.popUp = popUp;
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// that thread must have a Looper and all posted work runs there.
		handler = new Handler();
	}

	/**
	 * The call* methods send their script through here, and callJS is passed unchanged to
	 * runJavascript.
	 */
	private void evaluate(String js, boolean callJS) {
		webView.runJavascript(js, callJS);
	}

	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
						// Locale.US keeps the four hex digits in ASCII whatever the device locale.
						sb.append(String.format(Locale.US, "\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	@JavascriptInterface
	public void debug(final String message) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppLog.debug("LeafJavaScriptInterface", message);
			}
		});
	}

	/**
	 * Drops queued bridge work and releases the activity, fragment, view and popup. Afterwards
	 * every bridge method sees the null view and returns before touching handler, which is also
	 * null by then.
	 */
	public void destroy() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		activity = null;
		reader = null;
		webView = null;
		handler = null;
		popUp = null;
	}

	@JavascriptInterface
	public void determinePagesForPhrases(final String json, String s) {
		if (webView == null) {
			return;
		}
		// Hands the page's JSON result to the reader together with the view it came from.
		handler.post(new Runnable() {
			@Override
			public void run() {
				reader.handleJsonResult(webView, json);
			}
		});
	}

	@JavascriptInterface
	public void forceScrollCalled() {
		if (webView == null) {
			return;
		}
		// The cast in the posted task requires this view to be a PagingWebView.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((PagingWebView) webView).setForceCalledBack(true);
			}
		});
	}

	@JavascriptInterface
	public void handlePublicMishaberach(final String html) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (activity == null || webView == null) {
					return;
				}
				// Page script passes the placeholder's markup here. An empty value or the text
				// "undefined" leaves the page untouched.
				if (html != null && html.length() > 0 && !html.equals("undefined")) {
					// Add anyone who is on the list
					final int amt = DramebexSettings.getPublicMisheberachAmt(activity);
					// Names are fetched only when the device is online and the setting is on;
					// otherwise the placeholder stays as it is.
					if (AppUtils.isNetworkConnected(activity) && DramebexSettings.isPublicMisheberach(activity)) {
						CloudSync.getPublicMisheberachs(activity, amt, new ApiClient.ResponseCallback() {
							@Override
							public void finished(final ApiClient.ResponseHandler r) {
								// The callback arrives as the general handler type and is cast to
								// ApiResponse to reach the overload below.
								finished((HttpRequest.ApiResponse) r);
							}

							public void finished(final HttpRequest.ApiResponse r) {
								// The response can come back after destroy() or after the view
								// itself was destroyed, and either case drops it.
								if (webView == null || webView.isDestroyed()) {
									return;
								}
								if (r != null && !r.isError()) {
									final String data = r.getData();
									ArrayList<PersonRecord> items;
									try {
										// A body that is not a JSON array is logged, and the
										// placeholder is left in place.
										items = BaseModel.listFromJson(PersonRecord.class, new org.json.JSONArray(data));
									} catch (org.json.JSONException e) {
										AppLog.logException("JSInterface", e);
										return;
									}
									for (PersonRecord item : items) {
										String pF = ContentHelper.sanitizeText(item.getDisplayName(DramebexSettings.isPronunciationSet(activity)));
										// '{' is 0x7B, just past the ASCII letters, so a Latin
										// first letter gives class eng and a Hebrew one gives heb.
										// For "Sarah", 'S' is 0x53, so the class is eng.
										String lang = item.firstName.charAt(0) < '{' ? "eng" : "heb";
										// Each name becomes an li inserted before the placeholder,
										// so the names keep their list order.
										webView.runJavascript(String.format("$('li.public_mishaberach').before('<li class=\"%s\">%s</li>');", lang, pF), false);
									}
									// Removing the placeholder last keeps it available as the
									// insertion anchor for every name above.
									webView.runJavascript("$('li.public_mishaberach').remove();", true);
								} else {
									// An error or a null response goes to the activity's
									// onLinkResolved.
									activity.onLinkResolved(r);
								}
							}
						});
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void location(final String url) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppLog.debug("LOCATION: ", url);
				// An attached popup takes the URL first; the reader sees it only when this bridge
				// has no popup.
				if (popUp != null) {
					popUp.handleUrl(url, webView);
				} else if (reader != null) {
					reader.onLocationUrlChanged(url, webView);
				}
			}
		});
	}

	@JavascriptInterface
	public void myAppGetHTMLElementsAtPoint(final String tags, final String clazz) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppLog.debug("LeafJavaScriptInterface", "myAppGetHTMLElementsAtPoint: tags: " + tags + "   clazz:" + clazz);
				// With empty tags no selection menu is shown.
				if (!TextUtils.isEmpty(tags)) {
					reader.showSelectionMenu(webView, tags, clazz, null);
				}
			}
		});
	}

	@JavascriptInterface
	public void popUpHeight(final int popUpId, final int h) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the two popup-holder view types react; any other view ignores the height.
				if (webView instanceof LeafPagingWebViewPopUpHolder) {
					((LeafPagingWebViewPopUpHolder) webView).updatePopUpHeight(popUpId, h);
				} else if (webView instanceof LeafVerticalWebViewPopUpHolder) {
					((LeafVerticalWebViewPopUpHolder) webView).layoutVerticalPopUp(popUpId, h);
				}
			}
		});

	}

	@JavascriptInterface
	public void popUpWidth(final int popUpId, final int tabIndex, final int headerIndex, final int w) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Same dispatch as popUpHeight: the paging holder updates bounds and the vertical
				// holder lays out horizontally.
				if (webView instanceof LeafPagingWebViewPopUpHolder) {
					((LeafPagingWebViewPopUpHolder) webView).updatePopUpBounds(popUpId, tabIndex, headerIndex, w);
				} else if (webView instanceof LeafVerticalWebViewPopUpHolder) {
					((LeafVerticalWebViewPopUpHolder) webView).layoutHorizontalPopUp(popUpId, tabIndex, headerIndex, w);
				}
			}
		});

	}

	@JavascriptInterface
	public void recomputeHeight() {
		if (webView == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only views with JS height enabled ask the page again for its size.
				if (webView != null && webView.isJsHeightEnabled()) {
					webView.requestJsSize(true, false);
				}
			}
		});
	}

	/**
	 * Javascript wants WebView to Scroll to a certain position.
	 * @param x           x position, or 0 to use xOrig
	 * @param y           y position, or 0 to use yOrig
	 * @param enabled     "false" skips the scroll
	 * @param animate     1 to scroll animated, otherwise plain jump scroll
	 * @param onlyScrollIfOutOfView only scroll if the item is out of window
	 */
	@JavascriptInterface
	public void scroll(final double x, final double xOrig, final double xOffset, final double y, final double yOrig, final double yOffset, final String enabled,
					   final int animate, final int onlyScrollIfOutOfView) {
		if (webView == null) {
			return;
		}
		// Don't scroll
		if (enabled != null && enabled.equals("false")) {
			return;
		}
		// Only the exact text "false" in enabled cancels the scroll. Null or any other value, such
		// as the display value sent by callScrollToFootnote, lets the scroll go ahead.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					// Paging views move only horizontally and ignore y and onlyScrollIfOutOfView;
					// other views move only vertically.
					if (webView instanceof PagingWebView) {
						double offsetX = x;
						// A zero primary coordinate falls back to the original one, then the
						// offset is added. For example, x 0, xOrig 120 and xOffset 30 give 150 dp
						// before conversion.
						if (offsetX == 0 && xOrig != 0) {
							offsetX = xOrig;
						}
						offsetX += xOffset;
						int convertX = Math.round(AppUtils.dpToPx((float) offsetX, activity));
						((PagingWebView) webView).setScrollPosition(convertX, animate == 1, true);
					} else {
						// Convert the DP to PX
						double offsetY = y;
						if (offsetY == 0 && yOrig != 0) {
							offsetY = yOrig;
						}
						offsetY += yOffset;
						int convertY = Math.round(AppUtils.dpToPx((float) offsetY, activity));
						AppLog.debug("LeafJavaScriptInterface", String.format(Locale.US, "scroll: x:%f y:%f animate:%b convertX:%d", x, y, animate == 1, convertY));

						// With onlyScrollIfOutOfView 1, a target strictly inside the top 80% of
						// the viewport is left alone. With scrollY 1000 and height 500, any
						// convertY from 1001 to 1399 is skipped.
						if (onlyScrollIfOutOfView != 0 && convertY > webView.getScrollY() && convertY < webView.getScrollY() + (webView.getHeight() * 0.8)) {
							return;
						}
						// animate 1 uses flingTo; any other value jumps straight there.
						if (animate == 1) {
							webView.flingTo(0, convertY);
						} else {
							webView.scrollTo(0, convertY);
						}
					}
				}
			}
		});

	}

	@JavascriptInterface
	public void setJSSize(final int documentWidth, final int atScrollRange, final int documentHeight,
						   final int windowWidth, final int windowHeight, final int lastPost) {
		// This is logged before the null check, so calls made after destroy() still leave a log
		// line.
		AppLog.debug("LeafJavaScriptInterface", "setJSSize(documentWidth:" + documentWidth + ", atScrollRange:"
				+ atScrollRange + ", documentHeight:" + documentHeight + ", windowWidth:" + windowWidth + ", windowHeight:" + windowHeight
				+ ", lastPost:" + lastPost);
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.updateJsSize(documentWidth, atScrollRange, documentHeight, windowWidth, windowHeight, lastPost);
				}
			}
		});

	}

	@JavascriptInterface
	public void setUpRibbon(final String currentPIds, final int hasCurrent, final int currentPindex, final int lastPindex) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppLog.debug("LeafJavaScriptInterface", String.format(Locale.US, "setUpRibbon currentPindex:%d lastPindex:%d", currentPindex, lastPindex));
				// hasCurrent arrives as an int, and only 1 counts as true.
				reader.updateRibbon(currentPIds, hasCurrent == 1, currentPindex, lastPindex);
			}
		});

	}

	@JavascriptInterface
	public void showBNH(final int popUpId, final int pageX, final int pageY, final int scrollX, final String bNHtarget) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				reader.showPopUpForLink(webView, popUpId, pageX, pageY, scrollX, bNHtarget);
			}
		});

	}

	@JavascriptInterface
	public void syncScroll(final String phraseId, final int y) {
		// Unlike the other bridge methods, this one also requires handler and reader to be
		// present.
		if (webView == null || handler == null || reader == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (reader != null && webView != null) {
					// Scroll to the phrase
					reader.scrollToPhrase(webView, phraseId, y);
				}
			}
		});
	}

	@JavascriptInterface
	public void testPhraseForQuickScroll(final int y, final int animate, final String html) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Markup from the phrase element selects the phrase at y. An empty value or
				// "undefined" falls back to a quick scroll to y, which is animated only when
				// animate is 1.
				if (html != null && html.length() != 0 && !AppUtils.nullSafeEquals(html, "undefined")) {
					reader.selectPhraseAt(y);
				} else {
					reader.quickScrollTo(y, animate == 1);
				}
			}
		});

	}

	@JavascriptInterface
	public void toast(final String messageT) {
		if (webView == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, messageT, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void callScroll(String xString, String yString, String enabled, boolean animate, boolean onlyScrollIfOutOfView) {
		// Zero original coordinates and zero offsets make scroll() use x and y as given.
		callScroll(xString, "0", "0", yString, "0", "0", enabled, animate, onlyScrollIfOutOfView);
	}

	public void callClearHighlightPhrase(String phraseId, String value) {
		evaluate("clear_highlight_phrase('" + phraseId + "','" + value + "')", true);
	}

	public void callDeterminePagesForPhrases() {
		boolean rtl = false;
		// Only a paging view can report right-to-left; every other view sends false.
		if (webView instanceof PagingWebView) {
			rtl = ((PagingWebView) webView).isRTL();
		}
		String js = String.format("determinePagesForPhrases(%s)", rtl ? "true" : "false");
		evaluate(js, false);
	}

	public void callHandlePublicMishaberach() {
		// The page reads the markup of the .public_mishaberach element and passes it to
		// NATIVE_INTERFACE.handlePublicMishaberach.
		evaluate("NATIVE_INTERFACE.handlePublicMishaberach($('.public_mishaberach').html())", false);
	}

	public void callHighlightDelete(BookmarkRecord highlightRecord, ReaderFragment readerFragment) {
		// Nothing is sent unless there is a bookmark id to unhighlight.
		if (highlightRecord != null && highlightRecord.bookmarkId != null) {
			String js = String.format("highlight_unhighlight('%s');", highlightRecord.bookmarkId);
			evaluate(js, true);
		}
	}

	public void callHighlightFootnote(String id, String colorString, String text) {
		// Passing clear as true removes earlier footnote highlights before highlighting this one.
		callHighlightFootnoteMultiple(id, colorString, text, true);
	}

	public void callHighlightFootnoteMultiple(String id, String colorString, String text, boolean clear) {
		// Clearing is sent before the highlight so it cannot erase the new one, and the same flag
		// is also passed to the page function.
		if (clear) {
			evaluate("clear_footnotes()", false);
		}
		evaluate("highlight_footnote_multiple('" + id + "','" + colorString + "','" + escapeJs(text) + "', "
				+ (clear ? "true" : "false") + ")", true);
	}

	public void callHighlightHighlight(String phraseId, String bookmarkId, int color, String bookmarkColorId, String bookmarkText, ReaderFragment fragment) {
		String method = "highlight_highlight";
		// An id containing -fn- switches to the footnote variant of the page function.
		if (phraseId != null && phraseId.contains("-fn-")) {
			method = "highlight_highlight_footnote";
		}
		// An id with a colon names a range such as p1:p4. getItemsBetween expands it, and each
		// item gets its own call with the same bookmark data.
		if (phraseId != null && phraseId.contains(":")) {
			ArrayList<PopUpStyle> results = fragment.getItemsBetween(phraseId);
			for (PopUpStyle result : results) {
				String js = String.format(method + "('%s','%s',%d,'%s','%s');", result.id, bookmarkId, color, bookmarkColorId, escapeJs(bookmarkText));
				evaluate(js, true);
			}
		} else {
			String js = String.format(method + "('%s','%s',%d,'%s','%s');", phraseId, bookmarkId, color, bookmarkColorId, escapeJs(bookmarkText));
			evaluate(js, true);
		}
	}

	public void callHighlightNote(String noteId, int noteColor, String noteIcon, String noteText) {
		if (noteId != null && noteId.contains(":")) {
			// A range id is cut to its first part, so for p3:p7 the note lands on p3. The -fn-
			// test below then looks only at that part.
			String[] items = AppUtils.splitStringOrEmpty(noteId, ":");
			noteId = (String) AppUtils.getArrayFirst(items);
		}
		String method = "highlight_note";
		if (noteId != null && noteId.contains("-fn-")) {
			method = "highlight_note_footnote";
		}

		// The icon name gets .png appended, so pin becomes pin.png, and Locale.US keeps the color
		// number in ASCII digits.
		String js = String.format(Locale.US, "%s('%s',%d,'%s.png', '%s');", method, noteId, noteColor, noteIcon, escapeJs(noteText));
		evaluate(js, true);
	}

	public void callHighlightPhrase(String phraseId, String colorString, String text) {
		evaluate("highlight_phrase('" + phraseId + "','" + colorString + "','" + escapeJs(text) + "')", true);
	}

	public void callHighlightPhrase(String phraseId) {
		// A null id first clears footnote highlights; highlight_phrase is sent in both cases.
		if (phraseId == null) {
			evaluate("clear_footnotes()", false);
		}
		evaluate("highlight_phrase('" + phraseId + "')", true);
	}

	public void callHighlightPhraseMultiple(String css, String phraseId, String text, boolean clear) {
		if (clear) {
			evaluate("clear_footnotes()", false);
		}
		evaluate("highlight_phrase_multiple('" + css + "','" + phraseId + "','" + escapeJs(text) + "', "
				+ (clear ? "true" : "false") + ")", true);
	}

	public void callMyAppGetHTMLElementsAtPoint(int x, int y) {
		// Coordinates are sent as given. The NoConvert and RTL variants below call differently
		// named page functions with the same arguments.
		evaluate("MyAppGetHTMLElementsAtPoint(" + x + "," + y + ");", false);
	}

	public void callMyAppGetHTMLElementsAtPointNoConvert(int x, int y) {
		evaluate("MyAppGetHTMLElementsAtPointNoConvert(" + x + "," + y + ");", false);
	}

	public void callMyAppGetHTMLElementsAtPointRTL(int x, int y) {
		evaluate("MyAppGetHTMLElementsAtPointRTL(" + x + "," + y + ");", false);
	}

	public void callPopUpHeight(String popupId, String h) {
		// The arguments are inserted unquoted, so they can be page expressions that the page
		// evaluates before calling NATIVE_INTERFACE.popUpHeight.
		String js = String.format("NATIVE_INTERFACE.popUpHeight(%s,%s)", popupId, h);
		evaluate(js, false);
	}

	public void callPopUpWidth(String popupId, String tabIndex, String headerIndex, String w) {
		String js = String.format("NATIVE_INTERFACE.popUpWidth(%s,%s,%s,%s)", popupId, tabIndex, headerIndex, w);
		evaluate(js, false);
	}

	public void callReloadImages() {
		evaluate("reloadImages()", true);
	}

	public void callScroll(String x, String xOrig, String y, String yOrig, String enabled, boolean animate, boolean onlyScrollIfOutOfView) {
		callScroll(x, xOrig, "0", y, yOrig, "0", enabled, animate, onlyScrollIfOutOfView);
	}

	public void callScroll(String x, String xOrig, String xOffset, String y, String yOrig, String yOffset, String enabled, boolean animate, boolean onlyScrollIfOutOfView) {
		// Every value is inserted unquoted, so each one is a page expression evaluated before
		// NATIVE_INTERFACE.scroll receives the results. The booleans become 1 or 0 to match the
		// int parameters of scroll().
		String js = String.format(Locale.US, "NATIVE_INTERFACE.scroll(%s,%s,%s,%s,%s,%s,%s,%d,%d)", x, xOrig, xOffset, y, yOrig, yOffset, enabled, animate ? 1 : 0, onlyScrollIfOutOfView ? 1 : 0);
		evaluate(js, false);
	}

	public void callScrollToFootnote(String phraseId, boolean animate) {
		callScrollToFootnote(phraseId, animate, false);
	}

	public void callScrollToFootnote(String phraseId, boolean animate, boolean onlyScrollIfOutOfView) {
		// Any -anchor text is removed so both the element and its anchor can be named: fn12-anchor
		// becomes fn12, and the anchor is then fn12-anchor.
		int idx = phraseId.indexOf("-anchor");
		if (idx != -1) {
			phraseId = phraseId.replace("-anchor", "");
		}
		// The element's CSS display value is passed as enabled.
		String js = String.format("$('#%s').css(\"display\")", phraseId);
		// The anchor positions go in as the original coordinates, so scroll() falls back to the
		// anchor when the footnote's own position is 0.
		callScroll(String.format("phraseX('%s')", phraseId), String.format("phraseX('%s-anchor')", phraseId),
				String.format("phraseY('%s')", phraseId), String.format("phraseY('%s-anchor')", phraseId), js, animate, onlyScrollIfOutOfView);
	}

	public void callScrollToPhrase(String phraseId, boolean animate) {
		callScrollToPhrase(phraseId, animate, false);
	}

	public void callScrollToPhrase(String phraseId, boolean animate, boolean onlyScrollIfOutOfView) {
		if (phraseId == null) {
			return; // Nothing to scroll too
		}
		String js = String.format("phraseIsVisible('%s')", phraseId);
		// In right-to-left paging, phraseWidth is sent as the x offset, so the target is phraseX
		// plus the phrase's width rather than its left edge.
		if (webView instanceof PagingWebView && ((PagingWebView) webView).isRTL()) {
			callScroll(String.format("phraseX('%s')", phraseId), "0", String.format("phraseWidth('%s')", phraseId),
					String.format("phraseY('%s')", phraseId), "0", "0", js, animate, onlyScrollIfOutOfView);
		} else {
			callScroll(String.format("phraseX('%s')", phraseId), String.format("phraseY('%s')", phraseId), js, animate, onlyScrollIfOutOfView);
		}
	}

	/**
	 * Scrolls to the phrase, with its Y position reduced by the given offset.
	 */
	public void callScrollToPhrase(String phraseId, boolean animate, int offset) {
		String phrasePath = String.format("phraseIsVisible('%s')", phraseId);
		// The subtraction happens in the page, so phraseY 400 with offset 50 scrolls toward 350
		// dp. The last argument is fixed to true, so a vertical view skips targets already in
		// view.
		callScroll(String.format("phraseX('%s')", phraseId),
				String.format(Locale.US, "phraseY('%s') - %d", phraseId, offset), phrasePath, animate, true);
	}

	public void callSetUpRibbonForEpub(int X, int SH, int popUpHeight, String currentPids, int hasCurrent) {
		// The first script loop picks the first paragraph right of X and below SH as
		// currentPindex. The second loop finds the first paragraph right of X plus popUpHeight and
		// stores the index before it as lastPindex. With X 1000 and popUpHeight 600, a first match
		// at index 9 in the second loop gives lastPindex 8. When a loop finds nothing, its window
		// variable keeps its old value.
		String js = "$('p').each(function(index){if($(this).offset().left>" + X
				+ "&&$(this).offset().top>" + SH + "){window.currentPindex=index;return false;};});"
				+ "$('p').each(function(index) { if ($(this).offset().left > " + (X + popUpHeight) + " && $(this).offset().top > " + SH + ") { window.lastPindex=index-1; return false }; });"
				+ "window.NATIVE_INTERFACE.setUpRibbon('" + currentPids + "',"
				+ hasCurrent + ",window.currentPindex,window.lastPindex)";
		evaluate(js, false);
	}

	public void callShowBNH(String targetRect, String x, String y, String scrollX, String bNHtarget) {
		// Only bNHtarget is quoted; the other values go in as page expressions.
		String js = String.format("NATIVE_INTERFACE.showBNH(%s,%s,%s,%s,'%s');", targetRect, x, y, scrollX, bNHtarget);
		evaluate(js, false);
	}

	public void callSyncScroll() {
		int X;
		String x = "left";
		String gtlt = ">";
		if (webView instanceof PagingWebView) {
			if (((PagingWebView) webView).isRTL()) {
				// For right-to-left, the page's right edge (scrollX plus page width) goes through
				// leftToRtlOffset, and the comparison flips to <, so the first phrase left of that
				// point is picked.
				X = AppUtils.pxToDp((float) ((PagingWebView) webView).leftToRtlOffset(webView.getScrollX() + ((PagingWebView) webView).getPageWidth()), activity);
				gtlt = "<";
			} else {
				X = AppUtils.pxToDp(webView.getScrollX(), activity);
			}
		} else {
			// Vertical views compare each phrase's top with the scroll position in dp.
			X = AppUtils.pxToDp(webView.getScrollY(), activity);
			x = "top";
		}
		// The page picks the first non-empty SPAN.phrase past X, keeps its id in
		// window.currentPid, and reports that id with its offset to syncScroll. If no phrase
		// passes the test, currentPid keeps its earlier value.
		String js = String.format(Locale.US, "$('SPAN.phrase').each(function(index) { if ($(this).html().length && $(this).offset().%s %s %d) { window.currentPindex=index; window.currentPid = $(this).prop('id'); return false }; }); NATIVE_INTERFACE.syncScroll(window.currentPid,$('#'+window.currentPid).offset().%s);", x, gtlt, X, x);
		evaluate(js, false);
	}

	public void callTempHighlightPhrase(String phraseId, int color, ReaderFragment readerFragment) {
		ArrayList<String> phraseIds = new ArrayList<>();
		// Range ids expand through getItemsBetween, as in callHighlightHighlight.
		if (phraseId != null && phraseId.contains(":")) {
			ArrayList<PopUpStyle> results = readerFragment.getItemsBetween(phraseId);
			for (PopUpStyle result : results) {
				phraseIds.add(result.id);
			}
		} else {
			phraseIds.add(phraseId);
		}
		// All the calls go out together in one evaluate.
		StringBuilder builder = new StringBuilder();
		for (String s : phraseIds) {
			builder.append(String.format(Locale.US, "temp_highlight_phrase('%s',%d);", s, color));
		}
		// A range with no items produces no script at all.
		if (builder.length() > 0) {
			evaluate(builder.toString(), true);
		}
	}

	/**
	 * Convert offset to a phrase
	 */
	public void callTestPhraseForQuickScroll(Phrase phrase, int offset, boolean animate) {
		// offset is passed as y, and $('#id').html() supplies the phrase's markup, which
		// testPhraseForQuickScroll uses to choose between selecting and quick-scrolling.
		String js = String.format(Locale.US, "NATIVE_INTERFACE.testPhraseForQuickScroll(%d,%d,($('#%s').html()))", offset, animate ? 1 : 0, phrase.id);
		evaluate(js, false);
	}
}
