/*
 * Runs the follow-up actions that a FootnoteRenderTask requested, once the footnote web view
 * reports it has rendered. It first highlights each requested phrase. It then either scrolls to
 * one phrase or syncs scrolling with a companion view. All state is reached through the task's
 * outer fragment, and at the end the listener clears itself from the footnote view.
 */
package com.dormedex.digitallibrary;

import reader.js.JSInterface;
import app.ui.ViewClickListener;

import android.view.View;

import java.util.Iterator;

class FootnoteRenderFinishedListener implements ViewClickListener {
    /**
     * Task that registered this listener; its phrases, scrollPhrase and syncScroll fields decide
     * which actions run.
     */
    final FootnoteRenderTask task;

    FootnoteRenderFinishedListener(FootnoteRenderTask footnoteRenderTask) {
        this.task = footnoteRenderTask;
    }

    @Override
    public void onClick(View view) {
        JSInterface jSInterface;
        FootnoteRenderTask footnoteRenderTask = this.task;
        if (footnoteRenderTask.outer.footnoteWebView != null) {
            if (footnoteRenderTask.phrases != null) {
                String hexColor = AppUtil.toHexColor(PreferenceUtils.getPrefInt(this.task.outer.mainActivity, 2131887172));
                String prefString = PreferenceUtils.getPrefString(this.task.outer.mainActivity, 2131887180);
                // Only the first highlight call gets true. For phrases [a, b] the calls pass true,
                // then false.
                boolean first = true;
                Iterator it = this.task.phrases.iterator();
                while (it.hasNext()) {
                    this.task.outer.footnoteWebView.getJSInterface().callHighlightPhraseMultiple((String) it.next(), hexColor, prefString, first);
                    first = false;
                }
            }
            FootnoteRenderTask footnoteRenderTask2 = this.task;
            // A scroll target takes precedence, so sync scrolling is skipped whenever scrollPhrase
            // is set.
            if (footnoteRenderTask2.scrollPhrase != null) {
                footnoteRenderTask2.outer.footnoteWebView.getJSInterface().callScrollToPhrase(this.task.scrollPhrase, false);
            } else {
                // The sync source is the main content view when the last footnote type was
                // "regular" and that view exists. Otherwise it is the translation view, and
                // nothing is used when syncScroll is false.
                if (!footnoteRenderTask2.syncScroll) {
                    jSInterface = null;
                } else if (this.task.outer.lastRef != null && this.task.outer.lastRef.equals("regular") && this.task.outer.contentView2 != null) {
                    jSInterface = this.task.outer.contentView2.getJSInterface();
                } else if (this.task.outer.translationWebView != null) {
                    jSInterface = this.task.outer.translationWebView.getJSInterface();
                } else {
                    jSInterface = null;
                }
                if (jSInterface != null) {
                    jSInterface.callSyncScroll();
                }
            }
            // Clearing the listener keeps later renders of the same view from repeating these
            // actions.
            this.task.outer.footnoteWebView.setOnRenderListener(null);
        }
    }
}
