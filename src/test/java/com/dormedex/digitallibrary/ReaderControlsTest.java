/*
 * Tests the reader's controls through MainActivity: the panel buttons, the Back key, the image
 * frame with pinch zoom, turning the page by overscroll, Chumash mode and copying with a citation.
 * Setup only starts a StandInServer session, and each test builds its own activity. That lets the
 * Chumash test change the volume on the server before the app syncs it. open() brings SBR1's first
 * page up whole. tap and back drive the container fragment. pinch and touch build multi-finger
 * MotionEvents by hand and send them straight to a view.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.zenrirex.siddurlib.AccountFragment;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PullWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.data.AppState;
import stubs.server.StandInServer;

/** The reader's buttons, the Back key and page turns, from MainActivity on SBR1 from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderControlsTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // No activity here: each test builds its own, once the server holds the data it needs.
        server = MainActivityTest.startStandIn();
    }

    @After
    public void stopServer() {
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    /** Opens SBR1's first page and renders it until the reader has loaded it whole: it then takes taps. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ReaderTest opens the page, and renderUntilWhole then runs until the page has loaded
        // whole, before any tap.
        ReaderTest.openAndRender(activity);
        ReaderTest.renderUntilWhole(activity, null);
    }

    /** Taps the button of the reader in place and waits for the screen it opens. */
    private void tap(int button, Class<?> screen) throws InterruptedException {
        // Clicks the button inside the current container fragment's view, which is the reader when
        // this is called.
        activity.getContainerFragment().getView().findViewById(button).performClick();
        // The test then asserts, with the screen's class name as the message, so a timeout names
        // the screen that never came.
        MainActivityTest.runUntil(() -> screen.isInstance(activity.getContainerFragment()));
        assertTrue(screen.getName(), screen.isInstance(activity.getContainerFragment()));
    }

    /** Presses Back on the screen shown, until the reader is in place again. */
    private void back() throws InterruptedException {
        // The tests call back() only from a panel, so it waits for the reader to become the
        // container fragment again.
        activity.onBackPressed();
        MainActivityTest.runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment);
    }

    /**
     * The reader's buttons open the contents, the history, the notes panel and the settings home, whose
     * Account row opens the siddur account; Back from each returns to the reader, which takes the next tap.
     */
    @Test
    public void buttonsOpenContentsHistoryNotesAndSettings() throws Exception {
        open();
        tap(R.id.toc_button, SidebarTocFragment.class);
        back();
        tap(R.id.history_button, SidebarHistoryFragment.class);
        back();
        tap(R.id.bookmarks_button, SidebarBnhFragment.class);
        back();
        // The tools button opens the settings home. Its preference list sits in the framework
        // FragmentManager at contentContainer, so it is looked up there.
        tap(R.id.button_tools, SidebarPreferenceFragment.class);
        MainActivityTest.runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.contentContainer) != null);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.contentContainer);
        Preference account = settings.findPreference(activity.getString(R.string.pref_prefsAccount));
        // Preference.performClick(PreferenceScreen) is not public, so it is called through
        // ReflectionHelpers with the settings screen as its argument.
        ReflectionHelpers.callInstanceMethod(account, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        MainActivityTest.runUntil(() -> activity.getContainerFragment() instanceof AccountFragment);
        assertTrue(activity.getContainerFragment() instanceof AccountFragment);
    }

    /** Opens SBR1 and taps an image on the page; returns the image frame once it shows the image. */
    private View showImage() throws Exception {
        open();
        // Writes a 4 by 4 PNG to the app's storage path. PNG is lossless, so the quality of 100
        // has no effect.
        File plate = new File(AppDirectory.getStoragePath(), "plate.png");
        try (FileOutputStream out = new FileOutputStream(plate)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebView original = activity.findViewById(R.id.pageView);
        // Calls the page view's WebViewClient directly with the file's path as the URL, as a tap
        // on an image link would. This is what opens the image frame.
        shadowOf(original).getWebViewClient().shouldOverrideUrlLoading(original, plate.getPath());
        View frame = activity.findViewById(R.id.reader_image_frame);
        MainActivityTest.runUntil(() -> frame.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, frame.getVisibility());
        return frame;
    }

    /** An image tapped on the page shows in the image frame; Back closes the image and the reader stays. */
    @Test
    public void backClosesTheImageAndKeepsTheReader() throws Exception {
        View frame = showImage();
        Object reader = activity.getContainerFragment();
        // Nothing is run on the looper between Back and the checks, so the image must close at
        // once, with the same reader still in place.
        activity.onBackPressed();
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(reader, activity.getContainerFragment());
    }

    /** Pinching the image in, back out to its fitted size and in again shows it as the first pinch did. */
    @Test
    public void pinchingInAgainAfterZoomingOutZoomsAsTheFirstPinch() throws Exception {
        ImageView image = showImage().findViewById(R.id.reader_image_view);
        PanelsTest.layOut(image);
        // The first pinch goes from a half-span of 150 to 375, a factor of 2.5. The second goes
        // from 375 to 150, a factor of 0.4, back to the fitted size. The third repeats the first,
        // and the two 9-value matrices must match within 0.01.
        pinch(image, 150, 250, 300, 375);
        float[] first = new float[9];
        image.getImageMatrix().getValues(first);
        pinch(image, 375, 275, 225, 150);
        PanelsTest.layOut(image); // the fitted image is laid out again before the next pinch
        pinch(image, 150, 250, 300, 375);
        float[] again = new float[9];
        image.getImageMatrix().getValues(again);
        assertArrayEquals(first, again, 0.01f);
    }

    /** Two fingers on the view, spread (or closed) symmetrically about its centre through these half-distances. */
    private static void pinch(View view, float... halfSpans) {
        // The centre of the view, so the view must be laid out first, or it has no width and
        // height.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - halfSpans[0], y));
        // Pointer index 1 is shifted into the action, so this is the second finger going down.
        // Both fingers start at the first half-span.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - halfSpans[0], y, x + halfSpans[0], y));
        // The first move repeats the starting half-span. Every later value in halfSpans moves both
        // fingers outward or inward.
        for (float half : halfSpans) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - half, y, x + half, y));
        float last = halfSpans[halfSpans.length - 1];
        // Both fingers lift where the last half-span left them: first the second pointer, then the
        // first.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - last, y, x + last, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - last, y));
    }

    private static MotionEvent touch(int action, float... xy) {
        // The values come as x,y pairs, one pair per finger. An odd trailing value would be
        // ignored.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            // Pointer ids are 0 and 1 in the same order as the coordinates, so every event of a
            // gesture identifies the fingers the same way.
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now. The remaining arguments are metaState,
        // buttonState, x and y precision of 1, deviceId, edgeFlags, the touchscreen source and
        // flags.
        return MotionEvent.obtain(now, now, action, fingers.length, fingers, points, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Dragging the translation up past its end shows the edge hint below it, and letting go there turns to the
     * next page. Robolectric's WebView has no size, so the drag is played as the web view reports it to its
     * listener (PullWebView: the overscroll, its limits, and whether the finger was lifted).
     */
    @Test
    public void draggingPastTheEndTurnsThePage() throws Exception {
        open();
        PullWebView text = activity.findViewById(R.id.text_webview);
        // Only the last argument differs between the two calls: false here, with the finger still
        // down, so only the hint shows.
        text.getOverScrollListener().onOverScroll(300, 400, 0, false);
        // The hint view sits under the web view's grandparent, not under the web view itself.
        assertEquals(View.VISIBLE, ((View) text.getParent().getParent()).findViewById(R.id.overScrollView7).getVisibility());
        // Letting go at the same overscroll turns to page "102".
        text.getOverScrollListener().onOverScroll(300, 400, 0, true);
        MainActivityTest.runUntil(() -> "102".equals(AppState.getCurrentPageId()));
        assertEquals("102", AppState.getCurrentPageId());
    }

    /** A Chumash volume reads its original in Chumash mode, through the Chumash stylesheet. */
    @Test
    public void chumashVolumeShowsItsOriginalThroughTheChumashStylesheet() throws Exception {
        // Changes SBR1's volume_type on the server before the activity is built, so the app's
        // first sync reads SBR1 as a Chumash volume.
        server.putVolume("SBR1", "Berachos Volume 1", "1", "volume_type", "chumash");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReaderTest.openBerachos(activity);
        // Waits until the HTML that was loaded into the page view contains the stylesheet's name,
        // then checks that the link uses it as an href.
        ReaderTest.renderUntil(activity, () -> ReaderTest.loadedPage(activity, R.id.pageView).contains("xsl/chumash-original.xsl"));
        assertTrue(ReaderTest.loadedPage(activity, R.id.pageView).contains("href=\"xsl/chumash-original.xsl\""));
        assertTrue("the strip of Chumash settings", activity.findViewById(R.id.right_settings_panes) instanceof DraggableLinearLayout);
    }

    /** On the original of a Tanach page, the selection menu's "Copy with citation" copies the phrase with its citation. */
    @Test
    public void copyWithCitationCopiesThePhraseAndItsCitation() throws Exception {
        // ReaderTest opens a Tanach page and brings up the selection menu on a phrase, then
        // returns the activity.
        activity = ReaderTest.openTanachPhraseMenu(server);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item with id 12. The check that follows confirms that it is the copy-with-citation
        // entry.
        MenuItem copy = menu.getMenu().findItem(12);
        assertEquals("Copy with citation", copy.getTitle().toString());
        // Calls the menu's click listener directly, as a tap on the item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip starts with the citation line, then a newline and the copied phrase.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Berachos Berachos 2a:\n בראשית ברא"));
    }
}
