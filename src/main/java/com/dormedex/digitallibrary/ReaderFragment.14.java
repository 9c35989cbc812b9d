package com.dormedex.digitallibrary;

import R.AppLog;
import R.EventTracker;
import R.AppUtils;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.CenteredAutoResizeTextView;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PagingWebView;
import com.zenrirex.widget.RBSplitView;
import com.zenrirex.widget.TouchImageView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.data.TalmudParser;
import app.data.XPathQuery;
import app.highlight.JsHighlightView;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import app.model2.BookmarkRecord;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import java.util.ArrayList;

import org.json.JSONArray;

public class ReaderFragment extends AppFragment2
	{
	private ClickHandler clickListener;
	private String phraseRef;
	private Button shareButton;
	String currentTitle;
	boolean destroyed;
	private Button nextButton;
	private BookmarkRecord activeEntry;
	private Button backButton;
	private CenteredAutoResizeTextView titleText;
	private String[] dedicationLines;
	private Handler uiHandler;
	private TextView pageLabel;
	private XPathQuery.XmlDocument xml;
	private boolean canToggleNightMode;
	private JSONArray metaDataJson;
	private TextView subtitleView;
	private boolean isRightToLeft;
	private boolean fullscreen;
	private boolean isScrolling;
	private DraggableLinearLayout draggablePanel;
	private String bookName;
	private boolean isScrolling2;
	ViewGroup contentContainer;
	public ViewGroup headerView;
	String lastRef;
	public ContentValues currentValues;
	public PopUpHTMLView htmlPopUp;
	private boolean pendingScroll;
	private PopUpHTMLView secondaryPopUp;
	public PopUpBNHView bnhPopUp;
	private PopUpBNHView bnhPopUp2;
	private String contentId;
	RBSplitView splitView;
	private String contentId2;
	private View headerView2;
	String highlightPhraseId;
	private TouchImageView imageView;
	private ArrayList searchResults;
	private View anchorView;
	private ArrayList searchResults2;
	private View loadingView;
	private ArrayList linksList;
	public TalmudParser.PageMeta pageInfo;
	private View contentView;
	private ArrayList englishWords;
	private AutoImageButton dragToggleButton;
	private ArrayList bookmarks;
	public ArrayList footnotesList;
	private AutoImageButton imageButton;
	private ArrayList bookmarks2;
	private ArrayList filteredPhrases;
	private AutoImageButton imageNavUp;
	private ArrayList bookmarkItems;
	private AutoImageButton imageNavDown;
	private ArrayList bookmarks3;
	public ArrayList allPhrases;
	private AutoImageButton imageNavLeft;
	private ArrayList highlightList;
	private ArrayList highlightList2;
	private Button closeButton;
	private ArrayList pendingList;
	private View dividerView;
	private ArrayList commentsList;
	private String appFilePath;
	private View anchorView2;
	public boolean is3Part;
	public boolean inPreview;
	private String bookId;
	private ViewGroup popupContainer;
	public boolean forceReload;
	private JSONArray hebrewWords;
	PopUpHTMLView htmlPopUp2;
	public boolean autoSelect;
	PopUpBNHView bnhPopUp3;
	public boolean hasCommentary2;
	private View pageTopView;
	private CustomWebView webView;
	private boolean awaitingLoad;
	private View bodyView;
	private Long bookmarkId;
	private TextView statusText;
	public boolean showTranslation;
	private BroadcastReceiver metaDataReceiver;
	private Button confirmButton;
	private Button bookmarkButton;
	public boolean hasMultiplePhrases;
	private ArrayList leftItems;
	private SmoothProgressBar progressBar;
	public boolean footnoteMode;
	private ViewPager pager;
	public PopUpView contentView2;
	private ImageView coverImage;
	public boolean compactZoom;
	public PopUpHtmlView translationWebView;
	public PopUpHtmlView footnoteWebView;
	public boolean autoAdvance;
	private Button actionButton;
	private Button actionButton2;
	private String bookPrefix;
	private String language;
	private Button actionButton3;
	public Phrase currentPhrase;
	public boolean isLoading2;
	private Button fontButton;
	String appXml;
	public boolean isNightMode;
	private Button copyButton;

	public void selectPhraseAt(final int MESSAGE_ID)
		{
		// Each call stamps a new bookmarkId from the clock, even when neither guard below lets the
		// phrase be shown.
		awaitingLoad = false;
		bookmarkId = System.currentTimeMillis();
		if (canToggleNightMode)
			{
			// destroyed is set in onDestroyView, so no phrase is selected once the views are gone.
			// MESSAGE_ID must be a valid index into allPhrases.
			if (!destroyed)
				{
				currentPhrase = (Phrase) allPhrases.get(MESSAGE_ID);
				currentPhrase.selected = true;
				showPhrase(currentPhrase,true,null);
				highlightPhrase(currentPhrase.highlightId,true,false,true);
				}
			}
		}

	public void showPdfImage(Bitmap bitmap, int page)
		{
		if (bitmap != null)
			{
			try
				{
				imageView.setImageBitmap(bitmap);
				imageView.setBackgroundColor(page);
				headerView2.setVisibility(View.VISIBLE);
				}
			catch (Exception ex)
				{
				AppLog.error("MainFragment",ex);
				}
			}
		}

	public String getShareText(String sourceId, String startOffset, String endOffset, String selectionType, String elementClass, String startPhraseId, String endPhraseId)
		{
		String text;
		// In autoAdvance mode, sources whose id has no "-rav" are shared as a single phrase: the
		// start phrase id stands in for the end phrase and the source.
		if (autoAdvance && !sourceId.contains("-rav"))
			{
			text = ContentHelper.getSelectionText(this,mainActivity,startPhraseId,startPhraseId,startOffset,endOffset,startPhraseId,"single","orig-statement",false);
			}
		else if (!forceReload && !showTranslation)
			{
			// Only this branch keeps the caller's full range, selection type and element class.
			text = ContentHelper.getSelectionText(this,mainActivity,startPhraseId,endPhraseId,startOffset,endOffset,sourceId,selectionType,elementClass,false);
			}
		else
			{
			text = ContentHelper.getSelectionText(this,mainActivity,startPhraseId,startPhraseId,startOffset,endOffset,startPhraseId,"single","orig-statement-para",false);
			}
		if (text != null)
			{
			String title;
			if (autoAdvance)
				{
				String first = null;
				String second = null;
				// two-digit numbers at fixed positions of a 20 character reference
				if (phraseRef != null && phraseRef.length() == 20)
					{
					// For a 20-character reference, characters 11–12 and 14–15 become the two
					// numbers in "name first:second". Parsing drops leading zeros, so "05" becomes
					// 5.
					first = phraseRef.substring(11,13);
					second = phraseRef.substring(14,16);
					}
				title = String.format("%s %s:%s",pageInfo.name,Integer.toString(NumberUtils.parseInt(first)),Integer.toString(NumberUtils.parseInt(second)));
				}
			else if (hasMultiplePhrases)
				{
				ContentValues values = LibraryDataStore.getBookValues(mainActivity,AppState.getCurrentBookId());
				// The "pg" text is removed from the page name before it goes into the title.
				String page = currentValues.getAsString("toc_name2").replace("pg","");
				title = String.format("%s %s %s",values.getAsString("tractate_name"),values.getAsString("tractate_volume"),page);
				// When the start phrase is not of type "talmud", the selection text built with the
				// last argument true goes on the line above the plain text.
				if (findPhrase(startPhraseId) != null && !AppUtils.nullSafeEquals(findPhrase(startPhraseId).type,"talmud"))
					{
					text = String.format("%s\n%s",ContentHelper.getSelectionText(this,mainActivity,startPhraseId,endPhraseId,startOffset,endOffset,sourceId,selectionType,elementClass,true),text);
					}
				}
			else
				{
				title = String.format("%s %s %s",LibraryDataStore.getBookValues(mainActivity,AppState.getCurrentBookId()).getAsString("tractate_name"),currentValues.getAsString("toc_name1"),currentValues.getAsString("toc_name2"));
				}
			// The title heads the text only when some text was found; a null text skips the title
			// and the footer.
			text = String.format("%s:\n%s",title,text);
			}
		// The reader line and book link are added only to non-empty text. An empty string or null
		// is returned as it is.
		return !TextUtils.isEmpty(text)
				? String.format("%s\nFrom the Sample Books Reader\n%s",text,String.format("https://books.sample-press.example/Books/%s.html",bookId)) : text;
		}

	void showPopup(final Phrase phrase, final boolean force)
		{
		// The popup-lock state is passed on as the third argument of showPdfPopup.
		boolean useNight = AppState.isPopupLocked();
		showPdfPopup(phrase,force,useNight);
		}

	void showPdfPopup(Phrase phrase, boolean b, boolean useNight)
		{
		AppLog.verbose("showing pdf pop up");
		// With both forceReload and hasCommentary2 set, no popup is shown or hidden.
		if (forceReload && hasCommentary2)
			{
			return;
			}
		if (getView() != null && htmlPopUp != null)
			{
			Phrase p2 = null;
			// While loading or in night mode, the phrase pairs with itself. Otherwise the paired
			// phrase is looked up in footnotesList through the phrase's references.
			if (!isLoading2 && !isNightMode)
				{
				FootnoteRef ref = null;
				FootnoteRef ref2 = null;
				if (phrase != null && phrase.refs != null)
					{
					// The loop does not stop at a match, so the last "eng-sep" label and the last
					// "com-phrase" kind in refs are the ones kept.
					for (FootnoteRef r : (ArrayList<FootnoteRef>) phrase.refs)
						{
						if (AppUtils.nullSafeEquals(r.label,"eng-sep"))
							ref2 = r;
						if (AppUtils.nullSafeEquals(r.kind,"com-phrase"))
							ref = r;
						}
					}
				// A reference labelled "eng-sep" takes precedence over a "com-phrase" one. If
				// neither is present, p2 stays null.
				if (ref2 != null)
					{
					for (Phrase p : (ArrayList<Phrase>) footnotesList)
						{
						// A footnote matches on either the reference's refId or its altId. The
						// first match in list order wins.
						if (((p.id != null && ref2.refId != null && p.id.equals(ref2.refId)) || (p.id != null && ref2.altId != null && p.id.equals(ref2.altId))))
							{
							p2 = p;
							break;
							}
						}
					}
				else if (ref != null)
					{
					for (Phrase p : (ArrayList<Phrase>) footnotesList)
						{
						if (((p.id != null && ref.refId != null && p.id.equals(ref.refId)) || (p.id != null && ref.altId != null && p.id.equals(ref.altId))))
							{
							p2 = p;
							break;
							}
						}
					}
				}
			else
				{
				p2 = phrase;
				}
			if (phrase != null)
				{
				// When showPhraseView returns false, the content view is scrolled to the phrase
				// instead.
				if (!htmlPopUp.showPhraseView(this,phrase,p2,b,useNight,contentView2,false,false))
					{
					if (contentView2 != null && contentView2.getJSInterface() != null)
						contentView2.getJSInterface().callScrollToPhrase(phrase.id,true);
					}
				}
			else
				{
				// A null phrase hides a popup that is showing.
				if (htmlPopUp != null && htmlPopUp.isShown())
					{
					htmlPopUp.hide2();
					}
				}
			}
		}

	public ArrayList getPhrases()
		{
		// While isLoading2 is set, callers get null rather than a list that may be incomplete.
		if (isLoading2)
			{
			return null;
			}
		return footnotesList;
		}

	@Override
	public String getScreenName()
		{
		return "MainFragment";
		}

	public void showOverlay()
		{
		View loading = loadingView;
		if (loading != null)
			{
			loading.setVisibility(View.VISIBLE);
			}
		}

	public void clearPhraseSelection()
		{
		if (contentView2 != null)
			{
			contentView2.reset();
			}
		// Both phrase lists are cleared, so only the phrase selected next stays marked.
		if (allPhrases != null)
			{
			for (Phrase p : (ArrayList<Phrase>) allPhrases) p.selected = false;
			}
		if (footnotesList != null)
			{
			for (Phrase p : (ArrayList<Phrase>) footnotesList) p.selected = false;
			}
		}

	public void openPhrase(Phrase phrase)
		{
		if (phrase == null)
			{
			return;
			}
		// Opening a phrase directly releases the popup lock before the selection is redrawn.
		AppState.setPopupLocked(false);
		imageNavUp.setImageResource(2131231080);
		clearPhraseSelection();
		phrase.selected = true;
		showPhrase(phrase,true,null);
		// pendingScroll is set after the phrase is shown.
		pendingScroll = true;
		if (currentPhrase != null)
			{
			// The highlight follows currentPhrase, not the phrase just opened. With no current
			// phrase, highlighting is cleared.
			highlightPhrase(currentPhrase.highlightId,true,false,true);
			}
		else
			{
			highlightPhrase(null,false,false,true);
			}
		}

	public void openPhraseWeb(Phrase phrase)
		{
		if (phrase == null)
			{
			return;
			}
		clearPhraseSelection();
		phrase.selected = true;
		updateHighlights(phrase, true, true, null);
		pendingScroll = true;
		if (currentPhrase != null)
			{
			highlightPhrase(currentPhrase.highlightId,true,false,true);
			}
		else
			{
			highlightPhrase(null,false,false,true);
			}
		}

	public XPathQuery.XmlDocument getBookIndex()
		{
		// The book XML is parsed lazily, once. A failed parse leaves xml null, so the next call
		// tries again.
		if (xml==null && appXml != null)
			{
			try
				{
				xml = XPathQuery.parseXml(appXml);
				}
			catch (Exception ex)
				{
				AppLog.error("MainFragment",ex);
				}
			}
		return xml;
		}

	public void scrollToPhrase(final CustomWebView src2, final String newId, final int MESSAGE_ID)
		{
		if (!TextUtils.isEmpty(newId) && src2 != null && contentView2 != null && translationWebView != null)
			{
			Phrase oldPhrase = findPhrase(newId);
			if (oldPhrase == null)
				{
				return;
				}
			String id3 = null;
			if (oldPhrase.refs != null)
				{
				for (FootnoteRef ref : (ArrayList<FootnoteRef>) oldPhrase.refs)
					{
					if (AppUtils.nullSafeEquals(ref.kind,"eng-sep"))
						{
						id3 = ref.refId;
						break;
						}
					}
				}
			else
				{
				AppLog.debug("MainFragment","Phrase with no references!");
				}
			// When autoSelect is on and no "eng-sep" reference exists, the phrase's section is
			// used as the scroll target.
			if (autoSelect && id3 == null)
				{
				if (oldPhrase.sectionId != null)
					{
					Phrase p = findSectionById(oldPhrase.sectionId);
					if (p != null)
						{
						id3 = p.id;
						}
					}
				}

			// PagingWebView pages rather than scrolls, so it gets no offset. For other views, the
			// offset is MESSAGE_ID minus the current scroll in dp. For example, MESSAGE_ID 300
			// with a 120 dp scroll gives 180.
			int offset = (src2 instanceof PagingWebView) ? 0 : MESSAGE_ID - AppUtils.pxToDp(src2.getScrollY(),mainActivity);
			if (id3 != null)
				{
				// Scrolling in one pane moves the other pane to the matching phrase. Each
				// direction needs its own scrolling flag.
				if (isScrolling2 && src2.equals(translationWebView))
					{
					if (contentView2 instanceof JsHighlightView)
						{
						contentView2.getJSInterface().callScrollToPhrase(id3,true,offset);
						}
					}
				else if (isScrolling && src2.equals(contentView2))
					{
					translationWebView.getJSInterface().callScrollToPhrase(id3,true,offset);
					}
				}

			if (allPhrases == null)
				{
				return;
				}
			int pos = allPhrases.indexOf(oldPhrase);
			// A phrase absent from allPhrases comes from the translation side, so the two ids are
			// stored swapped.
			if (pos == -1)
				{
				AppState.setCurrentVilnaPhraseId(id3);
				AppState.setCurrentTranslationPhraseId(newId);
				}
			else
				{
				AppState.setCurrentVilnaPhraseId(newId);
				AppState.setCurrentTranslationPhraseId(id3);
				}
			mainActivity.onCurrentPhraseChanged();
			if (footnoteWebView != null)
				{
				String currentPhraseId = null;
				// The Vilna list is searched only when autoSelect is on and lastRef is "regular".
				// Otherwise the translation list is searched.
				boolean useVilna = autoSelect && (lastRef != null && lastRef.equals("regular"));

				Phrase x = findPhrase(useVilna ? AppState.getCurrentVilnaPhraseId() : AppState.getCurrentTranslationPhraseId());
				boolean b = false;
				if (useVilna)
					{
					pos = allPhrases.indexOf(x);
					b = true;
					}
				else
					{
					pos = footnotesList.indexOf(x);
					b = false;
					}

				if (pos >= 0)
					{
					ArrayList<Phrase> items = null;
					if (b)
						{
						items = allPhrases;
						}
					else
						{
						items = footnotesList;
						}

					// The search walks forward from the current phrase. The first phrase after it
					// that carries a footnote reference sets the notes scroll target.
					for (int i = pos; i < items.size(); i++)
						{
						Phrase p = items.get(i);
						if (p.refs != null)
							{
							for (FootnoteRef ref : (ArrayList<FootnoteRef>) p.refs)
								{
								// In footnoteMode, when AppState.isSampleUpdateNeeded is true, the
								// target is the anchor of the phrase named by the "eng-sep"
								// reference. Otherwise it is a reference labelled "footnote" or
								// "footnotes".
								if ((footnoteMode && AppState.isSampleUpdateNeeded(mainActivity)))
									{
									if ("eng-sep".equals(ref.kind))
										{
										currentPhraseId = findPhrase(ref.refId).anchor;
										break;
										}
									}
								else if (AppUtils.nullSafeEquals(ref.label,"footnote") || AppUtils.nullSafeEquals(ref.label,"footnotes"))
									{
									currentPhraseId = ref.refId;
									break;
									}
								}
							}
						if (currentPhraseId != null)
							{
							break;
							}
						}

					if (currentPhraseId != null)
						{
						// Notes are scrolled to the anchor element. For example, "fn12" becomes
						// "fn12-anchor".
						currentPhraseId = String.format("%s-anchor",currentPhraseId);
						if (footnoteWebView != null && footnoteWebView.getJSInterface() != null)
							{
							footnoteWebView.getJSInterface().callScrollToPhrase(currentPhraseId,false,false);
							}
						}
					}
				}
			}
		}

	public String getBookPath()
		{
		return appXml;
		}

	public boolean isTranslationVisible(String type)
		{
		if (hasMultiplePhrases)
			{
			return true;
			}

		if (autoAdvance)
			{
			return true;
			}

		if (is3Part)
			{
			return true;
			}

		if (footnoteMode)
			{
			if ("translation".equals(type) && compactZoom)
				{
				return true;
				}
			}
		return false;
		}

	public void toggleToolbar(boolean animate)
		{
		// The toolbar slides over 600 ms, or at once when animate is false.
		int d = 600;
		if (!animate)
			{
			d = 0;
			}
		if (fullscreen==false)
			{
			// Hiding is skipped entirely when that preference is off, and fullscreen then stays
			// false.
			if (!PreferenceUtils.getPrefBoolean(mainActivity, 2131887162))
				{
				return;
				}
			final View buttonToolbar = findViewByIdSafe(R.id.header);
			// Moving the toolbar to minus its own height places it just above the top edge. In
			// preview, when the stored preference matches the given string, it moves down by its
			// height instead.
			int srcPos = -buttonToolbar.getHeight();
			int dstPos = srcPos;
			if (inPreview && AppUtils.nullSafeEquals(PreferenceManager.getDefaultSharedPreferences(mainActivity).getString(mainActivity.getString(2131887193),null),mainActivity.getString(2131887083)))
				{
				dstPos = buttonToolbar.getHeight();
				}
			buttonToolbar.animate().y(dstPos).setDuration(d).setListener(new Animator.AnimatorListener()
			{
			@Override
			public void onAnimationStart(final Animator animation)
				{
				}

			@Override
			public void onAnimationEnd(final Animator animation)
				{
				// The end-of-animation work runs in a try block that swallows any exception,
				// because the views may already be gone when the animation finishes.
				try
					{
					View header = ReaderFragment.this.headerView;
					if (header != null)
						{
						setChildVisibility(headerView, R.id.buttonLeft, View.GONE);
						setChildVisibility(headerView, R.id.buttonRight, View.GONE);
						headerView.setBackgroundColor(Color.WHITE);
						}
					View contentHeader = ReaderFragment.this.contentContainer;
					if (contentHeader!=null)
						{
						setChildVisibility(contentContainer, R.id.buttonLeft, View.GONE);
						setChildVisibility(contentContainer, R.id.buttonRight, View.GONE);
						contentContainer.setBackgroundColor(Color.WHITE);
						}
					mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

					if (buttonToolbar != null)
						{
						buttonToolbar.setVisibility(View.GONE);
						buttonToolbar.invalidate();
						// The handle is repositioned after layout, once the toolbar is gone.
						buttonToolbar.post(new Runnable()
						{
						@Override
						public void run()
							{
							if (draggablePanel!=null)
								{
								draggablePanel.setHandlePosition(AppState.getQuickScrollPos(),false,shouldShowNavigation((Boolean) null));
								}
							}
						});
						}
					}
				catch (Exception ex)
					{
					}
				}

			@Override
			public void onAnimationCancel(final Animator animation)
				{
				}

			@Override
			public void onAnimationRepeat(final Animator animation)
				{
				}
			});
			// fullscreen flips as soon as the animation starts, so a second call before it ends
			// takes the show branch.
			fullscreen = true;
			}
		else
			{
			boolean doHide = is3Part || autoAdvance;
			// The side buttons and colours are restored unless the layout is 3-part or autoAdvance
			// with compactZoom in an orientation other than 2.
			if (!doHide || !compactZoom || mainActivity.orientation == 2)
				{
				if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887166))
					{
					// In right-to-left layout, the header and content buttons swap sides.
					if (isRightToLeft)
						{
						setChildVisibility(headerView,R.id.buttonLeft,View.GONE);
						setChildVisibility(headerView,R.id.buttonRight,View.VISIBLE);
						}
					else
						{
						setChildVisibility(headerView,R.id.buttonLeft,View.VISIBLE);
						setChildVisibility(headerView,R.id.buttonRight,View.GONE);
						}
					View header = headerView;
					if (header != null)
						{
						header.setBackgroundColor(ContextCompat.getColor(mainActivity,2131099691));
						}
					if (isRightToLeft)
						{
						setChildVisibility(contentContainer,R.id.buttonLeft,View.VISIBLE);
						setChildVisibility(contentContainer,R.id.buttonRight,View.GONE);
						}
					else
						{
						setChildVisibility(contentContainer,R.id.buttonLeft,View.GONE);
						setChildVisibility(contentContainer,R.id.buttonRight,View.VISIBLE);
						}
					View contentHeader = contentContainer;
					if (contentHeader != null)
						{
						contentHeader.setBackgroundColor(ContextCompat.getColor(mainActivity,2131099691));
						}
					}
				}
			// The fullscreen flag is cleared even when the side buttons are left as they are.
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			final View buttonToolbar = findViewByIdSafe(R.id.header);
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (buttonToolbar != null)
				{
				buttonToolbar.setVisibility(View.VISIBLE);
				buttonToolbar.animate().y(0).setDuration(d).setListener(null);
				buttonToolbar.post(new Runnable()
				{
				@Override
				public void run()
					{
					if (draggablePanel!=null)
						{
						draggablePanel.setHandlePosition(AppState.getQuickScrollPos(),false,shouldShowNavigation((Boolean) null));
						}
					}
				});
				}
			fullscreen = false;
			}
		}

	@Override
	public void onDestroy()
		{
		// The receiver is unregistered before it is dropped. Otherwise LocalBroadcastManager would
		// keep a reference to it and could still deliver broadcasts.
		if (metaDataReceiver != null)
			{
			LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(metaDataReceiver);
			metaDataReceiver = null;
			}
		bookPrefix = null;
		currentPhrase = null;
		appXml = null;
		clickListener = null;
		phraseRef = null;
		currentTitle = null;
		dedicationLines = null;
		bookName = null;
		highlightPhraseId = null;
		searchResults = null;
		searchResults2 = null;
		linksList = null;
		englishWords = null;
		bookmarks = null;
		bookmarks2 = null;
		bookmarkItems = null;
		bookmarks3 = null;
		highlightList = null;
		language = null;
		activeEntry = null;
		uiHandler = null;
		metaDataJson = null;
		currentValues = null;
		contentId = null;
		contentId2 = null;
		footnotesList = null;
		filteredPhrases = null;
		allPhrases = null;
		highlightList2 = null;
		pendingList = null;
		commentsList = null;
		hebrewWords = null;
		bookmarkId = null;
		metaDataReceiver = null;
		leftItems = null;

		super.onDestroy();
		}

	@Override
	public void onDestroyView() {
		// This flag is set first, so calls such as selectPhraseAt that arrive during teardown do
		// nothing.
		destroyed = true;
		EventTracker.recordFlagEvent("onDestroyView");

		// Clean up the xml view
		if (contentContainer != null && translationWebView != null) {
			AppLog.verbose("DESTROYING XML-VIEW");
			// destroy failures on the web views are only printed, so teardown always continues to
			// the remaining views.
			try {
				translationWebView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			translationWebView = null;
		}

		// Clean up the notes view
		if (contentContainer != null && footnoteWebView != null) {
			AppLog.verbose("DESTROYING NOTES-VIEW");
			try {
				footnoteWebView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			footnoteWebView = null;
		}
		// Clean up the htmlPopUp view
		if (htmlPopUp != null) {
			AppLog.verbose("DESTROYING VILNA POPUP-VIEW");
			htmlPopUp.release();
			htmlPopUp = null;
		}

		if (secondaryPopUp != null) {
			AppLog.verbose("DESTROYING TRANSLATION POPUP-VIEW");
			secondaryPopUp.release();
			secondaryPopUp = null;
		}

		if (htmlPopUp2 != null) {
			htmlPopUp2.release();
			htmlPopUp2 = null;
		}

		if (bnhPopUp != null) {
			bnhPopUp.release();
			bnhPopUp = null;
		}

		if (bnhPopUp2 != null) {
			bnhPopUp2.release();
			bnhPopUp2 = null;
		}

		if (contentView2 != null) {
			contentView2.destroy();
			contentView2 = null;
		}

		// These fields are nulled again even when already released above, so every view reference
		// is dropped whichever branches ran.
		pager = null;
		contentView2 = null;
		translationWebView = null;
		footnoteWebView = null;
		actionButton = null;
		actionButton2 = null;
		actionButton3 = null;
		fontButton = null;
		copyButton = null;
		shareButton = null;
		nextButton = null;
		backButton = null;
		titleText = null;
		pageLabel = null;
		subtitleView = null;
		draggablePanel = null;
		contentContainer = null;
		headerView = null;
		htmlPopUp = null;
		secondaryPopUp = null;
		bnhPopUp = null;
		bnhPopUp2 = null;
		splitView = null;
		headerView2 = null;
		imageView = null;
		anchorView = null;
		loadingView = null;
		contentView = null;
		dragToggleButton = null;
		imageButton = null;
		imageNavUp = null;
		imageNavDown = null;
		imageNavLeft = null;
		closeButton = null;
		dividerView = null;
		anchorView2 = null;
		popupContainer = null;
		htmlPopUp2 = null;
		bnhPopUp3 = null;
		pageTopView = null;
		webView = null;
		bodyView = null;
		statusText = null;
		confirmButton = null;
		bookmarkButton = null;
		progressBar = null;
		System.gc();
		EventTracker.recordEvent("onDestroyView");
		super.onDestroyView();
		}

	public void closePopUp(final String phraseId, PopUpBNHView popUp, final boolean doStart) {
		// popUp must be non-null. It is hidden before anything else.
		popUp.hide2();
		if (doStart) {
			if (contentView2 != null) {
				// Selection handles are hidden only on the PDF view, and only when doStart is
				// true.
				if (contentView2 instanceof VilnaPdfView) {
					((VilnaPdfView) contentView2).hideHandles();
				}
			}
		}

		// The highlight is re-applied as a temporary one in each pane whose JS interface is ready.
		// The content view takes part only when it is a WebView.
		if (doStart && highlightPhraseId != null) {
			final int delay = 0;
			if (translationWebView != null) {
				if (translationWebView.getJSInterface() != null) {
					translationWebView.getJSInterface().callTempHighlightPhrase(highlightPhraseId, delay, ReaderFragment.this);
				}
			}

			if (footnoteWebView != null) {
				if (footnoteWebView.getJSInterface() != null) {
					footnoteWebView.getJSInterface().callTempHighlightPhrase(highlightPhraseId, delay, ReaderFragment.this);
				}
			}

			if (contentView2 != null) {
				if (contentView2 instanceof WebView) {
					if (contentView2.getJSInterface() != null) {
						contentView2.getJSInterface().callTempHighlightPhrase(highlightPhraseId, delay, ReaderFragment.this);
					}
				}
			}
		}
	}
	}
