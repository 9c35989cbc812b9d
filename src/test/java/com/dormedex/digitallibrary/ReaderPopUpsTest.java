/*
 * Drives one tap on a commentary link in the reader and checks the pop-up it opens. Setup starts a
 * new StandInServer and activity, downloads SBR1, and renders its first page until the reader
 * takes taps. The test then plays the tap by handing the link straight to the web view client,
 * because Robolectric's WebView runs no page script to follow it. Teardown stops the services
 * before the server, so no worker outlives the test.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/** The reader's pop-ups opened from SBR1's first page (the server stand-in's), as a reader taps their links. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPopUpsTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void openThePage() throws Exception {
        server = MainActivityTest.startStandIn(); // a new install: its own device session
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReaderTest.openAndRender(activity);
        // Passing null accepts whichever reader is in place; until this wait ends, the reader is
        // not ready to handle the link below.
        ReaderTest.renderUntilWhole(activity, null);
    }

    @After
    public void stopServer() {
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    /** A link to a comment on a Vilna ("-vil-") page opens the commentary pop-up with that comment. */
    @Test
    public void commentaryLinkOpensItsCommentFromTheVilnaPage() throws Exception {
        WebView text = activity.findViewById(R.id.text_webview);
        // Confirms the translation pane holds the Vilna page that the link names, before the tap
        // is played.
        assertTrue(ReaderTest.loadedPage(activity, R.id.text_webview).contains("rxmlpage=\"tal-bav-vil-berachos-003b\""));
        // The link's fragment is a list of key=value pairs separated by semicolons; it names the
        // book, the Vilna page, the comment's rid and lid, and its content type.
        shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "file:///android_asset/htdocs/link#link-type=app;category=talmud;"
                + "book=SBR1;rxmlpage=tal-bav-vil-berachos-003b;rid=tal-bav-vil-berachos-003b-rsh-1;lid=tal-bav-vil-berachos-003b-rsh-1;content-type=rsh;");
        PopUpHTMLView popUp = activity.findViewById(R.id.popUpHTML3);
        // Waits until the third pop-up has loaded a page holding this comment text and has been
        // placed.
        String comment = ReaderTest.popUpPage(activity, popUp, "משעה שהכהנים נכנסים לאכול בתרומתן");
        assertTrue(comment, comment.contains("exthebrew.xsl") && comment.contains("<commentaries><comment-group>"));
        assertEquals(View.VISIBLE, popUp.getVisibility());
    }
}
