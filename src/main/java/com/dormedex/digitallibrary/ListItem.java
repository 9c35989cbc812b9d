/*
 * Builds the rows shown in the app's drawer lists and turns each row into an inflated view. A
 * ListItem holds three text lines, an icon, an optional row or full layout, and either a click
 * listener or fragment class names that are opened by reflection. Static factories build items
 * from a stored page record, from today's Bavli and Yerushalmi daily page calculations, from
 * today's learning plan and from the day's recent entries. Each factory attaches a listener that
 * calls back into MainActivity to open a page and then close or toggle the drawer. getView reads
 * the fields as they are at the moment it is called, so changes made after construction still
 * show.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.DateFormats;
import R.BundleJsonUtils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.IosLocalizer;
import app.data.LanguageSettings;
import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;
import app.model2.LearningPlanItem;

import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItem {

	/**
	 * Set into textHeader by getView; items from fromContentValues put the date, time or status
	 * line here, not the page title.
	 */
	public CharSequence title;
	public CharSequence subtitle;
	public CharSequence detail;

	/**
	 * Drawable id set on imageIcon; ignored when fullLayoutId is set.
	 */
	public int iconRes;
	/**
	 * -1 means one of the two default sidebar rows is used; a custom row must still contain
	 * imageIcon and buttonMore, because getView uses them without null checks.
	 */
	public int layoutId = -1;
	/**
	 * When not -1, the whole inflated view becomes the click target and no text, typeface or icon
	 * is applied.
	 */
	public int fullLayoutId = -1;
	
	/**
	 * Class name resolved with Class.forName only when clickListener is null; it takes precedence
	 * over fallbackClassName.
	 */
	public String activityClassName;
	/**
	 * Used only when activityClassName is null; it is pushed on the given fragment if there is
	 * one, otherwise opened through the activity.
	 */
	public String fallbackClassName;
	/**
	 * Arguments for the opened fragment; the default click handler creates this bundle if it is
	 * null and adds a flag to it, so clicks change it.
	 */
	public Bundle extras;

	/**
	 * When non-null it replaces the reflection-based default click handler.
	 */
	public View.OnClickListener clickListener;

	/**
	 * A resource id of -1 leaves the matching text null.
	 */
	public ListItem(Context context, int titleRes, int subtitleRes, int detailRes, 
			int iconRes, String activityClasName, String fallbackClassName, Bundle extras, View.OnClickListener clickListener) {

		if(titleRes != -1) {
			this.title = context.getString(titleRes);
		}
		if(subtitleRes != -1) {
			this.subtitle = context.getString(subtitleRes);
		}
		if(detailRes != -1) {
			this.detail = context.getString(detailRes);
		}

		this.iconRes = iconRes;
		this.activityClassName = activityClasName;
		this.fallbackClassName = fallbackClassName;
		this.extras = extras;
		this.clickListener = clickListener;

	}

	/**
	 * Plain-text form; layoutId stays -1, so getView picks a default row.
	 */
	public ListItem(CharSequence title, CharSequence subTitle, CharSequence detail, 
			int iconRes, String activityClasName, String fallbackClassName, Bundle extras, View.OnClickListener clickListener) {

		this.title = title;
		this.subtitle = subTitle;
		this.detail = detail;

		this.iconRes = iconRes;
		this.activityClassName = activityClasName;
		this.fallbackClassName = fallbackClassName;
		this.extras = extras;
		this.clickListener = clickListener;

	}

	/**
	 * Same as the plain-text form but with a custom row layout.
	 */
	public ListItem(int customLayoutId, CharSequence title, CharSequence subTitle, CharSequence detail, 
			int iconRes, String activityClasName, String fallbackClassName, Bundle extras, View.OnClickListener clickListener) {

		this.layoutId = customLayoutId;
		this.title = title;
		this.subtitle = subTitle;
		this.detail = detail;

		this.iconRes = iconRes;
		this.activityClassName = activityClasName;
		this.fallbackClassName = fallbackClassName;
		this.extras = extras;
		this.clickListener = clickListener;

	}

	/**
	 * Full-layout form: title, subtitle, detail and icon stay unset because getView does not fill
	 * a full layout.
	 */
	public ListItem(int customLayoutId, String activityClasName, String fallbackClassName, Bundle extras, View.OnClickListener clickListener) {

		this.fullLayoutId = customLayoutId;

		this.activityClassName = activityClasName;
		this.fallbackClassName = fallbackClassName;
		this.extras = extras;
		this.clickListener = clickListener;

	}

	/**
	 * Maps a stored page record to a row whose title is a status, date or time line, whose
	 * subtitle is the header text and whose detail is the body text. The header and body depend on
	 * page_type and the filename extension, tested in a fixed order where the first match wins.
	 * filename and page_type must be present, since they are split and compared without null
	 * checks.
	 */
	public static ListItem fromContentValues(final MainActivity activity, final ContentValues values, boolean showRecentDate, String prevDate, boolean isCurrentPage, boolean downloadAll) {

		// Builds the base title, for example tractate "a_b" with talmud_type "c" gives "a_b c",
		// which then becomes "A B C" after the underscores are replaced and title case is applied.
		String ptitle = values.getAsString("talmud_type");
		String title;
		if(!TextUtils.isEmpty(ptitle)) {
			title = values.getAsString("tractate") + " " + ptitle;
		} else {
			title = values.getAsString("tractate");
		}

		title = AppUtils.toTitleCase(title.replace("_", " "));

		String page_type = values.getAsString("page_type");
		String filename = values.getAsString("filename");
		// ext is the text after the last dot; a filename with no dot yields the whole name.
		String[] filenameSplitStrings = filename.split("\\.");
		int filenameSegments = filenameSplitStrings.length;
		String ext = filenameSplitStrings[filenameSegments - 1];

		String header;
		String body = "";
		String heb_text = "";
		String eng_text = values.getAsString("eng_text");
		heb_text = values.getAsString("heb_text");
		String pgnmbr = values.getAsString("pgnmbr");

		if(page_type.equals("3part")) {
			String e1 = "";
			// The dash is added only when English text exists, so toc_name1 "X", pgnmbr "5" and
			// English "Y" give "X 5- Y".
			if(eng_text != null && !eng_text.equals("")){
				e1 = "- ";
				}
			header = String.format("%s %s%s%s", values.getAsString("toc_name1"), pgnmbr, e1 ,eng_text);
			body = heb_text;
		} else if(page_type.equals("mishnah") || page_type.equals("introduction")) {

			// json_extras can override the tractate and supply chapter and statement numbers; a
			// parse failure is logged and leaves these empty, so the page-number format below is
			// used.
			String jsonExtras = values.getAsString("json_extras");
			String chapterNbr = "";
			String statementNbr = "";
			String origChapterNbr = "";
			String origStatementNbr = "";
			String origTractate = "";
			
			if(jsonExtras != null) {
				try {
					JSONObject jsonExtrasObj = new JSONObject(jsonExtras);
					origTractate = BundleJsonUtils.optString(jsonExtrasObj, "orig-tractate");
					origChapterNbr = BundleJsonUtils.optString(jsonExtrasObj, "orig-chapter-nbr");
					origStatementNbr = BundleJsonUtils.optString(jsonExtrasObj, "orig-statement-nbr");
					
					chapterNbr = BundleJsonUtils.optString(jsonExtrasObj, "chapter-nbr");
					statementNbr = BundleJsonUtils.optString(jsonExtrasObj, "statement-nbr");
					title = BundleJsonUtils.optStringOrDefault(jsonExtrasObj, "tractate", title);
				} catch (JSONException e) {
					AppLog.logException(e);
				}
			}
			
			// The chapter form is used only when chapter-nbr parses to a positive number, for
			// example chapter "2" and statement "3" give "Title 2:3 text".
			if(!TextUtils.isEmpty(chapterNbr) && AppUtil.parseIntOrDefault(chapterNbr) > 0) {
				header = String.format("%s %s:%s %s", title, chapterNbr, statementNbr, eng_text);
				body = String.format("%s %s:%s %s", origTractate, origChapterNbr, origStatementNbr, heb_text);
			} else {
				header = String.format("%s %s %s", title, pgnmbr, eng_text);
				body = String.format("%s %s", origTractate, heb_text);
			}

		} else if(page_type.equals("epub")) {

			body = values.getAsString("toc_name1");
			header = values.getAsString("tractate");

		} else if(page_type.equals("chumash") || "chumash".equals(values.getAsString("volume_type"))) {

			// current_verse is split on "-", and a verse number is taken only when there are more
			// than four segments: the last one for ids containing "-s-", otherwise the fifth. Ids
			// that ContentHelper.isHebrewId accepts get no number.
			String current_verse = values.getAsString("current_verse");
			eng_text = eng_text == null ? "" : eng_text;
			
			current_verse = current_verse == null ? "" : current_verse;
			String[] verses = AppUtils.splitStringOrEmpty(current_verse, "-");

			String verseNum = "";
			String verseNumHeb = "";
			if(verses.length > 4) {
				String nbr = current_verse.contains("-s-") ? (String) AppUtils.getArrayLast(verses) : (String) AppUtils.getArrayItem(verses, 4);
				if(nbr != null && !ContentHelper.isHebrewId(current_verse)) {
					// The same number goes to the English header as ":n" and to the Hebrew body as
					// ", " followed by its numeral text.
					verseNumHeb = ContentHelper.numbersToText(nbr);
					verseNum = TextUtils.isEmpty(nbr) ? "" : String.format(":%s", nbr);
					verseNumHeb = TextUtils.isEmpty(verseNumHeb) ? "" : String.format(", %s", verseNumHeb);
				}
			}

			String tn1 = values.getAsString("toc_name1");
			String tn1Orig = values.getAsString("toc_name1_orig");
			String tn2 = values.getAsString("toc_name2");
			String tn2Orig = values.getAsString("toc_name2_orig");
			// Removes the chapter prefix so the header reads as book, chapter, verse and text, for
			// example "Book 3:4 text".
			tn2 = tn2 == null ? tn2 : tn2.replace("Chapter ", "");
			tn2Orig = tn2Orig == null ? tn2Orig : tn2Orig.replace("פרק ", "");
			header = String.format("%s %s%s %s", tn1, tn2, verseNum, eng_text);
			body = String.format("%s %s%s %s", tn1Orig, tn2Orig, verseNumHeb, heb_text);
			
			//hide Eng header for hebrew-only and org volumes
			header = "hebrew".equals(values.getAsString("volume_language")) || "org".equals(values.getAsString("volume_language")) ? "" : header;
			
		} else if(ext.equals("pdf")) {
			if("chumash".equals(values.getAsString("volume_type"))) {
				header = String.format("%s PDF", values.getAsString("toc_name2"));
				
				// A Hebrew interface switches the header to the original chapter name.
				if(activity.isHebrew()) {
					header = String.format("%s PDF", values.getAsString("toc_name2_orig"));
				}
				//hide Eng header when there is no name or for hebrew-only titles
				header = header.equals(" PDF") || "hebrew".equals(values.getAsString("volume_language")) ? "" : header;
				
				body = String.format("%s PDF", values.getAsString("toc_name2_orig"));
			} else {
				header = String.format("%s %s %s", values.getAsString("tractate"), values.getAsString("tractate_volume"), values.getAsString("toc_name1"));
				
				if(activity.isHebrew()) {
					header = String.format("%s %s %s", values.getAsString("tractate"), values.getAsString("tractate_volume"), values.getAsString("toc_name1_orig"));
				}
				// The body holds the tractate name passed through IosLocalizer.translateHebrew.
				body = IosLocalizer.translateHebrew(values.getAsString("tractate"));
			}
		} else if(page_type.equals("dramebex")) {

			// Shows both table-of-contents levels separated by a slash, in English in the header
			// and in the original names in the body; the tanach branch uses the same format.
			header = String.format("%s / %s", values.getAsString("toc_name1"), values.getAsString("toc_name2"));
			body = String.format("%s / %s", values.getAsString("toc_name1_orig"), values.getAsString("toc_name2_orig"));

		} else if(page_type.equals("tanach")) {

			header = String.format("%s / %s", values.getAsString("toc_name1"), values.getAsString("toc_name2"));
			body = String.format("%s / %s", values.getAsString("toc_name1_orig"), values.getAsString("toc_name2_orig"));

		} else if(page_type.equals("reference")) {

			header = String.format("%s %s / %s", values.getAsString("tractate"), values.getAsString("toc_name1"), values.getAsString("toc_name2"));
			body = String.format("%s / %s", values.getAsString("toc_name1_orig"), values.getAsString("toc_name2_orig"));

		} else {
			// Default page format: toc_name2 is expected to look like "pg12a". Removing "pg"
			// leaves "12a", the last letter picks the separator ("a" gives ".", anything else
			// ":"), and "12" is written in Hebrew numerals in the body.
			String toc2 = values.getAsString("toc_name2");
			toc2 = toc2.replace("pg", "");

			String nums;
			String dt;

			// The header joins title, volume and page, with two spaces before the page and " - "
			// before English text when there is some.
			dt = title + " " + values.getAsString("tractate_volume") + "  " + toc2;
			if(eng_text != null && eng_text.length() > 0) {
				dt = dt + " - " + eng_text;
			}

			try {
				if(toc2.length() > 0) {
					// title is reset to the raw tractate here, which also becomes the default
					// title line below and feeds the Hebrew-volume header.
					title = values.getAsString("tractate");

					String first = toc2.substring(0, toc2.length() - 1);
					String separator = "";
					String lastChar = toc2.substring(toc2.length() - 1, toc2.length());
					if(lastChar.equals("a")) {
						separator = ".";
					} else {
						separator = ":";
					}

					body = ContentHelper.toPlainText(title);

					// If the page prefix is not numeric, the body keeps what was built so far: the
					// tractate and, if present, the translated type.
					try {
						if(!TextUtils.isEmpty(ptitle)) {
							body = body + " " + IosLocalizer.translateHebrew(ptitle);
						}

						nums = " " + HebrewCalendarDate.formatHebrewYearPlain(Integer.valueOf(first)) + separator;

						body += nums;

						if(heb_text != null && heb_text.length() > 0) {
							body += " " + heb_text;
						}
					} catch (NumberFormatException nfe) {
						// a non-numeric page keeps the text built so far
					}
				}
			} catch (NumberFormatException nfe) {
				body = "";
			}

			// Hebrew volumes replace the header with the plain tractate and volume names.
			if(values.getAsString("volume_language") != null && values.getAsString("volume_language").equals("hebrew")) {
				String toc1 = values.getAsString("tractate_volume");
				dt = String.format("%s %s", ContentHelper.toPlainText(title), ContentHelper.toPlainText(toc1));
			}

			header = dt;

		}

		// The title line defaults to the title; downloadAll takes precedence over isCurrentPage,
		// and otherwise the added date is shown.
		String header2 = title;

		if(downloadAll) {
			header2 = activity.getString(R.string.label_current_job);
		} else if(isCurrentPage) {
			// On the current-page list, a row whose page_id differs from the open page keeps the
			// plain title.
			if(AppUtils.nullSafeEquals(values.getAsString("page_id"), AppState.getCurrentPageId())) {
				header2 = activity.getString(R.string.label_open_items);
			}
		} else {
			// date_added is parsed with DateFormats.dateTimeFormat. With showRecentDate the date
			// comes first and is replaced by the today label when it equals prevDate, for example
			// giving "<today label>, <time>". A parse failure leaves the title line null.
			String date = values.getAsString("date_added");

			try {
				Date dateAdded = DateFormats.dateTimeFormat.parse(date);

				String dFormatted = "";

				if(showRecentDate) {
					dFormatted = DateFormats.getDateFormat(activity).format(dateAdded);

					dFormatted = dFormatted.equals(prevDate) ? activity.getString(R.string.label_today) : dFormatted;
					dFormatted += ", ";

				}

				header2  = dFormatted + DateFormats.getTimeFormat(activity).format(dateAdded);

			} catch (ParseException e) {
				e.printStackTrace();

				header2 = null;
			}
		}


		// The listener reads values when clicked and opens the page with its stored phrase ids
		// before closing the drawer.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.openPageWithHistory(values.getAsString("page_id"), values.getAsString("translation_current_phrase_id"), 
						values.getAsString("translation_selected_phrase_id"), values.getAsString("vilna_selected_phrase_id"), 
						null, false);

				activity.closeDrawer();
			}
		};

		// Order matters: the status line becomes the title, the header the subtitle and the body
		// the detail.
		ListItem listItem = new ListItem(header2, header, body, R.drawable.ico_list, null, null, null, clickListener);

		return listItem;

	}

	/**
	 * Builds the daily Bavli page row. getDafYomi's text is split on spaces, the last token is
	 * parsed as the page and the rest is the tractate, so "Bava Kamma 12" gives tractate "Bava
	 * Kamma" and page 12. A non-numeric last token throws NumberFormatException.
	 */
	public static ListItem createDafItem(final MainActivity activity) {

		final NumberFormat df = NumberFormat.getNumberInstance();
		// Pads the page to three digits, so page 7 gives the id "tal-bav-eng-<key>-007a"; the id
		// always ends with side "a".
		df.setMinimumIntegerDigits(3);

		DafYomiCalculator calc = new DafYomiCalculator();
		HebrewCalendarDate date = new HebrewCalendarDate();
		calc.setCalendar(date);
		
		String tmpDaf = calc.getDafYomi();
		String[] tmpDafList = tmpDaf.split(" ");
		String tmpTractate = "";
		
		for(int i = 0; i < tmpDafList.length - 1; i++) {
			tmpTractate += tmpDafList[i] + " ";
		}
		
		tmpTractate = tmpTractate.trim();
		int page = Integer.valueOf(tmpDafList[tmpDafList.length - 1]);

		String label = "";
		// Only a non-Hebrew interface shows the calculator's raw text before the Hebrew form.
		if(!activity.isHebrew()) {
			label = tmpDaf + " - ";
		}

		label += ContentHelper.toPlainText(tmpTractate) + " " + HebrewCalendarDate.formatHebrewYearPlain(page);

		String key = calc.getTractateKey(tmpTractate);
		
		String url = AppState.isHebrewVolume(activity) ? String.format("tal-bav-heb-%s-%s", key, df.format(page)) +"a"
				 : String.format("tal-bav-eng-%s-%s", key, df.format(page)) +"a";

		final String page_id = url;

		ListItem item = new ListItem(activity.getString(R.string.label_daf_yomi), label, null, R.drawable.ico_list, null, null, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The id is looked up with ".xml" appended; null means the page is not in the
				// library, so the store fragment opens with the id in its URL instead.
				String pageId = LibraryDataStore.resolvePageIdForLanguage(activity, page_id + ".xml");
				if(pageId != null) {
					activity.openPageWithHistory(pageId, null, null, null, null, false);
				} else {
					Bundle extras = new Bundle();
					extras.putString("ARG_KEY_URL", "store-daf.php?id=" + page_id);
					activity.openFragmentByClass(StoreFragment.class, extras);
				}

				activity.toggleDrawer(true);

			}
		});

		return item;
	}

	/**
	 * Builds the daily Yerushalmi row. With three tokens, for example "Bava Kamma 5", the first
	 * two are the name; otherwise only the first token is. The last token is parsed for the
	 * number.
	 */
	public static ListItem createLessonItem(final MainActivity activity) {

		NumberFormat df = NumberFormat.getNumberInstance();
		df.setMinimumIntegerDigits(3);

		DafYomiCalculator calc = new DafYomiCalculator();
		HebrewCalendarDate date = new HebrewCalendarDate();
		calc.setYerushalmi(true);
		calc.setCalendar(date);

		String curDateTrans = calc.getDafYomi();
		
		String[] dateSplit = curDateTrans.split(" ");
		String lastPortion = "";
		
		if(dateSplit.length == 3) {
			lastPortion = String.format("%s %s", dateSplit[0], dateSplit[1]);
		} else {
			lastPortion = (String) AppUtils.getArrayItemOrDefault(dateSplit, 0, "");
		}
		lastPortion = lastPortion != null ? lastPortion.trim() : "";
		
		// The key passed to openYomiYerushalmi is the raw text, a newline, then the translated
		// name and Hebrew numeral.
		final String key = String.format("%s\n%s %s", curDateTrans, IosLocalizer.translateHebrew(lastPortion), HebrewCalendarDate.formatHebrewYearPlain(AppUtil.parseIntOrDefault((String) AppUtils.getArrayLast(dateSplit))));
		
		String label = String.format("%s  -  %s %s", curDateTrans, IosLocalizer.translateHebrew(lastPortion), HebrewCalendarDate.formatHebrewYearPlain(AppUtil.parseIntOrDefault((String) AppUtils.getArrayLast(dateSplit))));
		// A Hebrew interface shows only the translated name and numeral.
		if(activity.isHebrew()) {
			label = String.format("%s %s", IosLocalizer.translateHebrew(lastPortion), HebrewCalendarDate.formatHebrewYearPlain(AppUtil.parseIntOrDefault((String) AppUtils.getArrayLast(dateSplit))));
		}
		
		ListItem item = new ListItem(activity.getString(R.string.label_this_morning), label, null, R.drawable.ico_list, null, null, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				activity.openYomiYerushalmi(key);

				activity.toggleDrawer(true);

			}
		});

		return item;

	}

	/**
	 * Returns null when the learning plan has no items for today, so callers must handle a null
	 * row. Only the first item's filename becomes the key, and the label joins formatPlanRange
	 * called with false and with true.
	 */
	public static ListItem createCalendarItem(final MainActivity activity) {

		LearningPlanHelper planHelper = LearningPlanHelper.getInstance(activity, false);

		ArrayList<LearningPlanItem> dayItems = planHelper.buildDayItems(Calendar.getInstance());

		ListItem item = null; 

		if(dayItems != null && !dayItems.isEmpty()) {
			String key = null;
			String origKey = null;
			String label = null;	
			
			// key and label are set from the plan items for today, starting with the first item.
			if(dayItems.size() > 0) {
				LearningPlanItem planItem = dayItems.get(0);
				key =  planItem.filename;
				origKey = planItem.filename;				
				label = String.format("%s - %s", planHelper.formatPlanRange(dayItems, false), planHelper.formatPlanRange(dayItems, true));
			}

			final String fKey = key;
			final String fOrigKey = origKey;

			item = new ListItem(activity.getString(R.string.label_todays_hometask), label, null, R.drawable.ico_list, null, null, null, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					openStatement(fKey, activity, fOrigKey, v);


				}
			});
		}

		return item;
	}


	/**
	 * Builds the recent row from the day's entries, or returns null when there are none. The first
	 * entry is the start; with more than one, the last entry supplies a range end.
	 */
	public static ListItem createRecentItem(final MainActivity activity) {

		ArrayList<HashMap<String, String>> recentItems = QuickNavFragment.buildDayEntries(activity, Calendar.getInstance(), false);

		if(recentItems.size() < 1) {
			return null;
		}


		final HashMap<String,String> entry = recentItems.get(0);

		String lastEng = "";
		String lastHeb = "";

		String curKeySuffix = "";
		String curHebSuffix = "";

		if(recentItems.size() > 1) {
			HashMap<String,String> endEntry = recentItems.get(recentItems.size() - 1);

			// The end defaults to the part after the last ":", so start "Book 2:3" and end "Book
			// 2:7" give "Book 2:3,7".
			lastEng = (String) AppUtils.getArrayLast(AppUtils.splitString(endEntry.get("english"), ":"));
			lastHeb = (String) AppUtils.getArrayLast(AppUtils.splitString(endEntry.get("hebrew"), ":"));

			String[] currentKeyList = AppUtils.splitString(entry.get("key"), "-");
			String[] lastKeyList = AppUtils.splitString(endEntry.get("key"), "-");

			// Compares the key segments picked by getArrayItemFromEnd with -2 and with -3 between
			// the start and end keys.
			boolean sameTractate = 
					AppUtils.nullSafeEquals((String) AppUtils.getArrayItemFromEnd(currentKeyList, -2), 
							(String) AppUtils.getArrayItemFromEnd(lastKeyList, -2));

			boolean sameTractateVolume = 
					AppUtils.nullSafeEquals((String) AppUtils.getArrayItemFromEnd(currentKeyList, -3), 
							(String) AppUtils.getArrayItemFromEnd(lastKeyList, -3));

			// When the -2 segments differ, the end becomes the last space-separated word of the
			// end entry instead.
			if(!sameTractate) {
				lastEng = (String) AppUtils.getArrayLast(AppUtils.splitString(endEntry.get("english"), " "));
				lastHeb = (String) AppUtils.getArrayLast(AppUtils.splitString(endEntry.get("hebrew"), " "));
			}

			curKeySuffix = String.format(",%s", lastEng);
			curHebSuffix = String.format(",%s", lastHeb);

			// When the -3 segments differ, no end is shown at all, even if the earlier steps
			// computed one.
			if(!sameTractateVolume) { //different tractate volumes: no range suffix
				curKeySuffix = ""; 
				curHebSuffix = "";
			}

		}

		String eng = String.format("%s%s - %s%s", entry.get("english"), curKeySuffix, entry.get("hebrew"), curHebSuffix);
		
		String label = eng;
		// A Hebrew interface shows only the Hebrew text and its suffix.
		if(AppState.isHebrewLanguage(activity)) {
			label = String.format("%s%s", entry.get("hebrew"), curHebSuffix); 
		}

		ListItem item = new ListItem(activity.getString(R.string.label_recent), label, null, R.drawable.ico_list, null, null, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openKeyedPage(entry, activity, v);

			}
		});

		return item;
	}


	/**
	 * Does nothing for a null key. The statement number is the last "-" segment of origKey, or "1"
	 * when it is empty, so key "a-b-4" gives "a-b-4-eng-st-4". The page opens at the key with
	 * placeholders resolved, and the suffixed key is passed for both positions.
	 */
	private static void openStatement(String fKey, final MainActivity activity, String origKey, View v) {

		if(fKey == null) {
			return;
		}

		String resolvedKey = LanguageSettings.resolvePlaceholder(activity, fKey, false);

		String[] origKeyList = AppUtils.splitStringOrEmpty(origKey, "-");

		String statementNbr = origKeyList.length == 0 ? "1" : origKeyList[origKeyList.length - 1];

		String topKey = fKey + "-eng-st-" + statementNbr;
		fKey = fKey + "-eng-st-" + statementNbr;

		activity.openPageWithParams(resolvedKey, null, topKey, fKey, null, false);

		activity.closeDrawer();

	}


	/**
	 * Strips ".xml" and swaps "-eng-" for the tag from LanguageSettings.resolveLanguageTag before
	 * opening the page; a missing key does nothing.
	 */
	private static void openKeyedPage(HashMap<String, String> entry, final MainActivity activity, View v) {

		String fullKey = entry.get("key");

		if(fullKey != null) {
			String key = fullKey.replace(".xml", "");

			key = key.replace("-eng-", LanguageSettings.resolveLanguageTag(activity, 2, true));

			activity.openPageByName(key);

			activity.toggleDrawer(true);
		}

	}


	/**
	 * Picks the layout in this order: fullLayoutId, then layoutId, then the wrapping sidebar row
	 * when wrapSubtitle is set, then the plain sidebar row. Text views may be absent and are
	 * null-checked. In a non-full layout the buttonMore button, not the whole row, receives
	 * clicks.
	 */
	public View getView(final MainActivity activity, final AppFragment2 pFragment, LayoutInflater mInflater, ViewGroup parent, boolean wrapSubtitle) {

		TextView headerTv;
		TextView subTv;
		TextView detailTv;

		ImageView iconView;
		View clickView;
		View view;

		if(fullLayoutId != -1) {
			view = mInflater.inflate(fullLayoutId, parent, false);
			clickView = view;
		} else {

			if(layoutId != -1) {
				view = mInflater.inflate(layoutId, parent, false);
			} else if(wrapSubtitle) {
				view = mInflater.inflate(R.layout.list_row_sidebar2, parent, false);
			} else {
				view = mInflater.inflate(R.layout.list_row_sidebar, parent, false);
			}

			headerTv = (TextView) view.findViewById(R.id.textHeader);
			subTv = (TextView) view.findViewById(R.id.textSubHeader);
			detailTv = (TextView) view.findViewById(R.id.textDetail);
			iconView = (ImageView) view.findViewById(R.id.imageIcon);
			clickView = (Button) view.findViewById(R.id.buttonMore);

			boolean isHebrew = activity.isHebrew();

			// A Hebrew interface uses the Hebrew typeface for the header too; the subtitle picks
			// its typeface from its own content, and the detail always uses the Hebrew one.
			Typeface engTypeface = activity.getCachedTypeface(isHebrew ? "SHEAHN__.ttf" : "Arial.ttf");
			Typeface hebTypeface = activity.getCachedTypeface("SHEAHN__.ttf");

			if(headerTv != null) {
				headerTv.setText(title);
				headerTv.setTypeface(engTypeface);
				headerTv.setIncludeFontPadding(true);

				if(isHebrew) {
					headerTv.setGravity(Gravity.RIGHT);
				}
			}

			if(subTv != null) {
				subTv.setText(subtitle);

				if(ContentHelper.containsHebrew(subtitle)) {
					subTv.setTypeface(hebTypeface);
				} else {
					subTv.setTypeface(engTypeface);
				}

				subTv.setIncludeFontPadding(true);

				if(isHebrew) {
					subTv.setGravity(Gravity.RIGHT);
				}
			}

			if(detailTv != null) {

				detailTv.setText(detail);
				detailTv.setTypeface(hebTypeface);

				detailTv.setIncludeFontPadding(true);

				if(isHebrew || pFragment instanceof SidebarHistoryFragment) {
					detailTv.setGravity(Gravity.RIGHT);
				}

			}

			// History rows right-align the detail both in its text and in its LinearLayout
			// position; the cast requires the row to place textDetail in a LinearLayout.
			if(pFragment instanceof SidebarHistoryFragment) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailTv.getLayoutParams();
				params.gravity = Gravity.RIGHT;
				
				detailTv.setLayoutParams(params);
			}

			iconView.setImageResource(iconRes);
		}

		// With no listener, the row opens fragments by class name instead.
		if(clickListener != null) {
			clickView.setOnClickListener(clickListener);
		} else {

			clickView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					if(activityClassName != null) {

						try {
							
							// The bundle is created once and kept, so the flag stays in it for
							// later clicks and for anyone else holding it.
							if(extras == null) {                        	
                                extras = new Bundle();
                            }
							
							extras.putBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE", true);
							// A missing class is only printed, and the drawer is still toggled
							// afterwards.
							activity.openFragmentByClass(Class.forName(activityClassName), extras);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} 

						activity.toggleDrawer(true);

					} else if(fallbackClassName != null) {
						// With a parent fragment, the fallback is pushed onto that fragment;
						// otherwise the activity opens it.
						if(pFragment != null) {
							try {
								pFragment.pushFragmentClass(Class.forName(fallbackClassName), extras);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							try {
								activity.openFragment(Class.forName(fallbackClassName), extras, true, false);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
					}

				}
			});
		}	

		return view;

	}

}
