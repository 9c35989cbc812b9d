/*
 * Preference category header that shows an optional help button linking to a web page chosen from
 * the category's title. When the header view is built, the title is matched against a fixed list
 * of string resources to pick a base URL. Then one of three mode blocks, selected by categoryKey,
 * can overwrite that choice. The owning MainActivity and the key must be set through the setters
 * before the view is created, because onCreateView reads both. The button's click opens the chosen
 * URL through the activity's openWebView.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenrirex.widget.AutoButton;

/**
 * The constructors only forward to PreferenceCategory; the help behaviour depends on setActivity
 * and setCategoryKey, which are called separately.
 */
public class PreferenceCategoryHelp
        extends PreferenceCategory {
    // Instance variables.
    private MainActivity activity;
    /**
     * Mode selector compared against the literal keys "tehillim", "mishnah" and "chumash"; any
     * other value, including null, leaves the base mapping in place.
     */
    private String categoryKey;

    //---- CONSTRUCTORS.
    public PreferenceCategoryHelp (Context context) {
        super(context);
    }
    public PreferenceCategoryHelp (Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PreferenceCategoryHelp (Context context,
                                   AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    //---- PUBLIC METHODS.
    public void setActivity (MainActivity activity) {
        // Also supplies the strings the title is matched against, so without it onCreateView
        // leaves the help button untouched.
        this.activity = activity;
    }
    public void setCategoryKey (String key) {
        // Read only when the view is next created; changing it later does not update a view
        // already built.
        categoryKey = key;
    }

    //---- OVERRIDDEN METHODS.
    @Override
    protected View onCreateView (ViewGroup parent) {
        // The superclass builds the standard category view and the help button is looked up inside
        // it, so the category's layout must contain categoryHelpBtn for a button to appear.
        final View view = super.onCreateView(parent);
        AutoButton button = (AutoButton)view.findViewById(R.id.categoryHelpBtn);
        // Skipped in the layout editor, when the layout has no categoryHelpBtn, and before
        // setActivity (the titles are compared with the activity's strings).
        if (!view.isInEditMode( ) && button!=null && activity!=null) {
            // Stays null when no title matches, which hides the button below.
            String url = null;
            // Base mapping: each branch compares the current title, exactly and null-aware, with
            // one string resolved through the activity, and the first equal string wins. A title
            // whose text differs from every listed resource gets no URL here.
            if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_sedarim)))
                url = "http://kb.help.example/category/20/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_chumash)))
                url = "http://kb.help.example/category/21/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_dramebex)))
                url = "http://kb.help.example/category/22/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tefillot)))
                url = "http://kb.help.example/category/23/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tefillot_tagged)))
                url = "http://kb.help.example/category/24/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tehillim)))
                url = "http://kb.help.example/category/101/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_halachah)))
                url = "http://kb.help.example/category/26/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_midot)))
                url = "http://kb.help.example/category/121/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_lexicon)))
                url = "http://kb.help.example/category/27/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tanya)))
                url = "http://kb.help.example/category/112/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_history)))
                url = "http://kb.help.example/category/113/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_hagadah)))
                url = "http://kb.help.example/category/140/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tanach)))
                url = "http://kb.help.example/category/141/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_mishlei)))
                url = "http://kb.help.example/category/159/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_iyov)))
                url = "http://kb.help.example/category/160/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_koheletmishlei)))
                url = "http://kb.help.example/category/161/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_parshat_hayomi)))
                url = "http://kb.help.example/category/142/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_parshat_hashavua)))
                url = "http://kb.help.example/category/143/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_dafyomi)))
                url = "http://kb.help.example/category/144/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_mishnah_ordia)))
                url = "http://kb.help.example/category/145/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_limudyomi)))
                url = "http://kb.help.example/category/146/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_miscellaneous)))
                url = "http://kb.help.example/category/158/0/10/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_family)))
                url = "http://kb.help.example/category/177/0/10/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_rebbes)))
                url = "http://kb.help.example/category/179/0/10/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_public_figures)))
                url = "http://kb.help.example/category/180/0/10/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_anathoth)))
                url = "http://kb.help.example/category/181/0/10/";
            else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_alphabets)))
                url = "http://kb.help.example/category/217/0/10/";
            // Substitute Tehillim categories in Tehillim mode.
            if (AppUtils.nullSafeEquals(categoryKey, "tehillim")) {
                // Runs after the base chain, so a match here replaces the base URL, and titles
                // without a branch here keep the base value. Example: in this mode a category
                // titled with text_tehillim first gets the base link from the chain above, then
                // this branch replaces it with the mode's own link.
                if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tehillim)))
                    url = "http://kb.help.example/category/182/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_halachah)))
                    url = "http://kb.help.example/category/183/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_midot)))
                    url = "http://kb.help.example/category/184/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_lexicon)))
                    url = "http://kb.help.example/category/185/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_songs)))
                    url = "http://kb.help.example/category/186/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tanach)))
                    url = "http://kb.help.example/category/178/0/10/";
            }
            // Substitute Mishnah categories in Mishnah mode.
            if (AppUtils.nullSafeEquals(categoryKey, "mishnah")) {
                // Same override pattern for Mishnah mode. At most one of the three mode blocks can
                // match, since categoryKey can equal only one of the literals.
                if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_sedarim)))
                    url = "http://kb.help.example/article/AA-12920/200/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_chumash)))
                    url = "http://kb.help.example/category/201/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_dramebex)))
                    url = "http://kb.help.example/category/202/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tefillot)))
                    url = "http://kb.help.example/category/203/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tefillot_tagged)))
                    url = "http://kb.help.example/category/204/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tehillim)))
                    url = "http://kb.help.example/category/205/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_halachah)))
                    url = "http://kb.help.example/category/206/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_midot)))
                    url = "http://kb.help.example/category/207/0/10/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_lexicon)))
                    url = "http://kb.help.example/category/208/0/10/";
            }
            // Substitute Chumash categories in Chumash mode.
            if (AppUtils.nullSafeEquals(categoryKey, "chumash")) {
                // In Chumash mode a text_lexicon title is set back to null, so that category has
                // no help button even though the base chain gave it a link. Titles such as
                // text_haftorah or text_masorah get a link only in this mode.
                if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_tehillim)))
                    url = "http://kb.help.example/category/223/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_haftorah)))
                    url = "http://kb.help.example/category/224/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_masorah)))
                    url = "http://kb.help.example/category/226/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_dictionary)))
                    url = "http://kb.help.example/category/234/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_parshat_hayomi_chumash)))
                    url = "http://kb.help.example/category/249/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_parshat_hashavua_chumash)))
                    url = "http://kb.help.example/category/248/";
                else if (AppUtils.nullSafeEquals(getTitle( ), activity.getString(R.string.text_lexicon)))
                    url = null;
            }
            // Set default button visibility.
            if (TextUtils.isEmpty(url)) {
                // TextUtils.isEmpty covers both a null and an empty URL. Setting visibility in
                // both branches makes the outcome independent of the layout's default.
                button.setVisibility(View.GONE);
            }
            else {
                button.setVisibility(View.VISIBLE);
                // Copied into a final local so the anonymous listener can capture it.
                final String linkUrl = url;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the activity captured at view creation; the URL stays fixed for the
                        // life of this view.
                        activity.openWebView(linkUrl);
                    }
                });
            }
        }
        // Returned whether or not the help button was configured. When the guard above failed, the
        // button keeps whatever visibility the layout gives it.
        return view;
    }
}
