package com.dormedex.digitallibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.transition.TransitionManager;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.dormedex.digitallibrary.service.DownloadService;
import com.radaee.pdf.Matrix;
import com.zenrirex.widget.AutoResizeTextView;
import com.zenrirex.widget.DraggableLinearLayout;
import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.highlight.JsHighlightView;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import reader.js.JSInterface;
import app.model2.BookmarkRecord;
import app.model2.Phrase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pdf.render.PdfRenderTask;
import R.AppLog;
import R.AppUtils;
import R.OptionalCompat;

public class ReaderFragment extends AppFragment2
{
	public  ContentValues        values;
	private ArrayList            footnotesList;
	private JSONArray            chumashJson;
	private View                 anchorView;
	private TextView             statusText;
	PopUpBNHView                 bnhPopUp3;
	public  PopUpView            contentView2;
	public  PopUpHtmlView        footnoteWebView, translationWebView;
	private BookmarkRecord       activeEntry;
	private String               contentId, commentaryId;
	String                       currentSection;
	private SidebarMenuBuilder   bannerHolder;
	private Button               shareButton, actionButton2;
	private View                 bannerView;
	private ViewGroup            carouselContainer;
	private AutoResizeTextView   carouselText;
	private ImageView            coverImage;
	private ArrayList            carouselItems;
	private int                  carouselIndex;
	public  ArrayList            talmudItems;
	public  Phrase               currentPhrase;
	String                       appXml;
	public  ArrayList            activity;
	public  boolean              boldTitle;
	boolean                      destroyed;
	private boolean              loaded;
	private String               appFilePath;
	
	/**
	 * Shows the update badge only for the active file, and only while the fragment is alive and
	 * the activity isn't busy. The count is read from the store only when no download is running
	 * for that file, so an active download hides the badge.
	 */
	private void refreshUpdateBadge(DownloadService.ProgressUpdate update)
	{
		if(destroyed)
			return;

		if(anchorView == null)
			return;

		if(!AppUtils.nullSafeEquals(update.fileId, AppState.getActiveFileId()))
			return;

		if(mainActivity.isBusy())
			return;

		int count = 0;
		if(!DownloadService.isDownloading(update.fileId, null))
		{
			Cursor c = LibraryDataStore.queryFile(mainActivity, update.fileId);

			// An unknown file leaves the count at 0, which hides the badge.
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				count = c.getInt(c.getColumnIndexOrThrow("file_updates"));
			}
			c.close();
		}

		if(count > 0)
		{
			if(statusText != null)
			{
				String s = mainActivity.getString(2131886100);
				statusText.setText(String.format(s, count));
			}
			anchorView.setVisibility(View.VISIBLE);
		}
		else anchorView.setVisibility(View.GONE);
	}

	private static boolean matchesTitle(String s, Phrase phrase)
	{
		return AppUtils.nullSafeEquals(phrase.title, s);
	}

	private static boolean matchesFileKey(String s, Phrase phrase)
	{
		return phrase.fileName.equals(s);
	}

	/**
	 * Moves the temporary highlight to the entry's phrase. The previous section is first cleared
	 * (mode 0) in every web view that might hold it, then the new one is set (mode 1) in the given
	 * view.
	 */
	private void highlightPhrase(BookmarkRecord entry, View view)
	{
		if(view instanceof JsHighlightView)
		{
			activeEntry = entry;
			if(currentSection != null)
			{
				if(translationWebView != null)
					translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
				if(footnoteWebView != null)
					footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
				if(contentView2 instanceof WebView)
					contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
			}

			JSInterface jsi = ((JsHighlightView)view).getJSInterface();
			currentSection  = entry.phraseId;

			jsi.callTempHighlightPhrase(currentSection, 1, this);

			// For every type but "R", the popup is positioned from the JS-side geometry of the
			// phrase. A phrase id like "a:b" is reduced to its part before the first colon.
			if(!AppUtils.nullSafeEquals(entry.type, "R"))
			{
				String section = entry.phraseId;
				if(section != null && section.contains(":"))
					section = AppUtils.splitStringOrEmpty(entry.phraseId, ":")[0];
				String phraseX = "phraseX('" + section + "')";
				String phraseY = "phraseY('" + section + "')";
				String phraseW = "phraseWidth('" + section + "')";
				String phraseH = "phraseHeight('" + section + "')";

				jsi.callShowBNH(phraseX, phraseY, phraseW, phraseH, null);
			}
		}
		else if(view instanceof VilnaPdfView)
		{
			VilnaPdfView renderer = (VilnaPdfView)view;
			renderer.showPhrase(entry);
		}
	}

	private static boolean matchesTitleEntry(String s, Phrase phrase)
	{
		return AppUtils.nullSafeEquals(phrase.title, s);
	}

	/**
	 * Renders page 0 of the dedication PDF into a bitmap no larger than the canvas limits. The
	 * result is empty when the document can't be opened, when values is null, or when rendering
	 * throws.
	 */
	private OptionalCompat createDedicationBitmap(String dedicationFileName)
	{
		Canvas canvas = new Canvas();
		int    w1     = canvas.getMaximumBitmapWidth();
		int    h1     = canvas.getMaximumBitmapHeight();
		PdfRenderTask task   = mainActivity.getDocumentManager().openDocument("dedication_pop_up", dedicationFileName);

		Bitmap imageBitmap = null;
		if(task != null)
		{
			task.loadPage(0);
			if(values != null)
			{
				float zoomPercent = 1;
				int   renderW     = w1;
				int   renderH     = h1;
				boolean   shouldContinue;
				// shrink the zoom until the page fits within the canvas bitmap limits
				do
				{
					shouldContinue = false;
					renderW = (int) (zoomPercent * task.getPageWidth(0));
					renderH = (int) (zoomPercent * task.getPageHeight(0));

					// A canvas reporting 0 for its limit is treated as having no limit, so the
					// first unscaled page size becomes the bound and the loop ends at zoom 1.
					if(w1 == 0)
						w1 = renderW;
					if(h1 == 0)
						h1 = renderH;

					// Each pass lowers the zoom by 0.1. For example, with a 4000-wide page and a
					// 2048 limit, zoom goes 1.0, 0.9 … 0.5, ending at 2000 wide.
					if(renderW > w1 || renderH > h1)
					{
						shouldContinue = true;
						zoomPercent   -= 0.10f;
					}

				} while(shouldContinue);

				// Dimensions truncated to 0 would make createScaledBitmap throw, so they are
				// clamped to 1.
				if(renderW == 0)
					renderW = 1;
				if(renderH == 0)
					renderH = 1;

				// The decoded resource only supplies a bitmap of the right size and config. Its
				// pixels are erased before the page is drawn into it.
				Bitmap image = BitmapFactory.decodeResource(getResources(), 2131230871);
				Bitmap scaled = Bitmap.createScaledBitmap(image, renderW, renderH, false);
				scaled.eraseColor(Color.TRANSPARENT);
				try
				{
					// The negative y scale with a translate of renderH flips the PDF's bottom-up y
					// axis into bitmap rows.
					task.renderPage(scaled, new Matrix(zoomPercent, -zoomPercent, 0, renderH), 0);
					imageBitmap = scaled;
				} catch(Exception e)
				{
					AppLog.logException(e);
				}
			}
			// The task is closed whether or not rendering succeeded.
			task.close(true);
		}
		return OptionalCompat.ofNullable(imageBitmap);
	}

	private static boolean matchesFileName(String s, Phrase phrase)
	{
		return phrase.fileName.equals(s);
	}

	/**
	 * Returns the id of the first entry whose page matches. Malformed entries are skipped and
	 * don't stop the search.
	 */
	private String findPageId(int page)
	{
		if(chumashJson == null)
			return null;

		String toReturn = null;
		for(int index = 0; index < chumashJson.length(); index++)
		{
			try
			{
				JSONObject obj    = chumashJson.getJSONObject(index);
				String     idJson = obj.getString("id");
				int        p1     = obj.getInt("page");

				if(page == p1)
				{
					toReturn = idJson;
					break;
				}

			} catch(JSONException e)
			{
				e.printStackTrace();
			}
		}

		return toReturn;
	}

	private void openStorePage(View view)
	{
		if(appFilePath != null)
		{
			String storeUrl      = "https://app.publisher.example/" + String.format("store-daf.php?id=%s",appFilePath.replace(".xml", ""));

			mainActivity.openUrl(storeUrl);
		}
	}

	/**
	 * Advances cyclically through the carousel and reschedules itself every 15 seconds. While the
	 * activity is paused it returns before rescheduling, so the cycle stops until it is started
	 * again.
	 */
	private void showNextCarouselItem()
	{
		if(mainActivity.isPaused())
			return;

		// The index wraps to 0 at the end. An empty or null list still leads to the get call,
		// which then throws.
		if(++carouselIndex >=  AppUtils.sizeOf(carouselItems))
			carouselIndex = 0;

		DedicationInfo info = (DedicationInfo)carouselItems.get(carouselIndex);

		TransitionManager.beginDelayedTransition(carouselContainer);
		carouselText.setText(info.dedicationLine);

		if(ContentHelper.containsHebrew(info.dedicationLine))
			carouselText.setTypeface(mainActivity.getTypeface("MFRinat Bold.otf"));
		else carouselText.setTypeface(mainActivity.getTypeface("FrizQuadrataStd-Bold.otf"));

		coverImage.setVisibility(info.hasResolvedText ? View.VISIBLE : View.INVISIBLE);

		if(bannerHolder != null)
		{
			DraggableLinearLayout holder = bannerHolder.getDraggableLayout();
			if(holder != null)
				holder.post(()->{resetBannerLayout(holder);});
		}

		// The click listener is replaced or cleared each time, so a tap never acts on a previous
		// item.
		if(info.resolvedText != null)
		{
			carouselContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					loadBitmapAsync(info.resolvedText);
				}
			});
		}
		else carouselContainer.setOnClickListener(null);

		// show the next item after 15 seconds
		addDisposable(f0.e
				.k(15, TimeUnit.SECONDS)
				.j(u0.a_2.a())
				.e(e0.c_2.e())
				.g((next)->{onCarouselTimer((Long)next);})
		);
	}

	private static void resetBannerLayout(DraggableLinearLayout holder)
	{
		holder.updateLayout(false);
	}

	private void setToggleBackground(int phraseType)
	{
		if(shareButton == null)
			return;

		// Phrase types outside 0 to 3 leave the background unchanged.
		switch(phraseType)
		{
		case 0:
			shareButton.setBackgroundResource(2131231034);
			break;
		case 1:
			shareButton.setBackgroundResource(2131231008);
			break;
		case 2:
			shareButton.setBackgroundResource(2131231036);
			break;
		case 3:
			int imageResource = this.boldTitle ? 2131231045 : 2131231044;
			shareButton.setBackgroundResource(imageResource);
			break;
		}
	}

	private void onCarouselTimer(Long time)
	{
		showNextCarouselItem();
	}

	/**
	 * The talmudItems list is searched before the activity list. The first phrase in category
	 * "talmud" with a matching file name is returned.
	 */
	private Phrase findTalmudEntry(String s)
	{
		if(talmudItems != null)
		{
			for(Phrase phrase : (ArrayList<Phrase>)talmudItems)
			{
				if(AppUtils.nullSafeEquals(phrase.fileName, s) && AppUtils.nullSafeEquals(phrase.category, "talmud"))
					return phrase;
			}
		}

		if(activity != null)
		{
			for(Phrase phrase : (ArrayList<Phrase>)activity)
			{
				if(AppUtils.nullSafeEquals(phrase.fileName, s) && AppUtils.nullSafeEquals(phrase.category, "talmud"))
					return phrase;
			}
		}

		return null;
	}
}
