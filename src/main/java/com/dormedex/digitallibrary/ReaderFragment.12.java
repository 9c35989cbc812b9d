package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.AlertHelper;

import app.ui.ViewClickListener;
import app.ui.PriorityAsyncTask;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.dormedex.digitallibrary.leaf.VilnaPagingEpubWebView;
import com.dormedex.digitallibrary.leaf.VilnaPagingWebView;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PagingWebView;
import com.zenrirex.widget.ProgramaticLearningPlanCheckbox;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import app.data.AppState;
import app.data.BookmarkService;
import app.data.ContentHelper;
import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;
import app.data.TalmudParser;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderFragment extends AppFragment2 {

	private ButtonClickListener clickListener;
	private String appFilePath;
	private JSONArray metaDataJson;
	private int currentPosition;
	private boolean autoZoomEnabled;
	public ContentValues currentValues;
	boolean hasNextPage;
	public TalmudParser.PageMeta pageInfo;
	private boolean isNavigating;
	private ArrayList highlightList;
	private View bodyView;
	private ArrayList highlightList2;
	private String savedText;
	private View pageTopView;
	private String savedSubtext;
	public boolean forceReload;
	public boolean autoSelect;
	private boolean canToggleNightMode;
	private boolean isLoading;
	private boolean pendingRefresh;
	private ArrayList nestedElements;
	public String language2;
	private int currentPage;
	private Button closeButton;

	boolean destroyed;
	public boolean isMenuOpen;
	public boolean isLoading2;
	private boolean isRightToLeft;
	public boolean isNightMode;
	public boolean autoOpen;
	private boolean isAutoScroll;
	private boolean bookmarked;
	PopUpBNHView bnhPopUp3;
	public boolean boldTitle;
	private boolean finishedLoading;
	public ViewGroup headerView;
	private boolean isMenuVisible;
	public boolean hasCommentary;
	public boolean inPreview;
	public boolean isCompact;
	public PopUpHTMLView htmlPopUp;
	private PopUpHTMLView secondaryPopUp;
	public boolean isChumashSettings;
	public boolean hasNotes;
	public boolean hasMultiplePhrases;
	public boolean hideTitle;
	public boolean footnotesShown;
	public boolean compactZoom;
	private ProgramaticLearningPlanCheckbox learningPlanCheckbox;
	private ProgramaticLearningPlanCheckbox learningPlanCheckbox2;
	private Button actionButton2;
	private Button actionButton3;
	private Button bookmarkButton;
	private Button bookmarkButton2;
	private View dividerView;
	public boolean showTranslation;
	private boolean hasAuxPanel;
	public boolean hasTranslationPane;
	private SmoothProgressBar progressBar;
	public PopUpHtmlView translationWebView;
	public boolean isChumashPage;
	public boolean isBackEnabled;
	public boolean autoAdvance;
	private SidebarMenuBuilder bannerHolder;
	public PopUpView contentView2;
	private View loadingView;
	private Button nextButton;
	public boolean hasCommentary2;
	private DraggableLinearLayout draggablePanel;
	public boolean hasNotes2;

	/**
	 * Refreshes the ribbon (bookmark marker) for what is on screen and, when doSave is true,
	 * toggles a bookmark over that range first. With commentary, null page bounds mean the range
	 * is unknown, so the epub JavaScript computes it and this method returns without querying
	 * bookmarks.
	 */
	public void updateRibbon(final String ribbonType, final boolean doSave,
			Integer startPage, Integer endPage) {

		// set up ribbon
		String pageIds = null;
		String rangeType = null;

		View targetView = null;
		if (hasCommentary) {
			targetView = pageTopView;
			if (startPage == null || endPage == null) {
				int scrollX = ((VilnaPagingEpubWebView) contentView2)
						.getScrollX();
				int divider = (int) ((VilnaPagingEpubWebView) contentView2)
						.getPageWidth();
				int scrollY = ((VilnaPagingEpubWebView) contentView2)
						.getScrollY();
				// The scroll offsets and page width are converted from pixels to dp before being
				// passed to JavaScript. The JavaScript side gets dp, not raw device pixels.
				scrollX = AppUtils.pxToDp(scrollX, mainActivity);
				divider = AppUtils.pxToDp(divider, mainActivity);
				scrollY = AppUtils.pxToDp(scrollY, mainActivity);
				contentView2.getJSInterface().callSetUpRibbonForEpub(scrollX,
						scrollY, divider, ribbonType, (doSave ? 1 : 0));
				return;
			} else if (startPage > -1 && endPage > -1) {
				if (!doSave) {
					String page = Integer.toString(startPage);
					scheduleSearch(AppState.getCurrentPageId(), page, page,
							page, currentCommentId, true);
				}
				// The page range is encoded as "start:end", for example pages 4 to 7 give "4:7"
				// with range type "P".
				pageIds = startPage + ":" + endPage;
				rangeType = "P";
			}
		} else if (ribbonType.equals("T")) {
			targetView = bodyView;
			ArrayList<Phrase> wordsOnPage = getWordsOnPage();
			String firstPhraseId = null;
			String lastPhraseId = null;
			if (wordsOnPage.size() > 0) {
				firstPhraseId = wordsOnPage.get(0).id;
				lastPhraseId = wordsOnPage.get(wordsOnPage.size() - 1).id;
			}
			if (!doSave)
				scheduleSearch(
						AppState.getCurrentPageId(),
						AppState.getCurrentTranslationPhraseId(),
						AppState.getSelectedTranslationPhraseId(),
						AppState.getSelectedVilnaPhraseId(), currentCommentId,
						true);
			if (firstPhraseId != null && lastPhraseId != null) {
				pageIds = firstPhraseId + ":" + lastPhraseId;
				// A page holding one phrase is stored as that bare id with type "single" rather
				// than "id:id". Two distinct phrases produce "first:last" with type "multiple".
				if (firstPhraseId.equals(lastPhraseId)) {
					rangeType = "single";
					pageIds = firstPhraseId;
				} else {
					rangeType = "multiple";
				}
			}
		} else {
			targetView = pageTopView;
		}
		// These are copied into finals because the anonymous task below can only capture
		// effectively final locals.
		final String id = pageIds;
		final String type = rangeType;
		final View target = targetView;
		new PriorityAsyncTask<Void, Object, ArrayList>() {

			@Override
			protected ArrayList doInBackground(Void... params) {
				// If no page is current, nothing is saved or looked up, and onResult then leaves
				// the marker untouched.
				if (AppState.getCurrentPageId() == null)
					return null;

				if (doSave) {
					BookmarkService.toggleBookmark(mainActivity,
							ReaderFragment.this, AppState.getCurrentPageId(),
							ribbonType, null, id, type);
				}

				// The page is queried again after the toggle, so the marker reflects the state
				// after saving.
				return BookmarkService.getBookmarksForPageRange(mainActivity,
						AppState.getCurrentPageId(), id, type, "R", null,
						ribbonType, true);
			}

			@Override
			protected void onResult(ArrayList bookmarks) {
				if (bookmarks == null)
					return;

				if (target != null) {
					// Any bookmark in range shows the marker fully opaque at -100dp. None dims it
					// to 0.45 alpha and moves it to -120dp.
					if (bookmarks.size() > 0)
						target.animate()
								.alpha(1)
								.y(AppUtils.dpToPx(-100f,
										ReaderFragment.this.mainActivity));
					else
						target.animate()
								.alpha(0.45f)
								.y(AppUtils.dpToPx(-120f,
										ReaderFragment.this.mainActivity));
				}
			}
		}.execute((Void) null);
	}

	public boolean getPageTypeLabel(boolean branded) {
		if (branded)
			return PreferenceUtils.isPrefEqualTo(mainActivity,
					2131886902, 2131887060);
		else
			return PreferenceUtils.isPrefEqualTo(mainActivity,
					2131886932, 2131887060);
	}

	/**
	 * This returns the destroyed flag, so it is true after teardown rather than after loading.
	 */
	public boolean isLoaded() {
		return destroyed;
	}

	public boolean is3Part;
	public boolean isBookletVolume;

	public void updateTitleViews() {
		if (headerView == null || pageInfo == null || hideTitle)
			return;

		TalmudParser.PageMeta meta = pageInfo;
		String tractate = meta.origTractate;
		String chapterNum = meta.origChapterNbr;
		String chapterName = meta.origChapterName;
		String statementNum = meta.origStatementNbr;

		String topText = "";
		String rightText = "";
		String leftText = "";

		// Title text is only built for volumes whose type is "mishnah". For every other volume all
		// three strings stay empty and the method returns before touching the views.
		if (autoAdvance) {
			topText = String.format("%s \u05e4\u05e8\u05e7 %s / %s", tractate,
					chapterNum, statementNum);
			// Tablets and landscape screens get the longer title that includes the chapter name,
			// unless the compact layout is active.
			if ((AlertHelper.isTablet(mainActivity)
					|| mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE)
					&& !compactZoom) {
				topText = String.format(
						"%s \u05e4\u05e8\u05e7 %s: %s / \u05de\u05e9\u05e0\u05d4 %s",
						tractate, chapterNum, chapterName, statementNum);
			}
		}

		if (TextUtils.isEmpty(topText) && TextUtils.isEmpty(leftText)
				&& TextUtils.isEmpty(rightText))
			return;

		Typeface cachedTypeface = mainActivity
				.getCachedTypeface("SHEAHB__.ttf");

		View title = headerView.findViewById(R.id.spacer);
		if (title != null)
			title.setVisibility(View.VISIBLE);
		TextView rightTitle = (TextView) headerView
				.findViewById(R.id.title_right);
		TextView leftTitle = (TextView) headerView.findViewById(R.id.title_left);
		TextView title2 = (TextView) headerView.findViewById(R.id.title_normal);

		if (rightTitle != null) {
			rightTitle.setText(rightText);
			rightTitle.setTypeface(cachedTypeface);
		}

		if (leftTitle != null) {
			leftTitle.setText(leftText);
			leftTitle.setTypeface(cachedTypeface);
		}

		if (title2 != null) {
			title2.setText(topText);
			title2.setTypeface(cachedTypeface);
		}
	}

	public boolean isShowingNotes() {
		return isMenuOpen;
	}

	private ArrayList<String> metaDataIds;

	/**
	 * Collects phrases whose metadata page matches currentPosition. Entries that fail to parse are
	 * logged and skipped, and a null metadata array yields an empty list.
	 */
	public ArrayList<Phrase> findMetaPhrasesOnPage() {

		ArrayList<String> phraseIds = new ArrayList<String>();
		ArrayList<Phrase> phrases = new ArrayList<Phrase>();

		try {
			if (metaDataJson == null)
				return phrases;

			for (int i = 0; i < metaDataJson.length(); i++) {
				JSONObject item;
				String id;
				int page;
				try {
					item = metaDataJson.getJSONObject(i);
					id = item.getString("id");
					page = item.getInt("page");
					PopUpView view = contentView2;
					// In a VilnaPagingWebView, metadata pages are shifted by the view's page count
					// before being compared with currentPosition.
					if (view instanceof VilnaPagingWebView)
						page += ((VilnaPagingWebView) view).getPageCount();

					if (page == currentPosition)
						phraseIds.add(id);

				} catch (JSONException e) {
					AppLog.error("MainFragment", e);
				}
			}
		} catch (Exception e) {
			AppLog.error("MainFragment", e);
		}

		// Ids with no matching phrase are dropped, so the result may be shorter than the id list.
		for (String phraseId : phraseIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null)
				phrases.add(phrase);
		}

		return phrases;
	}

	private ArrayList<String> englishWords;

	/**
	 * Two-step lookup: find the phrases on the current page, then follow their "eng-sep" refs to
	 * the target phrases. The result holds the target phrases, not the page phrases.
	 */
	public ArrayList<Phrase> getEnglishSeparatedWords() {

		ArrayList<String> phraseIds = new ArrayList<String>();
		ArrayList<String> wordIds = new ArrayList<String>();
		ArrayList<Phrase> phrases = new ArrayList<Phrase>();

		if (chumashJson == null)
			return phrases;

		for (int i = 0; i < chumashJson.length(); i++) {
			JSONObject item;
			try {
				item = chumashJson.getJSONObject(i);
				String id = item.getString("id");
				int page = item.getInt("page");
				// When autoZoomEnabled is set and the translation view pages, page numbers are
				// offset by pageCount - 1. For example, page 2 with 5 pages compares as 6.
				if (autoZoomEnabled && translationWebView instanceof PagingWebView)
					page += ((PagingWebView) translationWebView).getPageCount() - 1;
				if (page == currentPage)
					phraseIds.add(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (String phraseId : phraseIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null && phrase.refs != null)
				for (FootnoteRef item : (ArrayList<FootnoteRef>) phrase.refs) {
					if (AppUtils.nullSafeEqualsOrDefault(item.type, "eng-sep",
							false))
						wordIds.add(item.targetId);
				}
		}

		for (String phraseId : wordIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null)
				phrases.add(phrase);
		}

		return phrases;
	}

	/**
	 * Unlike getEnglishSeparatedWords, page numbers are compared with currentPage here without any
	 * offset.
	 */
	public ArrayList<Phrase> getWordsOnPage() {

		ArrayList<String> phraseIds = new ArrayList<String>();
		ArrayList<Phrase> phrases = new ArrayList<Phrase>();

		if (chumashJson == null)
			return phrases;

		for (int i = 0; i < chumashJson.length(); i++) {
			JSONObject item;
			try {
				item = chumashJson.getJSONObject(i);
				String id = item.getString("id");
				int page = item.getInt("page");
				if (page == currentPage)
					phraseIds.add(id);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		for (String phraseId : phraseIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null)
				phrases.add(phrase);
		}

		return phrases;
	}

	@Override
	protected View onCreateManagedView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Every flag below is derived from the current page values, the fragment arguments and the
		// current volume. The layout choice further down depends on all of them, so they must be
		// set first.
		currentValues = mainActivity.getCurrentPage();

		appFilePath = getArguments().getString("app_xml");
		String pageViewFileType = getArguments().getString("type");
		String bookId = AppState.getCurrentSku();
		String volumeType = LibraryDataStore.getVolumeType(mainActivity,
				bookId);
		hasCommentary = AppUtils.nullSafeEquals(pageViewFileType, "xhtml");
		finishedLoading = AppUtils.nullSafeEquals(pageViewFileType, "pdf");
		isChumashSettings = AppUtils.nullSafeEquals(volumeType, "3part");
		hasNotes2 = AppUtils.nullSafeEquals(volumeType, "xhtml");
		autoAdvance = AppUtils.nullSafeEquals(volumeType, "mishnah");
		is3Part = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"), "3part");
		showTranslation = AppState.isTanachVolume(mainActivity);
		hasTranslationPane = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"), "reference");
		hideTitle = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"),
				"introduction");

		inPreview = AppState.isDramebexOrTehillim(mainActivity);
		forceReload = AppState.isDramebexVolume(mainActivity);
		if (inPreview)
			autoSelect = LibraryDataStore.isInterlinearVolume(mainActivity,
					AppState.getCurrentSku());
		// hasCommentary2 is read after autoSelect, which is only assigned for Dramebex or Tehillim
		// volumes and otherwise keeps its prior value.
		hasCommentary2 = !autoSelect
				&& AppState.isDefaultLanguageOption(mainActivity);
		isBookletVolume = AppState.isTehillimVolume(mainActivity);
		isChumashPage = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"), "chumash")
				|| AppUtils.nullSafeEquals(volumeType, "chumash");
		// Only plain pages that match none of the special page or volume kinds count as
		// hasMultiplePhrases.
		hasMultiplePhrases = !is3Part && !hasCommentary && !hasTranslationPane
				&& !showTranslation && !isChumashPage && !autoAdvance
				&& !forceReload;
		boldTitle = AppState.isHebrewVolume(mainActivity);
		language2 = AppState.getLanguageCode(mainActivity);
		compactZoom = AppState.getMainFragmentLayout() == 3;
		isLoading2 = AppState.isVilnaVolume(AppState.getCurrentSku());
		isNightMode = AppState.isVmVolume(AppState.getCurrentSku());
		autoOpen = AppState.isHmVolume(AppState.getCurrentSku());
		hasNotes = AppState.isVcVolume(AppState.getCurrentSku());
		footnotesShown = AppState.isHcOrHsVolume(AppState.getCurrentSku());
		isCompact = autoOpen && appFilePath != null
				&& appFilePath.contains("-laws");
		hasAuxPanel = inPreview || showTranslation || isChumashPage;

		// Navigation or autoSelect mode disables compactZoom before isBackEnabled is derived. This
		// keeps the compact-specific branches below from applying.
		boolean scrollMode = isNavigationEnabled() || autoSelect;
		if (scrollMode)
			compactZoom = false;
		// The first matching branch wins. If no branch matches, isBackEnabled keeps its previous
		// value.
		if (hasAuxPanel && compactZoom)
			isBackEnabled = true;
		else if (inPreview)
			isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
					2131887339);
		else if (showTranslation)
			isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
					2131887341);
		else if (is3Part) {
			if (compactZoom)
				isBackEnabled = true;
			else
				isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
						2131887342);
		} else if (isChumashPage)
			isBackEnabled = true;
		else if (hasMultiplePhrases)
			isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
					2131887340);

		View rootView;
		int layoutResourceId;
		// These page kinds always use the single-pane layouts and force compactZoom off, even if
		// it was set above.
		if (finishedLoading || hasCommentary || hasTranslationPane
				|| hideTitle || isLoading2 || isNightMode || isCompact) {
			compactZoom = false;
			layoutResourceId = !hasAuxPanel ? 2131492984 : 2131492985;
		} else if (compactZoom) {
			// Compact landscape has separate layouts with and without the aux panel. Compact
			// portrait uses one layout regardless.
			if (mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE)
				if (hasAuxPanel)
					layoutResourceId = 2131492987;
				else
					layoutResourceId = 2131492986;
			else
				layoutResourceId = 2131492988;
		} else if (hasAuxPanel)
			layoutResourceId = 2131492983;
		else
			layoutResourceId = 2131492982;

		rootView = inflater.inflate(layoutResourceId, container, false);

		// The first preference decides which sidebar fragment is opened and which panel layout is
		// inflated. The second decides whether that layout goes into the sidebar_menu frame or the
		// translation_sidebar frame.
		if (hasAuxPanel) {
			int key = showTranslation || isChumashPage ? 2131887192
					: 2131887191;
			String preferenceValue = PreferenceUtils.getPrefString(mainActivity,
					key);
			int slotIdOfNavPanel;
			if (preferenceValue.equals(mainActivity.getString(2131887082))) {
				Bundle args = null;
				mainActivity.openFragmentInSlot(SidebarTocFragment.class, args,
						false, false, false, false);
				slotIdOfNavPanel = 2131492991;
			} else {
				mainActivity.openFragmentInSlot(null, null, false, false,
						false, true);
				slotIdOfNavPanel = 2131492992;
			}

			key = showTranslation || isChumashPage ? 2131887194 : 2131887193;
			preferenceValue = PreferenceUtils.getPrefString(mainActivity, key);
			if (preferenceValue.equals(mainActivity.getString(2131887083))) {
				inflater.inflate(slotIdOfNavPanel,
						(FrameLayout) rootView.findViewById(R.id.sidebar_menu),
						true);
			} else
				inflater.inflate(slotIdOfNavPanel, (FrameLayout) rootView
						.findViewById(R.id.translation_sidebar), true);

		}

		return rootView;
	}

	public boolean isFlagged() {
		return isRightToLeft;
	}

	/**
	 * Syncs both learning-plan checkboxes with the plan items for the current file. The file key
	 * is the filename with ".xml" removed, and the checkboxes are left untouched when there are no
	 * upcoming items.
	 */
	public void setupBookmarkCheckbox() {
		String currentFile = currentValues.getAsString("filename")
				.replace(".xml", "");
		final LearningPlanHelper learningPlanHelper = LearningPlanHelper
				.getInstance(mainActivity, LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku()));
		final ArrayList planItems = learningPlanHelper
				.findPlanItemsByFile(currentFile);

		boolean notPlanned = true;
		if (learningPlanHelper.hasUpcomingItems(currentFile, planItems)) {
			notPlanned = false;
			if (learningPlanHelper.allCompleted(currentFile, planItems)) {
				learningPlanCheckbox.setChecked(true);
				learningPlanCheckbox2.setChecked(true);
			} else {
				learningPlanCheckbox.setChecked(false);
				learningPlanCheckbox2.setChecked(false);
				// Only the first checkbox gets the per-item tint.
				learningPlanCheckbox.updateTintFromList(planItems);
			}
		}

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSelection(learningPlanHelper, planItems);
			}
		};

		learningPlanCheckbox.setOnClickListener(clickListener);
		learningPlanCheckbox2.setOnClickListener(clickListener);

		// bookmarked ends up true exactly when the file has upcoming plan items.
		bookmarked = !notPlanned;
		updateLayout();
	}

	private ArrayList<String> pendingList;
	private JSONArray chumashJson;
	public String currentCommentId;
	public Phrase currentPhrase;

	boolean contentReady;
	boolean isFirstLoad;

	@Override
	public void onFirstShow() {
		super.onFirstShow();

		// In compact mode the fragment immediately reopens itself with the same arguments instead
		// of configuring the buttons.
		if (compactZoom) {
			navigateTo(ReaderFragment.class, getArguments());
		} else {
			if (!isMenuVisible)
				return;

			// Rooted devices get the landscape button set regardless of orientation.
			if (mainActivity.isDeviceRooted() || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				closeButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				if (bookmarkButton2 != null) {
					bookmarkButton2.setVisibility(View.VISIBLE);
					actionButton2.setVisibility(View.GONE);
				}
				if (bookmarkButton != null)
					bookmarkButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				if (bookmarkButton2 != null) {
					bookmarkButton2.setVisibility(View.GONE);
					actionButton2.setVisibility(View.VISIBLE);
				}
				if (bookmarkButton != null)
					bookmarkButton.setVisibility(View.GONE);
			}

			if (actionButton3 != null) {
				if (mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& !finishedLoading && !hasCommentary && !isLoading2
						&& !isNightMode && !hasNotes
						&& !isNavigationEnabled() && !autoSelect) {
					actionButton3.setVisibility(View.VISIBLE);
				} else if (is3Part || autoAdvance)
					;
				else
					actionButton3.setVisibility(View.GONE);
			}

			if (contentView2 != null) {
				// The render listener is a one-shot. It clears itself after its first call so that
				// the restore and JavaScript page calculation do not run again.
				contentView2.setOnRenderListener(new ViewClickListener() {

					@Override
					public void onClick(View view) {
						// A render may arrive after teardown, and this guard avoids touching views
						// that are gone.
						if (destroyed || getView() == null)
							return;

						if (htmlPopUp != null) {
							htmlPopUp.goBackIfAllowed();
						}
						if (draggablePanel != null)
							draggablePanel.setPosition(AppState.getQuickScrollPos(), false,
									shouldShowNavigation(null));
						if (bannerHolder != null)
							bannerHolder.getDraggableLayout().setPosition(
									AppState.getQuickSettingsPos(), false, true);
						if (loadingView != null)
							loadingView.setVisibility(View.GONE);
						if (contentView2 instanceof VilnaPagingWebView)
							contentView2.getJSInterface()
									.callDeterminePagesForPhrases();

						if (contentView2 != null)
							contentView2.setOnRenderListener(null);
					}
				});

			}

			if (translationWebView != null) {
				translationWebView.setOnRenderListener(new ViewClickListener() {

					@Override
					public void onClick(View view) {
						if (destroyed || getView() == null)
							return;

						if (secondaryPopUp != null) {
							secondaryPopUp.goBackIfAllowed();
						}
						dividerView.setVisibility(View.GONE);
						translationWebView.getJSInterface()
								.callDeterminePagesForPhrases();

						translationWebView.setOnRenderListener(null);
					}
				});
			}

			updateHeader();
		}
		updateLayout();
	}

	private BroadcastReceiver metaDataReceiver;

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState,
			CustomManagedFragment.StateFlags flags) {
		super.onRestoreManagedState(savedInstanceState, flags);
		// All transient flags are reset because a restored instance may carry values from before.
		destroyed = false;
		isFirstLoad = false;
		contentReady = false;
		hasNextPage = false;
		isNavigating = false;
		isAutoScroll = false;
		isLoading = false;
		canToggleNightMode = false;
		isMenuVisible = false;

		// The compact layout is only kept in landscape. In portrait the saved layout is reset to 0
		// and the fragment reopens itself, skipping all binding below.
		if (!finishedLoading && !is3Part && !autoAdvance && compactZoom
				&& mainActivity.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			AppState.setMainFragmentLayout(0);
			navigateTo(ReaderFragment.class, getArguments());
			return;
		}

		// Views must be bound before the progress callbacks and listeners below use them.
		bindViews();

		if (progressBar != null)
			progressBar.setSmoothProgressDrawableCallbacks(new SmoothProgressDrawable.Callbacks() {

				@Override
				public void onStart() {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onStop() {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		bindClickListeners();
		observeDownloads();
		configureLayout();
		setToggleBackground(AppState.getColorCodeMode());
		setupDraggablePanel();

		// Fullscreen applies only when the argument is present and true.
		if (getArguments() != null
				&& getArguments().containsKey("ARG_KEY_FULLSCREEN")
				&& getArguments().getBoolean("ARG_KEY_FULLSCREEN"))
			toggleToolbar(false);
		ContentHelper.clearCaches();
		subscribeToNavigation();
		setupSecondaryPanel();
	}
}
