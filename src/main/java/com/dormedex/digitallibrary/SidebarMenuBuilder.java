/*
 * Builds the reader sidebar, a strip of icon buttons, each backed by a MenuItem2 that opens a
 * popup of choices when tapped. buildMainMenu and buildChumashMenu clear the container and
 * assemble a fresh item list for the given ReaderFragment. They then call addItemViews, which
 * inflates one row per item and calls bindView on it. Most items are tied to a string preference:
 * bindView shows the icon of the option matching the stored value, and choosing an option writes
 * the preference, forwards it to the current reader and rebinds the row. The language item instead
 * reopens the current page in another volume through openSelectedBook.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;
import R.CollectionUtils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.DraggableLinearLayout;

import app.data.ChumashVersions;
import app.data.ContentHelper;
import app.data.LanguageSettings;
import app.data.LibraryDataStore;

import java.util.ArrayList;
import java.util.Collections;

public class SidebarMenuBuilder {

    /**
     * One choice inside a popup. The int constructors make an icon option whose valueResId names
     * the preference value it selects. The String constructor makes a text-only option with a
     * literal label and caption, and sets labelResId and iconResId to -1; addOption also passes -1
     * as valueResId.
     */
    public static class MenuOption {
        private int labelResId;
        int valueResId;
        int iconResId;
        private String label;
        private boolean textOnly = false;
        private String text = null;
        /**
         * Optional extra work, run by applyOption before any preference write. It is null when the
         * three-argument constructor is used.
         */
        Runnable action;

        public MenuOption(int labelResId, int valueResId, int iconResId, Runnable action) {
            this.labelResId = labelResId;
            this.valueResId = valueResId;
            this.iconResId = iconResId;
            this.action = action;
        }

        public MenuOption(String label, int valueResId, String text, Runnable action) {
            this.labelResId = -1;
            this.label = label;
            this.valueResId = valueResId;
            this.iconResId = -1;
            this.textOnly = true;
            this.text = text;
            this.action = action;
        }

        public MenuOption(int labelResId, int valueResId, int iconResId) {
            this(labelResId, valueResId, iconResId, null);
        }

        /**
         * Uses the literal label when there is one, which is only the case for text-only options.
         * Otherwise it falls back to the label resource.
         */
        public void applyText(TextView textView) {
            if (label != null) {
                textView.setText(label);
            } else {
                textView.setText(labelResId);
            }
        }
    }

    /**
     * One sidebar button plus its popup. It is an inner class because applyOption reaches the
     * builder's currentDocument and showPopup reads the builder's showAbove flag. Its fluent
     * setters configure it, and bindView then attaches it to an inflated sidebar_item row.
     */
    public class MenuItem2 {

        /**
         * A raw list of MenuOption, created lazily by the add methods. It stays null for items
         * with no choices, and showPopup then shows nothing.
         */
        private ArrayList options;
        private final int titleResId;
        /**
         * -1 means there is no fixed icon. setDefaultText resets it to -1 so that bindView falls
         * through to the caption branch.
         */
        private int iconResId = -1;
        private boolean hasText = false;
        private String text = null;
        private Integer defaultValueResId;
        /**
         * When non-null, the item shows and edits this string preference. defaultValueResId names
         * the value assumed when nothing is stored.
         */
        private Integer prefKeyResId = null;
        private Runnable firstAction;
        private Runnable secondAction;
        /**
         * Set through setIcon; when it is non-null, a tap runs it instead of opening a popup.
         */
        private Runnable overrideAction;
        private boolean wide;
        /**
         * The row last passed to bindView. applyOption keeps it so it can rebind the row after the
         * preference changes.
         */
        private View itemView;
        /**
         * The popup now open, kept so that the header and option handlers can close it.
         * dismissPopup sets it to null, so a second dismiss does nothing.
         */
        private PopupWindow popup;

        public MenuItem2(int titleResId) {
            this.titleResId = titleResId;
        }

        private void dismissPopup() {
            if (SidebarMenuBuilder.MenuItem2.this.popup != null) {
                SidebarMenuBuilder.MenuItem2.this.popup.dismiss();
                SidebarMenuBuilder.MenuItem2.this.popup = null;
            }
        }

        public SidebarMenuBuilder.MenuItem2 addOption(String label, String text, Runnable action) {
            if (options == null)
                options = new ArrayList();
            options.add(new MenuOption(label, -1, text, action));
            return this;
        }

        public SidebarMenuBuilder.MenuItem2 addResourceOption(int labelResId, int valueResId, int iconResId) {
            if (options == null)
                options = new ArrayList();
            options.add(new MenuOption(labelResId, valueResId, iconResId));
            return this;
        }

        /**
         * Picks one display mode in priority order: first preference-backed, then fixed icon, then
         * caption text. An item with none of these keeps the image from the layout, but it still
         * gets the click listener.
         */
        public void bindView(View parentView) {

            if (parentView == null) return;

            itemView  = parentView;
            Context context = parentView.getContext();
            AutoImageButton button = (AutoImageButton) parentView.findViewById(R.id.sidebar_item_image);
            TextView textView = (TextView) parentView.findViewById(R.id.sidebar_item_text2);
            ImageView checkView = (ImageView) parentView.findViewById(R.id.sidebar_item_check);
            // defaultPref starts true and turns false only when a stored value differs from the
            // default value. With no default resource it stays true, and the check mark stays
            // hidden.
            if (prefKeyResId != null) {
                String value = PreferenceUtils.getPrefString(context, prefKeyResId);
                boolean defaultPref = true;
                if (value == null && defaultValueResId != null) {
                    value = context.getString(defaultValueResId);
                } else if (value != null && defaultValueResId != null) {
                    defaultPref = AppUtils.nullSafeEquals(context.getString(defaultValueResId), value);
                }

                if (value != null) {
                    // A separate copy is needed because value is reassigned above, and a lambda
                    // can only capture variables that are effectively final.
                    String matchValue = value;
                    MenuOption option = (MenuOption) CollectionUtils.findFirst(options,
                            (mo) -> matchesFilter(matchValue, context, (MenuOption) mo));
                    // When no option matches the stored value, the button image and caption are
                    // left as they were.
                    if (option != null) {
                        if (option.textOnly) {
                            button.setImageResource(R.drawable.forward_arrow);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(option.text);
                        } else {
                            button.setImageResource(option.iconResId);
                            textView.setVisibility(View.GONE);
                            textView.setText(null);
                        }
                    }
                }
                checkView.setVisibility(defaultPref ? View.GONE : View.VISIBLE);
            } else if (iconResId != -1) {
                button.setImageResource(iconResId);
                checkView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                textView.setText(null);
            } else if (hasText) {
                button.setImageResource(R.drawable.forward_arrow);
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }

            // setOnClickListener replaces the earlier listener, so rebinding the same row after a
            // change does not stack click handlers.
            button.setOnClickListener((buttonView) -> SidebarMenuBuilder.MenuItem2.this.onItemClicked(buttonView));
        }

        /**
         * Compares the stored preference string with the string resource named by the option's
         * valueResId.
         */
        private static boolean matchesFilter(String pref, Context context, MenuOption o) {
            return AppUtils.nullSafeEquals(pref, context.getString(o.valueResId));
        }

        private void onItemClicked(View clickView) {
            showPopup((AutoImageButton) clickView);
        }

        /**
         * Reached only when firstAction is set, because showPopup adds this button only in that
         * case. The action runs before the popup closes.
         */
        private void runFirstAction(View popupFirstButton) {
            firstAction.run();
            dismissPopup();
        }

        private void runSecondAction(View popupSecondButton) {
            secondAction.run();
            dismissPopup();
        }

        /**
         * Runs the option's own action first. For options that carry a preference value, it then
         * stores the value under the item's key, passes the same key and value to the current
         * reader, and rebinds the row so its icon and check mark follow the new value. Text-only
         * options carry -1, so they only run their action. For a resource option, prefKeyResId
         * must be set, since the Integer is unboxed for getString. The popup is dismissed in every
         * case.
         */
        private void applyOption(MenuOption option, Context context, View actionButton) {
            if (option.action != null) {
                option.action.run();
            }
            if (option.valueResId != -1) {
                String key = context.getString(prefKeyResId);
                String value = context.getString(option.valueResId);
                // apply() updates the in-memory preferences at once, so the bindView call below
                // already reads the new value even though the disk write is still pending.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(key, value)
                        .apply();
                if (SidebarMenuBuilder.this.currentDocument != null) {
                    SidebarMenuBuilder.this.currentDocument.applyPreference(
                            context.getString(prefKeyResId),
                            context.getString(option.valueResId), true);
                }
                bindView(itemView);
            }
            dismissPopup();
        }

        /**
         * overrideAction takes precedence over the popup, and an item without options shows
         * nothing. Otherwise it builds the popup content in three parts: the optional header
         * buttons, then one row per option with a check mark on the stored value, then the window
         * itself, placed according to the builder's showAbove flag.
         */
        public void showPopup(AutoImageButton clickView) {
            if (overrideAction != null) {
                overrideAction.run();
                return;
            }
            if (options != null) {
                Context context = clickView.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                // Walks up the view tree from the button. parent ends up as the button's
                // grandparent, which is later tested for DraggableLinearLayout. parent2 is one
                // level above that and serves only as the inflation root for layout parameters,
                // with attachToRoot false.
                ViewParent parent = clickView.getParent();
                if (parent != null) {
                    parent = parent.getParent();
                }
                ViewParent parent2 = parent != null ? parent.getParent() : null;
                View content = inflater.inflate(wide ? R.layout.sidebar_popup_wide : R.layout.sidebar_popup,
                        parent2 instanceof ViewGroup ? (ViewGroup) parent2 : null, false);
                LinearLayout optionContainer = (LinearLayout) content.findViewById(wide ? R.id.sidebar_popup_container_wide : R.id.sidebar_popup_container);
                popup = null;

                // Header buttons: firstAction gets the exit-arrow icon and the done label, and
                // secondAction gets the open icon. Each button is added only when its action is
                // set.
                if (firstAction != null) {
                    View actionButtonView = inflater.inflate(R.layout.sidebar_popup_item, optionContainer, false);
                    optionContainer.addView(actionButtonView);
                    AutoImageButton actionButton = (AutoImageButton) actionButtonView.findViewById(R.id.sidebar_item_image);
                    TextView actionText = (TextView) actionButtonView.findViewById(R.id.sidebar_item_text);
                    actionButton.setImageResource(R.drawable.exit_arrow);
                    actionText.setText(R.string._done);

                    actionButton.setOnClickListener((view) -> {
                        runFirstAction(view);
                    });
                }

                if (secondAction != null) {
                    View actionButtonView = inflater.inflate(R.layout.sidebar_popup_item, optionContainer, false);
                    optionContainer.addView(actionButtonView);
                    AutoImageButton actionButton = (AutoImageButton) actionButtonView.findViewById(R.id.sidebar_item_image);
                    TextView actionText = (TextView) actionButtonView.findViewById(R.id.sidebar_item_text);
                    actionButton.setImageResource(R.drawable.open);
                    actionText.setText(R.string.chumash_options);

                    actionButton.setOnClickListener((view) -> {
                        runSecondAction(view);
                    });
                }

                // In the wide layout, option rows go into a separate list container, and the
                // header row is shown only when it holds a button. In the narrow layout, options
                // follow the header buttons in the same container.
                if (wide) {
                    optionContainer = (LinearLayout) content.findViewById(R.id.sidebar_popup_list_container);
                    if (firstAction != null || secondAction != null) {
                        content.findViewById(R.id.sidebar_popup_header_container).setVisibility(View.VISIBLE);
                    } else {
                        content.findViewById(R.id.sidebar_popup_header_container).setVisibility(View.GONE);
                    }
                }

                int pixels;
                for (MenuOption option : (ArrayList<MenuOption>) this.options) {
                    View item = inflater.inflate(wide ? R.layout.sidebar_popup_item_wide : R.layout.sidebar_popup_item, optionContainer, false);
                    optionContainer.addView(item);
                    AutoImageButton button = (AutoImageButton) item.findViewById(R.id.sidebar_item_image);
                    ImageView checkbox = (ImageView) item.findViewById(R.id.sidebar_item_check);
                    TextView labelView = (TextView) item.findViewById(R.id.sidebar_item_text);
                    TextView capView = (TextView) item.findViewById(R.id.sidebar_item_text2);
                    // The stored value is read again for each row. When nothing is stored, the
                    // default is written back to preferences, so opening the popup persists the
                    // default. The check mark goes on the row whose value equals the stored value.
                    if (prefKeyResId != null) {
                        String value = PreferenceUtils.getPrefString(context, prefKeyResId);

                        if (value == null && defaultValueResId != null) {
                            value = context.getString(defaultValueResId);
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                                    .putString(context.getString(prefKeyResId), value)
                                    .apply();
                        }
                        checkbox.setVisibility(AppUtils.nullSafeEquals(value, context.getString(option.valueResId)) ? View.VISIBLE : View.GONE);
                    } else {
                        checkbox.setVisibility(View.GONE);
                    }
                    if (option.textOnly) {
                        button.setImageResource(R.drawable.forward_arrow);
                        capView.setVisibility(View.VISIBLE);
                        capView.setText(option.text);
                    } else {
                        button.setImageResource(option.iconResId);
                        capView.setVisibility(View.GONE);
                        capView.setText(null);
                    }
                    option.applyText(labelView);

                    // Each row's lambda captures its own option and the shared context, so tapping
                    // a row applies exactly that choice.
                    button.setOnClickListener((view) -> {
                        applyOption(option, context, view);
                    });
                }

                // -2 is WRAP_CONTENT for both width and height, and true makes the window
                // focusable. The title is set after the window is created, but before it is
                // measured.
                popup = new PopupWindow(content, -2, -2, true);
                TextView titleView = (TextView) content.findViewById(R.id.sidebar_item_text);
                titleView.setText(titleResId);
                // In the above-placement mode, the content is measured first so its height is
                // known. The vertical offset then lifts the popup so that its bottom edge sits a
                // quarter of the button height below the button's top.
                if (showAbove) {
                    popup.getContentView().measure(makeSizeSpec(popup.getWidth()), makeSizeSpec(popup.getHeight()));
                    pixels = clickView.getMeasuredHeight();
                    int popupHeight = popup.getContentView().getMeasuredHeight();
                    // Worked example: a 100 px button and a 200 px popup give 100 - 100/4 = 75,
                    // then -(75 + 200) = -275, so the popup's bottom lands 25 px below the
                    // button's top.
                    pixels = (pixels / 4 - pixels) * (-1);
                    pixels = (pixels + popupHeight) * -1;
                    popup.showAsDropDown(clickView, 0, pixels, Gravity.START | Gravity.BOTTOM);
                } else {
                    // In side placement, the horizontal offset, held in popupHeight, starts as the
                    // button width. The vertical offset of minus the popup height lines the
                    // popup's bottom up with the button's bottom.
                    popup.getContentView().measure(makeSizeSpec(popup.getWidth()), makeSizeSpec(popup.getHeight()));
                    int popupHeight = clickView.getWidth();
                    pixels = popup.getContentView().getMeasuredHeight() * -1;
                    // When the grandparent is a DraggableLinearLayout, the popup opens toward the
                    // free side. If the strip's x is greater than zero, it shifts left by the
                    // popup width; otherwise it shifts right by the strip width.
                    if (parent instanceof DraggableLinearLayout) {
                        DraggableLinearLayout dlm = (DraggableLinearLayout) parent;
                        popupHeight = dlm.getX() > 0 ? popup.getContentView().getMeasuredWidth() * -1 : dlm.getWidth();
                    }
                    popup.showAsDropDown(clickView, popupHeight, pixels, Gravity.START | Gravity.BOTTOM);
                }
            }
        }

        public SidebarMenuBuilder.MenuItem2 setWide(boolean wide) {
            this.wide = wide;
            return this;
        }

        /**
         * Switches the item to caption mode. bindView uses the caption only when no preference key
         * is set.
         */
        public SidebarMenuBuilder.MenuItem2 setDefaultText(String text) {
            this.iconResId = -1;
            this.hasText = true;
            this.text = text;
            return this;
        }

        public SidebarMenuBuilder.MenuItem2 setFirstAction(Runnable action) {
            this.firstAction = action;
            return this;
        }

        public SidebarMenuBuilder.MenuItem2 setSecondAction(Runnable action) {
            this.secondAction = action;
            return this;
        }

        /**
         * Storing both ids makes the item preference-backed, which changes what bindView,
         * showPopup and applyOption do.
         */
        public SidebarMenuBuilder.MenuItem2 setPreferenceKeys(int keyResId, int defaultValueResId) {
            this.prefKeyResId = keyResId;
            this.defaultValueResId = defaultValueResId;
            return this;
        }

        /**
         * overrideAction may be null. In that case a tap still opens the popup, provided options
         * exist.
         */
        public SidebarMenuBuilder.MenuItem2 setIcon(int iconResId, Runnable overrideAction) {
            this.iconResId = iconResId;
            this.overrideAction = overrideAction;
            return this;
        }
    }

    /**
     * Turns a PopupWindow size into a measure spec. -2, the WRAP_CONTENT value, gives an
     * unconstrained UNSPECIFIED spec, and any other value is measured EXACTLY at its size.
     */
    private static int makeSizeSpec(int pref) {
        int mode = pref == -2 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY;
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(pref), mode);
    }
    private final LinearLayout container;
    private final MainActivity activity;

    /**
     * A raw list of MenuItem2 for the menu being built, in the order that addItemViews lays it
     * out. Each build replaces it.
     */
    private ArrayList items;
    /**
     * Chooses the popup placement in showPopup. Only buildMainMenu sets it, to true;
     * buildChumashMenu leaves it alone, so it keeps its last value and is false until
     * buildMainMenu first runs.
     */
    private boolean showAbove;

    /**
     * The reader the menu was last built for. applyOption forwards preference changes to it, and
     * openSelectedBook reads its filename and its comment id.
     */
    private ReaderFragment currentDocument;

    private void openUrl(String url) {
        activity.openWebView(url);
    }

    /**
     * Returns value unchanged when either argument is null. Otherwise it converts value with
     * LanguageSettings.toVilnaTags and replaces the "-vil-" marker with the replacement.
     */
    private String resolveLanguageFilename(String value, String replacement) {
        if (value != null && replacement != null) {
            value = LanguageSettings.toVilnaTags(activity, value).replace("-vil-", replacement);
        }
        return value;
    }

    /**
     * Reopens the current page in the volume the user picked. The option's "value" both tests
     * whether that volume is already open and is substituted into the current filename and comment
     * id.
     */
    private void openSelectedBook(ContentValues macotValues) {

        String nextFilename = macotValues.getAsString("value");
        String defaultNotesFilename = null;
        if (this.currentDocument != null) {
            defaultNotesFilename = this.currentDocument.currentCommentId;
        }
        String prevFilename = null;
        if (this.currentDocument != null && this.currentDocument.currentValues != null) {
            prevFilename = this.currentDocument.currentValues.getAsString("filename");
        }

        // If the open file's name already contains the chosen value, that volume is already
        // showing, so nothing is reloaded.
        if (prevFilename != null && prevFilename.contains(nextFilename)) {
            return;
        }

        // Without an open file, either because there is no reader or because it has no values, the
        // selection has no effect.
        if (prevFilename != null) {
            prevFilename = resolveLanguageFilename(prevFilename, nextFilename);
            defaultNotesFilename = resolveLanguageFilename(defaultNotesFilename, nextFilename);

            String notesId = prevFilename.replace(".xml", "");
            // Prefers a page id found for the resolved filename. When none is found, it opens the
            // page by that filename with the .xml suffix removed.
            String data = LibraryDataStore.getPageIdByFilename(this.activity, prevFilename);
            if (data != null) {
                this.activity.loadPageAsync(data, false, false, null, defaultNotesFilename, false);
            } else {
                this.activity.openDafPage(notesId);
            }
        }
    }

    /**
     * Inflates one row per item in list order, without attaching it to the container, then adds
     * the row explicitly and binds it. Callers must clear the container first, or the old rows
     * remain.
     */
    private void addItemViews() {
        for (SidebarMenuBuilder.MenuItem2 item : (ArrayList<SidebarMenuBuilder.MenuItem2>) this.items) {
            View itemView = LayoutInflater.from(this.activity).inflate(R.layout.sidebar_item, this.container, false);
            this.container.addView(itemView);
            item.bindView(itemView);
        }

    }

    /**
     * Callback for each language option; it delegates to openSelectedBook with that volume's
     * values.
     */
    private void onOptionSelected(ContentValues option) {
        this.openSelectedBook(option);
    }

    /**
     * Rebuilds the sidebar for the general reader view. It sets showAbove so that popups open over
     * their buttons, adds the items in logical order, and reverses the list before laying it out.
     */
    public void buildMainMenu(ReaderFragment reader) {

        this.currentDocument = reader;
        this.container.removeAllViews();

        this.items = new ArrayList();
        this.showAbove = true;

        // The ".xml" suffix is stripped before the Hebrew check, so "x.xml" is checked as "x". A
        // null filename is passed through as null.
        String fileTitle = reader.currentValues == null ? null : reader.currentValues.getAsString("filename");
        boolean isHebrew = ContentHelper.isHebrewId(fileTitle != null ? fileTitle.replace(".xml", "") : fileTitle);

        // Icon-only item: a tap opens the notes preference screen instead of a popup.
        MenuItem2 notesMethod = new MenuItem2(R.string.chumash_options)
                .setIcon(R.drawable.open
                , this::openChumashNotesFragment);
        this.items.add(notesMethod);

        MenuItem2 methodOption;

        methodOption = (new MenuItem2(R.string.footnotes_option))
                .setPreferenceKeys(R.string.pref_footnotes, R.string.pref_notes_value)
                .addResourceOption(R.string.footnotes_off, R.string.pref_off_value, R.drawable.notes_off)
                .addResourceOption(R.string.footnotes_page, R.string.pref_notes_value, R.drawable.notes_page)
                .setFirstAction(this::openChumashNotesHelp).setSecondAction(this::openChumashNotesPreferences);
        this.items.add(methodOption);
        // The layout item is added only when the open file is not Hebrew.
        if (!isHebrew) {
            methodOption = (new MenuItem2(R.string.mode_title))
                    .setPreferenceKeys(R.string.pref_layout, R.string.pref_book_layout_value)
                    .addResourceOption(R.string.mode_chapter_title, R.string.pref_chapter_layout_value, R.drawable.mode_chapter)
                    .addResourceOption(R.string.mode_book_title, R.string.pref_book_layout_value, R.drawable.mode_book)
                    .setFirstAction(this::openChumashNotesGuide).setSecondAction(this::openTranslationFragment);
            this.items.add(methodOption);
        }
        // The view-mode item is added only when ChumashVersions reports no current commentary.
        if (!ChumashVersions.hasCurrentCommentary(activity)) {
            methodOption = (new MenuItem2(R.string.view))
                    .setPreferenceKeys(R.string.pref_book_mode, R.string.pref_commentary_chapter_mode_value)
                    .addResourceOption(R.string.mode_chapter_title, R.string.pref_commentary_versebyverse_mode_value, R.drawable.view_verse_by_verse)
                    .addResourceOption(R.string.mode_book_title, R.string.pref_commentary_chapter_mode_value, R.drawable.view_chapter)
                    .setFirstAction(this::openChumashModeHelp);
            this.items.add(methodOption);
        }
        // Reversing turns the logical order upside down in the container. For example, [notes,
        // footnotes, layout, view] is laid out as view, layout, footnotes, notes, so the notes
        // button ends up last.
        Collections.reverse(this.items);
        this.addItemViews();
    }

    /**
     * Preference screens are opened by passing SidebarPreferenceFragment a "fragment" extra that
     * holds the inner screen's class name.
     */
    private void openChumashNotesFragment() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashNotes.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    /**
     * The help helpers each open a fixed article in the activity's web view through openUrl.
     */
    private void openChumashNotesHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21577/");
    }

    private void openChumashNotesPreferences() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashNotes.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openChumashNotesGuide() {
        this.openUrl("http://kb.dormedex.com/article/AA-21579/");
    }

    private void openTranslationFragment() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentLayout.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openChumashModeHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21606/");
    }

    /**
     * Picks the preference screen to open. When AppState.getMainFragmentLayout() returns 1, it
     * opens the translation screen. Otherwise, if the chumash footnotes preference equals the off
     * value, it opens verse-by-verse, and in any other case chapter mode.
     */
    private void openChumashModeFragment() {
        Bundle tap = new Bundle();
        if(app.data.AppState.getMainFragmentLayout() == 1) {
            tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashTranslation.class.getName());
        }
        else {
            if(PreferenceUtils.isPrefEqualTo(this.activity, R.string.pref_chumash_footnotes, R.string.pref_off_value)) {
                tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashVerseByVerse.class.getName());
            }
            else {
                tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashChapterMode.class.getName());
            }
        }
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openChumashTranslationHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21577/");
    }

    private void openChumashVerseHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21606/");
    }

    private void openVerseByVerseFragment() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashVerseByVerse.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openCommentaryHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21578/");
    }

    private void openCommentaryFragment() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentCommentary.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openCommentaryGuide() {
        this.openUrl("http://kb.dormedex.com/article/AA-21579/");
    }

    private void openCommentarySettings() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentLayout.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openTextSizeHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21580/");
    }

    private void openChumashOptionsFragment() {
        Bundle tap = new Bundle();
        tap.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentTextSize.class.getName());
        this.activity.openFragment(SidebarPreferenceFragment.class, tap, true, true);
    }

    private void openFontHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21581/");
    }

    private void openChumashChapterHelp() {
        this.openUrl("http://kb.dormedex.com/article/AA-21607/");
    }

    /**
     * Rebuilds the sidebar for the chumash view. Unlike buildMainMenu, items keep their insertion
     * order and showAbove is not touched. The list holds the mode button, footnotes, commentary,
     * layout, text size and font items, an optional view-mode item and an optional footnote-size
     * item, and last the language item.
     */
    public void buildChumashMenu(ReaderFragment reader) {
        this.currentDocument = reader;
        this.container.removeAllViews();
        this.items = new ArrayList();
        MenuItem2 methodOption = (new MenuItem2(R.string.chumash_options))
                .setIcon(R.drawable.open
                , this::openChumashModeFragment);
        this.items.add(methodOption);
        MenuItem2 item;
        item = (new MenuItem2(R.string.footnotes_option))
                .setPreferenceKeys(R.string.pref_chumash_footnotes, R.string.pref_notes_value)
                .addResourceOption(R.string.footnotes_off, R.string.pref_off_value, R.drawable.notes_off)
                .addResourceOption(R.string.footnotes_page, R.string.pref_notes_value, R.drawable.notes_page)
                .setFirstAction(this::openChumashTranslationHelp)
                .setSecondAction(this::openVerseByVerseFragment);
        this.items.add(item);
        item = (new MenuItem2(R.string.commentary_small))
                .setPreferenceKeys(R.string.pref_commentary, R.string.pref_commentary_value)
                .addResourceOption(R.string.mode_chapter_title, R.string.pref_commentary_chapter_value, R.drawable.commentary_chapter)
                .addResourceOption(R.string.mode_book_title, R.string.pref_commentary_value, R.drawable.commentary_book)
                .setFirstAction(this::openCommentaryHelp)
                .setSecondAction(this::openCommentaryFragment);
        this.items.add(item);

        item = (new MenuItem2(R.string.mode_title))
                .setPreferenceKeys(R.string.pref_book_layout, R.string.pref_book_layout_value)
                .addResourceOption(R.string.mode_chapter_title, R.string.pref_chapter_layout_value, R.drawable.mode_chapter)
                .addResourceOption(R.string.mode_book_title, R.string.pref_book_layout_value, R.drawable.mode_book)
                .setFirstAction(this::openCommentaryGuide)
                .setSecondAction(this::openCommentarySettings);
        this.items.add(item);

        item = (new MenuItem2(R.string.text_size))
                .setPreferenceKeys(R.string.pref_text_size, R.string.pref_text_size_value)
                .addResourceOption(R.string.mode_book_title, R.string.pref_text_size_value, R.drawable.text_size_normal)
                .addResourceOption(R.string.large, R.string.pref_text_size_value_large, R.drawable.text_size_large)
                .addResourceOption(R.string.extra_large, R.string.pref_text_size_value_xl, R.drawable.text_size_xl)
                .addResourceOption(R.string.custom, R.string.pref_text_size_value_custom, R.drawable.adjust)
                .addResourceOption(R.string.spaced, R.string.pref_text_size_value_spaced, R.drawable.spaced_text)
                .addResourceOption(R.string.two_columns, R.string.pref_text_size_value_two_columns, R.drawable.text_size_two_columns)
                .setWide(true)
                .setFirstAction(this::openTextSizeHelp)
                .setSecondAction(this::openChumashOptionsFragment);
        this.items.add(item);

        item = (new MenuItem2(R.string.font))
                .setPreferenceKeys(R.string.pref_font, R.string.pref_system_font_value)
                .addResourceOption(R.string.mode_book_title, R.string.pref_system_font_value, R.drawable.font_system)
                .addResourceOption(R.string.classic_type, R.string.pref_droid_serif_value, R.drawable.font_serif)
                .addResourceOption(R.string.handdrawn_type, R.string.pref_comic_neue_value, R.drawable.font_handwriting)
                .addResourceOption(R.string.simple_type, R.string.pref_source_serif_pro_value, R.drawable.font_source_serif_pro)
                .setWide(true)
                .setFirstAction(this::openFontHelp);
        this.items.add(item);
        if (!ChumashVersions.hasCurrentCommentary(activity)) {
            item = (new MenuItem2(R.string.view))
                    .setPreferenceKeys(R.string.pref_chumash_book_mode, R.string.pref_commentary_chapter_mode_value)
                    .addResourceOption(R.string.mode_chapter_title, R.string.pref_commentary_versebyverse_mode_value, R.drawable.view_verse_by_verse)
                    .addResourceOption(R.string.mode_book_title, R.string.pref_commentary_chapter_mode_value, R.drawable.view_chapter)
                    .setFirstAction(this::openChumashVerseHelp);
            this.items.add(item);
        }
        // The footnote-size item is offered only when the reader's footnotesShown is false.
        if (!reader.footnotesShown) {
            item = (new MenuItem2(R.string.chumash_list_footnotes))
                    .setPreferenceKeys(R.string.pref_chumash_footnote_font_size, R.string.pref_main_footnote_value)
                    .addResourceOption(R.string.mode_book_title, R.string.pref_main_footnote_value, R.drawable.footnote_size_default)
                    .addResourceOption(R.string.size_1, R.string.pref_main_footnote_value_1, R.drawable.text_size_1)
                    .addResourceOption(R.string.size_2, R.string.pref_main_footnote_value_2, R.drawable.text_size_2)
                    .addResourceOption(R.string.size_3, R.string.pref_main_footnote_value_3, R.drawable.text_size_3)
                    .addResourceOption(R.string.size_4, R.string.pref_main_footnote_value_4, R.drawable.text_size_4)
                    .addResourceOption(R.string.size_5, R.string.pref_main_footnote_value_5, R.drawable.text_size_5)
                    .addResourceOption(R.string.size_6, R.string.pref_main_footnote_value_6, R.drawable.text_size_6)
                    .setWide(true)
                    .setFirstAction(this::openChumashChapterHelp);
            this.items.add(item);
        }
        // The language item has no preference key. Its popup lists volumes as text-only options,
        // and its button shows the caption of the current volume.
        item = (new MenuItem2(R.string.language))
                .setWide(true);
        // A raw list of ContentValues; each entry is read for "title", "button_text" and "value".
        ArrayList chumashValues = ChumashVersions.getChumashVolumes(activity);
        String currentLanguage = null;
        // The language to mark comes from the current version when the reader is in footnote mode
        // and a current commentary exists. Otherwise it comes from reader.language2, falling back
        // to "eng" when that is null.
        if (reader.footnoteMode && ChumashVersions.hasCurrentCommentary(activity)) {
            currentLanguage = ChumashVersions.getCurrentChumashVersion(activity);
        } else {
            currentLanguage = reader.language2;
            if (currentLanguage == null) {
                currentLanguage = "eng";
            }
        }

        // volume values carry the language code wrapped in dashes
        currentLanguage = "-" + currentLanguage + "-";

        // Each volume becomes a text-only option with valueResId -1, so choosing it only calls
        // onOptionSelected. For example, with language2 null the code is "-eng-", and the volume
        // whose value equals it sets the caption. If several volumes match, the last one wins; if
        // none match, the item has neither caption nor icon.
        for (ContentValues option : (ArrayList<ContentValues>) chumashValues) {
            item.addOption(option.getAsString("title"), option.getAsString("button_text"), () -> onOptionSelected(option));
            if (currentLanguage.equals(option.getAsString("value"))) {
                item.setDefaultText(option.getAsString("button_text"));
            }
        }

        this.items.add(item);
        this.addItemViews();
    }

    /**
     * The cast throws ClassCastException if the container passed to the constructor is not a
     * DraggableLinearLayout.
     */
    public DraggableLinearLayout getDraggableLayout() {
        return (DraggableLinearLayout) this.container;
    }

    /**
     * Only stores its collaborators. No rows exist until buildMainMenu or buildChumashMenu runs.
     */
    public SidebarMenuBuilder(MainActivity activity, LinearLayout container) {
        this.container = container;
        this.activity = activity;
    }


}
