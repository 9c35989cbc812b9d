package app.data;

import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.ReaderFragment;

import R.AppLog;
import R.AppUtils;

public abstract class ContentHelper {

    private static LibraryDataStore.FileRecord fileRecord;

    /**
     * Builds the page XML for one of the reader views, selected by state ("vilna", "notes",
     * "popup" or "translation"), from the stored preferences. It may splice extra fragments from
     * the book file in before "</page>" or "</commentaries>". It returns the page with every
     * collected display attribute inserted into the opening page tag.
     */
    public static String buildPageXml(final MainActivity context, final ReaderFragment readerFragment, String state, String pageXml) {
        String customParmsXML = "";
        String translationLayout = "";
        String showTranslationInline = "sentence-by-sentence";
        String translation = "interlinear";
        boolean isTikunMode = false;
        boolean isShnayimMikraEnabled = false;
        boolean showShnayimMikraTranslation = false;

        if (state.equals("vilna")) {
            customParmsXML += " chumashview=\"chumashmain\"";
            customParmsXML += " linked_book_icons=\"always\"";
        }

        // Pages that already carry notes skip every Onkelos, tikun, Shnayim Mikra and Rashi-font
        // attribute. isTikunMode and the Shnayim Mikra flags then stay false for the rest of the
        // method.
        if (!readerFragment.hasNotes) {
            String highlightOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886893)
                    ? "yes" : "no";
            customParmsXML += String.format(" onk_highlight_differences=\"%s\"", highlightOnkelos);
            String highlightOnkelosColor = AppUtil.toHexColor(PreferenceUtils.getPrefInt(context, 2131886938));
            customParmsXML += String.format(" onk_highlight_differences_color=\"%s\"", highlightOnkelosColor);

            boolean interlinearView;
            if (state.equals("popup")) {
                interlinearView = PreferenceUtils.isPrefEqualTo(context, 2131886907, 2131887039);
            } else if (state.equals("notes")) {
                interlinearView = PreferenceUtils.isPrefEqualTo(context, 2131886897, 2131887039);
            } else {
                interlinearView = PreferenceUtils.isPrefEqualTo(context, 2131886892, 2131887039);
            }
            String interlinearValue;
            if (interlinearView) {
                interlinearValue = "yes";
            } else {
                // A non-interlinear view switches the display format to "default". This value is
                // what display_format receives a few lines below.
                translation = "default";
                interlinearValue = "no";
            }
            // The popup view writes onk_interlinear only when it is "yes". When it is off, the
            // attribute is left out entirely rather than written as "no".
            if (state.equals("popup") && !interlinearValue.equals("yes")) {
                //Do nothing
            } else {
                customParmsXML += String.format(" onk_interlinear=\"%s\"", interlinearValue);
            }

            String textVariants = PreferenceUtils.getPrefBoolean(context, 2131886911)
                    ? "yes" : "no";
            customParmsXML += String.format(" onk_text_variants=\"%s\"", textVariants);

            customParmsXML += String.format(" display_format=\"%s\"", translation);

            isShnayimMikraEnabled = PreferenceUtils.isPrefEqualTo(context, 2131886909, 2131887050);
            customParmsXML += String.format(" shnyanim_mikra=\"%s\"", isShnayimMikraEnabled ? "yes" : "no");

            showShnayimMikraTranslation = PreferenceUtils.getPrefBoolean(context, 2131886910);
            customParmsXML += String.format(" shnyanim_mikra_show_translation=\"%s\"", showShnayimMikraTranslation ? "yes" : "no");

            // The five checks run in order and each one overwrites tikunMode, so the last match
            // wins. Any match sets isTikunMode, which later hides Onkelos, the inline translation
            // and the commentary when the related preferences are set.
            String tikunMode = "none";
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887052)) {
                tikunMode = "intermediate1";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887053)) {
                tikunMode = "intermediate2";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887054)) {
                tikunMode = "intermediate3";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887055)) {
                tikunMode = "intermediate4";
                isTikunMode = true;
            }
            if (PreferenceUtils.isPrefEqualTo(context, 2131886917, 2131887056)) {
                tikunMode = "full";
                isTikunMode = true;
            }
            customParmsXML += String.format(" tikun_mode=\"%s\"", tikunMode);

            // Only the main view rewrites the original-text section, and only as far as the chosen
            // tikun mode requires. "full" and "intermediate4" both strip invalid characters,
            // "intermediate2" strips pointing, "intermediate3" strips vowels, and "intermediate1"
            // leaves the text as is.
            if (state.equals("vilna")) {
                // Rewrite the original text section according to the selected tikun mode
                int startPos = pageXml.indexOf("<originaltext");
                int endPos = pageXml.indexOf("</originaltext>") + 16;
                String newTags = pageXml;
                // When "<originaltext" is not found after the start, the whole page is treated as
                // the section. In that case the stripping applies to the entire page.
                if (startPos > 0) {
                    newTags = pageXml.substring(startPos, endPos);
                }
                String oldTags = newTags;
                if (tikunMode.equals("full")) {
                    newTags = stripInvalidChars(oldTags);
                } else if (tikunMode.equals("intermediate1")) {
                } else if (tikunMode.equals("intermediate2")) {
                    newTags = stripPointing(oldTags);
                } else if (tikunMode.equals("intermediate3")) {
                    newTags = stripVowels(oldTags);
                } else if (tikunMode.equals("intermediate4")) {
                    newTags = stripInvalidChars(oldTags);
                }
                // This is a reference comparison. For "intermediate1" or "none", newTags is still
                // the same object as oldTags, so the replace is skipped. A strip call that returns
                // a new string triggers the replace, even when its content is equal.
                if (oldTags != newTags) {
                    pageXml = pageXml.replace(oldTags, newTags);
                }
            }

            String rashiView = PreferenceUtils.isPrefEqualTo(context, 2131886908, 2131887047)
                    ? "block" : "rashi";
            customParmsXML += String.format(" rashi_font=\"%s\"", rashiView);
            if (PreferenceUtils.getPrefBoolean(context, 2131886865)) {
                customParmsXML += String.format(" show_comment_indicator=\"%s\"", "yes");
            }

        }

        if ((state.equals("vilna") || state.equals("notes")) &&
                PreferenceUtils.getPrefBoolean(context, 2131886903)) {
            customParmsXML += String.format(" verse-nbr-fmt=\"%s\"", "numeric");
        }

        // As with the tikun mode, a later match overwrites an earlier one. With no match, the
        // attribute stays "off".
        String breakByPara = "off";
        if (PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887044)) {
            breakByPara = "break";
        }
        if (PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887045)) {
            breakByPara = "symbol";
        }
        if (PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887046)) {
            breakByPara = "flower";
        }
        customParmsXML += String.format(" break_by_para=\"%s\"", breakByPara);

        // showVerse chooses between verse and chapter page mode. It also decides which large
        // branch runs below and which preference keys the commentary lookups read. The "notes"
        // view uses its own preference, and "popup" is always in chapter mode.
        boolean showVerse = false;
        if ((state.equals("vilna") || state.equals("translation")) &&
                PreferenceUtils.isPrefEqualTo(context, 2131886932, 2131887060)) {
            showVerse = true;
        }
        if (state.equals("notes") &&
                PreferenceUtils.isPrefEqualTo(context, 2131886902, 2131887060)) {
            showVerse = true;
        }
        customParmsXML += String.format(" page_mode=\"%s\"", showVerse ? "verse" : "chapter");

        if (state.equals("notes")) {
            customParmsXML += " chumashview=\"lowerwindow\"";
            customParmsXML += " hide_header=\"yes\"";

            // In notes verse mode, only the highlighted verse is shown. In chapter mode, the whole
            // chapter is shown.
            customParmsXML += String.format(" only_show_highlighted=\"%s\"", showVerse ? "yes" : "no");

            boolean showOriginalText = PreferenceUtils.getPrefBoolean(context, 2131886854);
            customParmsXML += String.format(" show_original=\"%s\"", showOriginalText ? "yes" : "no");

            boolean showTranslation = PreferenceUtils.getPrefBoolean(context, 2131886857);
            customParmsXML += String.format(" show_translation_inline=\"%s\"", showTranslation ? "sentence-by-sentence" : "off");

            boolean showCommentInline = PreferenceUtils.getPrefBoolean(context, 2131886852);
            customParmsXML += String.format(" show_commentary_inline=\"%s\"", showCommentInline ? "yes" : "no");

            boolean notesTextView = PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);

            if (showVerse) {

                try {
                    String xpathQuery1 = String.format("//sentence[@rid='%s']", readerFragment.currentCommentId);
                    XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                    String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery1);
                    // Fragments pulled from the book file are inserted just before "</page>". The
                    // replace affects every occurrence of that closing tag. A failed lookup only
                    // logs, and the page is built without that fragment.
                    pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (showCommentInline) {
                    String xpathQuery2 = "//footnote";
                    // Without a current commentary, only the footnotes that the current sentence
                    // points to are taken. With one, every footnote in the book is included.
                    if (!ChumashVersions.hasCurrentCommentary(context)) {
                        xpathQuery2 = String.format("//footnote[@id=//sentence[@rid='%s']//xref[@ref-type='footnote']/@rid]", readerFragment.currentCommentId);
                    }
                    try {
                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery2);
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (showCommentInline || showTranslation || notesTextView) {
                    try {
                        String xpathQuery1 = "//sentence";

                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery1);
                        pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // In notes chapter mode, footnotes are added only when inline commentary is on and
                // the sample check also passes.
                if (showCommentInline && AppState.isSampleUpdateNeeded(context)) {
                    try {
                        String xpathQuery2 = "//footnote";
                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery2);
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The original commentary group for the selected commentary is appended inside
        // "</commentaries>". This applies only to the main and notes views.
        // show_original_commentary is set only when the lookup returned text, so an empty result
        // adds no flag.
        if (ChumashVersions.hasCurrentCommentary(context) &&
                !AppUtils.nullSafeEquals(state, "translation") && !AppUtils.nullSafeEquals(state, "popup")) {

            try {
                String xpathQuery = String.format("//comment-group[@content-type='%s']", ChumashVersions.getCurrentCommentary(context));
                XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery);

                if (queryResult.length() > 0) {
                    pageXml = pageXml.replace("</commentaries>", String.format("%s</commentaries>", queryResult));
                    customParmsXML += " show_original_commentary=\"yes\"";
                }
            } catch (Exception e) {
                AppLog.error("RBUtilities", e);
            }
        }


        // Commentary is shown unless tikun mode is active and its hide-commentary preference is
        // set. This flag also gates the footnote fragments and the Rashi, Baal HaTurim, Pirush and
        // Isch attributes below.
        boolean showCommentary = !isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886921);

        // This runs only when a current commentary exists and the page info carries commentary.
        // Otherwise no elucidated-commentary attributes are written at all.
        if (showCommentary && ChumashVersions.hasCurrentCommentary(context) && readerFragment.pageInfo.commentary != null) {
            try {
                if (!AppUtils.nullSafeEquals(state, "translation") && !AppUtils.nullSafeEquals(state, "popup")) {
                    XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                    String queryResult = XPathQuery.selectText(xmlDoc, "//talmud");
                    pageXml = pageXml.replace("</page>", String.format("%s</page>", queryResult));
                }

                PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);

                // These are the defaults for the main view, which read verse-mode or chapter-mode
                // keys. The translation, notes and popup views then replace all three values with
                // their own keys.
                boolean digPref = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886929 : 2131886846);
                boolean interspersedPref = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886931 : 2131886848);
                String type = PreferenceUtils.getPrefString(context, showVerse ? 2131886930 : 2131886847);
                if (state.equals("translation")) {
                    digPref = PreferenceUtils.getPrefBoolean(context, 2131886926);
                    interspersedPref = PreferenceUtils.getPrefBoolean(context, 2131886928);
                    type = PreferenceUtils.getPrefString(context, 2131886927);
                } else if (state.equals("notes")) {
                    digPref = PreferenceUtils.getPrefBoolean(context, 2131886895);
                    interspersedPref = PreferenceUtils.getPrefBoolean(context, 2131886898);
                    type = PreferenceUtils.getPrefString(context, 2131886896);
                } else if (state.equals("popup")) {
                    digPref = PreferenceUtils.getPrefBoolean(context, 2131886905);
                    type = PreferenceUtils.getPrefString(context, 2131886906);
                    // The popup view never uses the interspersed layout, whatever is stored.
                    interspersedPref = false;
                }

                customParmsXML += String.format(" elucidated-commentary=\"%s\" interspersed=\"%s\" elucidated-layout=\"%s\"",
                        digPref ? "on" : "off", interspersedPref ? "on" : "off", type);

                // The popup additionally gets elucidated_commentary="yes" next to the shared
                // elucidated-commentary attribute whenever elucidation is on.
                if (state.equals("popup") && digPref) {
                    customParmsXML += " elucidated_commentary=\"yes\"";
                }

                // Only the main and notes views name the commentary, its version and title, and
                // its location. A missing title or location is written as an empty string rather
                // than "null".
                if (state.equals("vilna") || state.equals("notes")) {
                    customParmsXML += String.format(" commentary=\"%s\" version=\"%s\" commentary-title=\"%s\" orig-commentary-location=\"%s\"",
                            ChumashVersions.getCurrentCommentary(context), ChumashVersions.getCurrentChumashVersion(context),
                            readerFragment.pageInfo.commentaryTitle != null ? readerFragment.pageInfo.commentaryTitle : "",
                            readerFragment.pageInfo.commentaryLocation != null ? readerFragment.pageInfo.commentaryLocation : "");
                }
                AppLog.info("RBUtilities", "additionalAttrib=" + customParmsXML);


            } catch (Exception e) {
                AppLog.error("RBUtilities", e);
            }
        }

        if (showVerse) {

            // In verse mode, tikun mode hides Onkelos only for the main and translation views. The
            // notes and popup views still follow their own preference here. In chapter mode, the
            // equivalent check applies to every view.
            if ((isTikunMode && !PreferenceUtils.getPrefBoolean(context, 2131886924)) && (state.equals("vilna") || state.equals("translation"))) {
                customParmsXML += String.format(" show_onkelos=\"%s\"", "no");
            } else {
                boolean hasOnkelos;
                // The translation view never shows Onkelos. The other views read their own key,
                // and in verse mode the main view uses a different key from chapter mode.
                switch (state) {
                    case "translation":
                        hasOnkelos = false;
                        break;
                    case "notes":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886853);
                        break;
                    case "popup":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886878);
                        break;
                    default:
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886871);
                        break;
                }
                customParmsXML += String.format(" show_onkelos=\"%s\"", hasOnkelos ? "yes" : "no");
            }

            // Side headings in the main and translation views follow one shared preference. The
            // notes view reuses its text-view setting, and popup has its own switch.
            boolean showSideHeadings;
            if (state.equals("translation") || state.equals("vilna")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886925, 2131887058);
            } else if (state.equals("popup")) {
                showSideHeadings = PreferenceUtils.getPrefBoolean(context, 2131886881);
            } else if (state.equals("notes")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);
            } else {
                showSideHeadings = false;
            }
            customParmsXML += String.format(" show_side_headings=\"%s\"", showSideHeadings ? "yes" : "no");

            boolean showMesoretic;
            // The translation view never shows Masoretic notes. The main view reads a verse-mode
            // key here and a chapter-mode key in the other branch.
            switch (state) {
                case "translation":
                    showMesoretic = false;
                    break;
                case "notes":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886851);
                    break;
                case "popup":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886876);
                    break;
                default:
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886869);
                    break;
            }
            customParmsXML += String.format(" show_mesoretic_note=\"%s\"", showMesoretic ? "yes" : "no");

            // The popup view gets no current-verse-id. The other three views mark the current
            // comment id as the verse in focus.
            if (state.equals("vilna") || state.equals("translation") || state.equals("notes")) {
                customParmsXML += String.format(" current-verse-id=\"%s\"", readerFragment.currentCommentId);
            }

            if ("translation".equals(state)) {
                if (PreferenceUtils.getPrefBoolean(context, 2131886884)) {
                    customParmsXML += " footnotes=\"inline\"";
                }
                if (!PreferenceUtils.getPrefBoolean(context, 2131886883)) {
                    customParmsXML += " hidenoteindicator=\"yes\"";
                }
            }
            // The notes view never writes inline-translation attributes. It set
            // show_translation_inline earlier from its own preference.
            if (!state.equals("notes")) {
                String translationViewMode;
                String inlineLayout = "off";
                if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887032)) {
                    translationViewMode = "phrase-by-phrase|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887033)) {
                    translationViewMode = "phrase-by-phrase|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887034)) {
                    translationViewMode = "phrase-by-phrase|stacked";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887035)) {
                    translationViewMode = "sentence-by-sentence|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887036)) {
                    translationViewMode = "sentence-by-sentence|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887037)) {
                    translationViewMode = "sentence-by-sentence|stacked";
                } else {
                    translationViewMode = "off";
                }
                // The view mode value holds "<inline mode>|<layout>"
                String viewMode;
                // The stored mode holds "<inline mode>|<layout>". For example,
                // "phrase-by-phrase|stacked" gives viewMode "phrase-by-phrase" and layout
                // "stacked". "off" gives both parts "off".
                if (!translationViewMode.equals("off") && translationViewMode.contains("|")) {
                    String[] tokens = translationViewMode.split("\\|");
                    if (tokens.length >= 1) {
                        translationLayout = tokens[1];
                    }
                    viewMode = tokens[0];
                } else {
                    viewMode = "off";
                    translationLayout = "off";
                }
                if (!readerFragment.footnotesShown && !readerFragment.hasNotes && (!isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886922))) {
                    // When Shnayim Mikra and its translation are both on, showTranslationInline
                    // keeps its initial value "sentence-by-sentence" and the layout stays "off".
                    // The inline translation is off whenever footnotes are shown, the page has
                    // notes, or tikun mode hides the translation.
                    if (!isShnayimMikraEnabled || !showShnayimMikraTranslation) {
                        showTranslationInline = viewMode;
                        inlineLayout = translationLayout;
                    }
                } else {
                    showTranslationInline = "off";
                }
                customParmsXML += String.format(" show_translation_inline=\"%s\"", showTranslationInline);
                customParmsXML += String.format(" translation_inline_layout=\"%s\"", inlineLayout);
            }

            // The main verse view parses the book once and runs every following query against that
            // one document. It adds the current sentence and, depending on preferences, footnotes
            // and cross-referenced phrases.
            if ("vilna".equals(state) && readerFragment.getBookPath() != null) {

                try {

                    String xpathQuery1 = String.format("//sentence[@rid='%s']", readerFragment.currentCommentId);

                    XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                    String queryResult = XPathQuery.selectText(xmlDoc, xpathQuery1);
                    pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));

                    // Footnotes are added only while commentary is shown. Without a current
                    // commentary they are narrowed to the current sentence's footnotes, as in the
                    // notes view.
                    if (showCommentary && PreferenceUtils.getPrefBoolean(context, 2131886870)) {
                        String xpathQuery2 = "//footnote";
                        if (!ChumashVersions.hasCurrentCommentary(context)) {
                            xpathQuery2 = String.format("//footnote[@id=//sentence[@rid='%s']//xref[@ref-type='footnote']/@rid]", readerFragment.currentCommentId);
                        }
                        queryResult = XPathQuery.selectText(xmlDoc, xpathQuery2);
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    }

                    // Phrases that contain a cross-reference are copied into an xref-group before
                    // "</page>".
                    if (PreferenceUtils.getPrefBoolean(context, 2131886866)) {
                        queryResult = XPathQuery.selectText(xmlDoc, "//phrase/xref/..");
                        pageXml = pageXml.replace("</page>", String.format("<xref-group>%s</xref-group></page>", queryResult));
                    }
                } catch (Exception e) {
                    AppLog.error("RBUtilities", e);
                }
            }

        } else {

            if (isTikunMode && !PreferenceUtils.getPrefBoolean(context, 2131886924)) {
                customParmsXML += String.format(" show_onkelos=\"%s\"", "no");
            } else {
                boolean hasOnkelos;
                switch (state) {
                    case "translation":
                        hasOnkelos = false;
                        break;
                    case "notes":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886853);
                        break;
                    case "popup":
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886878);
                        break;
                    default:
                        hasOnkelos = PreferenceUtils.getPrefBoolean(context, 2131886862);
                        break;
                }
                customParmsXML += String.format(" show_onkelos=\"%s\"", hasOnkelos ? "yes" : "no");
            }

            if (!state.equals("notes")) {

                String translationViewMode;
                if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887032)) {
                    translationViewMode = "phrase-by-phrase|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887033)) {
                    translationViewMode = "phrase-by-phrase|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887034)) {
                    translationViewMode = "phrase-by-phrase|stacked";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887035)) {
                    translationViewMode = "sentence-by-sentence|sidebyside";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887036)) {
                    translationViewMode = "sentence-by-sentence|sidebysidealt";
                } else if (PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887037)) {
                    translationViewMode = "sentence-by-sentence|stacked";
                } else {
                    translationViewMode = "off";
                }

                String viewMode;
                // Unlike verse mode, chapter mode also applies the tikun hide-translation check
                // while splitting the view mode. So that preference turns both parts "off" before
                // the footnote checks run.
                if (!translationViewMode.equals("off") && translationViewMode.contains("|") && (!isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886922))) {
                    String[] tokens = translationViewMode.split("\\|");
                    if (tokens.length >= 1) {
                        translationLayout = tokens[1];
                    }
                    viewMode = tokens[0];
                } else {
                    viewMode = "off";
                    translationLayout = "off";
                }
                if (!readerFragment.footnotesShown && !readerFragment.hasNotes && (!isTikunMode || !PreferenceUtils.getPrefBoolean(context, 2131886922))) {
                    // Here, Shnayim Mikra with translation turns only the layout off.
                    // showTranslationInline keeps its initial "sentence-by-sentence" value.
                    if (isShnayimMikraEnabled && showShnayimMikraTranslation) {
                        translationLayout = "off";
                    } else {
                        showTranslationInline = viewMode;
                    }
                } else {
                    translationLayout = "off";
                    showTranslationInline = "off";
                }
                customParmsXML += String.format(" show_translation_inline=\"%s\"", showTranslationInline);
                customParmsXML += String.format(" translation_inline_layout=\"%s\"", translationLayout);
            }

            boolean showSideHeadings;
            if (state.equals("translation") || state.equals("vilna")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886925, 2131887058);
            } else if (state.equals("popup")) {
                showSideHeadings = PreferenceUtils.getPrefBoolean(context, 2131886881);
            } else if (state.equals("notes")) {
                showSideHeadings = PreferenceUtils.isPrefEqualTo(context, 2131886901, 2131887058);
            } else {
                showSideHeadings = false;
            }
            customParmsXML += String.format(" show_side_headings=\"%s\"", showSideHeadings ? "yes" : "no");

            boolean showMesoretic;
            switch (state) {
                case "translation":
                    showMesoretic = false;
                    break;
                case "notes":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886851);
                    break;
                case "popup":
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886876);
                    break;
                default:
                    showMesoretic = PreferenceUtils.getPrefBoolean(context, 2131886860);
                    break;
            }
            customParmsXML += String.format(" show_mesoretic_note=\"%s\"", showMesoretic ? "yes" : "no");
            if ("translation".equals(state)) {
                if (PreferenceUtils.getPrefBoolean(context, 2131886884)) {
                    customParmsXML += " footnotes=\"inline\"";
                }
                if (!PreferenceUtils.getPrefBoolean(context, 2131886883)) {
                    customParmsXML += " hidenoteindicator=\"yes\"";
                }
            }

            if ("vilna".equals(state) && readerFragment.getBookPath() != null) {

                // The Shnayim Mikra preferences are read again here because the earlier reads are
                // skipped when the page has notes.
                boolean isTranslInterlven = PreferenceUtils.isPrefEqualTo(context, 2131886891, 2131887031);
                boolean isShnayimMikraEnabled2 = PreferenceUtils.isPrefEqualTo(context, 2131886909, 2131887050);
                boolean showShnayimMikraTranslation2 = PreferenceUtils.getPrefBoolean(context, 2131886910);
                boolean sidebySidePasuk = PreferenceUtils.isPrefEqualTo(context, 2131886925, 2131887058);
                boolean individualCommentary = PreferenceUtils.isPrefEqualTo(context, 2131886904, 2131887043);
                try {
                    // The whole section text is added as a translation fragment unless all of
                    // these hold together: the interlinear layout is chosen, Shnayim Mikra
                    // translation is not on, side-by-side verse view is off, and paragraph
                    // breaking is set to the individual-commentary value.
                    if (!isTranslInterlven || (isShnayimMikraEnabled2 && showShnayimMikraTranslation2) || sidebySidePasuk || !individualCommentary) {
                        String xpathQuery2 = "//section";
                        XPathQuery.XmlDocument xmlDoc = XPathQuery.parseXml(readerFragment.getBookPath());
                        // A null filter is passed, so the section text is taken without extra
                        // filtering.
                        String queryResult = XPathQuery.selectTextFiltered(xmlDoc, xpathQuery2, null);
                        pageXml = pageXml.replace("</page>", String.format("<translation>%s</translation></page>", queryResult));
                    }
                    // Each of these lookups parses the book file again, unlike the verse branch,
                    // which reuses one document.
                    if (showCommentary && PreferenceUtils.getPrefBoolean(context, 2131886861)) {
                        String queryResult = XPathQuery.selectText(XPathQuery.parseXml(readerFragment.getBookPath()), "//footnote");
                        pageXml = pageXml.replace("</page>", String.format("<fn-group type=\"regular\">%s</fn-group></page>", queryResult));
                    }
                    if (PreferenceUtils.getPrefBoolean(context, 2131886866)) {
                        String queryResult = XPathQuery.selectText(XPathQuery.parseXml(readerFragment.getBookPath()), "//phrase/xref/..");
                        pageXml = pageXml.replace("</page>", String.format("<xref-group>%s</xref-group></page>", queryResult));
                    }
                } catch (Exception e) {
                    AppLog.error("RBUtilities", e);
                }
            }
        }

        // The four commentary switches are written only while commentary is shown. When tikun mode
        // hides commentary, none of these attributes appear.
        if (showCommentary) {

            boolean hasRashi;
            boolean hasBaalHaturim;
            boolean hasPirush;
            boolean hasIsch;

            // The notes and popup views have their own keys. Every other state uses the main view
            // keys, picked by verse or chapter mode.
            switch (state) {
                case "notes":
                    hasRashi = PreferenceUtils.getPrefBoolean(context, 2131886856);
                    hasBaalHaturim = PreferenceUtils.getPrefBoolean(context, 2131886849);
                    hasPirush = PreferenceUtils.getPrefBoolean(context, 2131886855);
                    hasIsch = PreferenceUtils.getPrefBoolean(context, 2131886850);
                    break;
                case "popup":
                    hasRashi = PreferenceUtils.getPrefBoolean(context, 2131886880);
                    hasBaalHaturim = PreferenceUtils.getPrefBoolean(context, 2131886874);
                    hasPirush = PreferenceUtils.getPrefBoolean(context, 2131886879);
                    hasIsch = PreferenceUtils.getPrefBoolean(context, 2131886875);
                    break;
                default:
                    hasRashi = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886873 : 2131886864);
                    hasBaalHaturim = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886867 : 2131886858);
                    hasPirush = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886872 : 2131886863);
                    hasIsch = PreferenceUtils.getPrefBoolean(context, showVerse ? 2131886868 : 2131886859);
                    break;
            }

            customParmsXML += String.format(" show_rashi=\"%s\"", hasRashi ? "yes" : "no");
            customParmsXML += String.format(" show_baal_haturim=\"%s\"", hasBaalHaturim ? "yes" : "no");
            customParmsXML += String.format(" show_pirush=\"%s\"", hasPirush ? "yes" : "no");
            customParmsXML += String.format(" show_isch=\"%s\"", hasIsch ? "yes" : "no");

        }

        // Every fragment added to customParmsXML starts with a space, so joining them right after
        // "<page" yields well-formed attributes. For example, " tikun_mode=\"none\"
        // page_mode=\"chapter\"" becomes "<page tikun_mode=\"none\" page_mode=\"chapter\"". Any
        // new attribute must keep that leading space.
        return pageXml.replace("<page", "<page" + customParmsXML);
    }

}
