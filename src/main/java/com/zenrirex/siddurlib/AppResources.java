/*
 * Gives the siddur screens one place to read resource ids from, split into holder classes by
 * resource kind: view and menu-item ids, strings, string arrays, layouts, menus, drawables, colors
 * and theme attributes. Each field copies the matching field of the package's generated R, so it
 * holds the same int, and naming a resource here or through R reaches the same resource. The
 * classes have no state and no behavior, and their private constructors keep them from being
 * instantiated. Renaming or removing a resource means changing the matching line here too, because
 * a field whose R entry is gone stops the build.
 */
package com.zenrirex.siddurlib;

/**
 * Resource ids of the siddur screens, grouped the way the screens name them, over the R that aapt
 * generates for this package (same ids as the app's R).
 */
public final class AppResources {
    /**
     * Private, so the outer class serves only as a namespace for the holders below.
     */
    private AppResources() {}

    /**
     * aapt puts view ids from layouts and item ids from menus together under R.id, so both are
     * here. Each value is what findViewById or MenuItem.getItemId is compared against, never a
     * layout or menu resource.
     */
    public static final class Id {
        private Id() {}
        public static final int action_search = R.id.action_search;
        public static final int btn_finish = R.id.btn_finish;
        public static final int btn_resetMyPassword = R.id.btn_resetMyPassword;
        public static final int btn_subscribe = R.id.btn_subscribe;
        /**
         * Ids within R.id are unique, so two different names here never share a value.
         */
        public static final int cardNoResults = R.id.cardNoResults;
        public static final int cardView = R.id.cardView;
        public static final int checkBox_showParsha = R.id.checkBox_showParsha;
        public static final int checkbox_inIsrael = R.id.checkbox_inIsrael;
        public static final int checkbox_showHebrewDates = R.id.checkbox_showHebrewDates;
        public static final int checkbox_showHolidays = R.id.checkbox_showHolidays;
        public static final int editTextConfirmEmail = R.id.editTextConfirmEmail;
        public static final int editTextEmail = R.id.editTextEmail;
        public static final int editTextPassword = R.id.editTextPassword;
        public static final int editTextVerifyPassword = R.id.editTextVerifyPassword;
        public static final int editText_firstName = R.id.editText_firstName;
        public static final int editText_mothersName = R.id.editText_mothersName;
        public static final int editText_name = R.id.editText_name;
        public static final int iv_arrow = R.id.iv_arrow;
        public static final int iv_circle = R.id.iv_circle;
        public static final int layout_clickable = R.id.layout_clickable;
        public static final int layout_settings = R.id.layout_settings;
        /**
         * listLoading, progress_list and siddurlib_progress_list are three separate ids, and a
         * view declared under one is not found under another.
         */
        public static final int listLoading = R.id.listLoading;
        public static final int listView = R.id.listView;
        /**
         * listView, listView1 and siddurlib_listView1 are distinct ids; a layout answers only to
         * the one it declares.
         */
        public static final int listView1 = R.id.listView1;
        /**
         * The menu_ ids name items inside menus; the menu files that contain them are in Menu2 and
         * MenuIds, which hold R.menu ids, a different id space.
         */
        public static final int menu_add = R.id.menu_add;
        public static final int menu_custom_events = R.id.menu_custom_events;
        public static final int menu_delete = R.id.menu_delete;
        public static final int menu_done = R.id.menu_done;
        public static final int menu_edit = R.id.menu_edit;
        public static final int menu_export_to_email = R.id.menu_export_to_email;
        public static final int menu_today = R.id.menu_today;
        public static final int overlay_text = R.id.overlay_text;
        public static final int pager = R.id.pager;
        /**
         * popup_edit and popup_delete are item ids, while popup_edit_delete in Menu2 is the menu
         * resource itself; the two kinds are not interchangeable.
         */
        public static final int popup_delete = R.id.popup_delete;
        public static final int popup_edit = R.id.popup_edit;
        public static final int progress_list = R.id.progress_list;
        public static final int radioButton_gender_female = R.id.radioButton_gender_female;
        public static final int radioButton_gender_male = R.id.radioButton_gender_male;
        public static final int radioButton_public_no = R.id.radioButton_public_no;
        public static final int radioButton_public_yes = R.id.radioButton_public_yes;
        public static final int radioButton_type_anniversary = R.id.radioButton_type_anniversary;
        public static final int radioButton_type_birthday = R.id.radioButton_type_birthday;
        public static final int radioButton_type_yahrzeit = R.id.radioButton_type_yahrzeit;
        /**
         * The siddurlib_ prefixed ids form their own set, and a prefixed name is a different id
         * from any unprefixed one with the same tail.
         */
        public static final int siddurlib_btn_gps = R.id.siddurlib_btn_gps;
        public static final int siddurlib_dragListView1 = R.id.siddurlib_dragListView1;
        public static final int siddurlib_editText_candleOffset = R.id.siddurlib_editText_candleOffset;
        public static final int siddurlib_editText_elevation = R.id.siddurlib_editText_elevation;
        public static final int siddurlib_editText_latitude = R.id.siddurlib_editText_latitude;
        public static final int siddurlib_editText_locName = R.id.siddurlib_editText_locName;
        public static final int siddurlib_editText_location = R.id.siddurlib_editText_location;
        public static final int siddurlib_editText_longitude = R.id.siddurlib_editText_longitude;
        public static final int siddurlib_handle = R.id.siddurlib_handle;
        public static final int siddurlib_iv_icon = R.id.siddurlib_iv_icon;
        public static final int siddurlib_iv_selectedOverlay = R.id.siddurlib_iv_selectedOverlay;
        public static final int siddurlib_listView1 = R.id.siddurlib_listView1;
        public static final int siddurlib_progress_gps = R.id.siddurlib_progress_gps;
        public static final int siddurlib_progress_list = R.id.siddurlib_progress_list;
        public static final int siddurlib_spinner_timeZone = R.id.siddurlib_spinner_timeZone;
        public static final int siddurlib_switch_inIsrael = R.id.siddurlib_switch_inIsrael;
        public static final int siddurlib_tableLayout = R.id.siddurlib_tableLayout;
        public static final int siddurlib_textView1 = R.id.siddurlib_textView1;
        public static final int siddurlib_tv_noResults = R.id.siddurlib_tv_noResults;
        public static final int spinner_Language = R.id.spinner_Language;
        public static final int spinner_Pronunciation = R.id.spinner_Pronunciation;
        /**
         * This is R.id.text1 of this package, not android.R.id.text1; platform layouts such as
         * simple_list_item_1 carry the android one, so this constant finds nothing in them.
         */
        public static final int text1 = R.id.text1;
        public static final int textBottom = R.id.textBottom;
        public static final int textRight = R.id.textRight;
        public static final int textTop = R.id.textTop;
        public static final int titles = R.id.titles;
        public static final int today_indicator = R.id.today_indicator;
        public static final int tv_date_hebrew = R.id.tv_date_hebrew;
        public static final int tv_date_secular = R.id.tv_date_secular;
        public static final int tv_desc = R.id.tv_desc;
        public static final int tv_heb = R.id.tv_heb;
        public static final int tv_heb_bottom = R.id.tv_heb_bottom;
        public static final int tv_heb_top = R.id.tv_heb_top;
    }

    /**
     * Ids of string resources, not the text itself: getString or setText(int) turns one into the
     * wording for the current locale, while passing the int where a String is expected only prints
     * the number.
     */
    public static final class StringIds {
        private StringIds() {}
        public static final int _zenrirex_account_required_to_save_to_public_list = R.string._zenrirex_account_required_to_save_to_public_list;
        public static final int add_event = R.string.add_event;
        public static final int add_misheberach = R.string.add_misheberach;
        public static final int agenda = R.string.agenda;
        public static final int are_you_sure_you_would_like_to_remove_this = R.string.are_you_sure_you_would_like_to_remove_this;
        public static final int automatic = R.string.automatic;
        public static final int bavli = R.string.bavli;
        public static final int brought_to_you_by = R.string.brought_to_you_by;
        public static final int create_account = R.string.create_account;
        public static final int delete_item = R.string.delete_item;
        public static final int delete_luach_event = R.string.delete_luach_event;
        public static final int edit_event = R.string.edit_event;
        public static final int edit_location = R.string.edit_location;
        public static final int edit_misheberach = R.string.edit_misheberach;
        public static final int find_location = R.string.find_location;
        public static final int forgot_password = R.string.forgot_password;
        public static final int google_cal_instructions = R.string.google_cal_instructions;
        public static final int hebrew = R.string.hebrew;
        public static final int last_night_was_day_x_of_the_omer = R.string.last_night_was_day_x_of_the_omer;
        public static final int location_search_instructions = R.string.location_search_instructions;
        public static final int locations = R.string.locations;
        public static final int log_in = R.string.log_in;
        public static final int log_in_successful = R.string.log_in_successful;
        public static final int luach_events = R.string.luach_events;
        public static final int luach_events_export = R.string.luach_events_export;
        public static final int luach_events_subscription = R.string.luach_events_subscription;
        public static final int menu_new = R.string.menu_new;
        public static final int menu_new_event = R.string.menu_new_event;
        public static final int misheberach = R.string.misheberach;
        public static final int misheberach_export_subject = R.string.misheberach_export_subject;
        public static final int must_provide_first_name_ = R.string.must_provide_first_name_;
        public static final int must_provide_mother_s_name_ = R.string.must_provide_mother_s_name_;
        public static final int must_provide_name_ = R.string.must_provide_name_;
        public static final int my_list = R.string.my_list;
        public static final int no_results = R.string.no_results;
        public static final int please_wait = R.string.please_wait;
        /**
         * The pref_..._default strings share their stems with the pref_..._values arrays in
         * ArrayIds, except pref_candleLightingOffset_default, pref_havdalahOffset_default,
         * pref_publicMisheberachAmt_default and pref_tallis_mins_default, which have no array
         * there. Read through getString, every default is a String, whatever it looks like.
         */
        public static final int pref_candleLightingOffset_default = R.string.pref_candleLightingOffset_default;
        public static final int pref_havdalahOffset_default = R.string.pref_havdalahOffset_default;
        public static final int pref_misheberach_default = R.string.pref_misheberach_default;
        public static final int pref_mizrach_formula_default = R.string.pref_mizrach_formula_default;
        public static final int pref_optionalPrayers_default = R.string.pref_optionalPrayers_default;
        public static final int pref_overrideLanguage_default = R.string.pref_overrideLanguage_default;
        public static final int pref_posek_default = R.string.pref_posek_default;
        public static final int pref_pronunciation_default = R.string.pref_pronunciation_default;
        public static final int pref_publicMisheberachAmt_default = R.string.pref_publicMisheberachAmt_default;
        public static final int pref_rTamFormula_default = R.string.pref_rTamFormula_default;
        public static final int pref_tachanunTishrei_default = R.string.pref_tachanunTishrei_default;
        public static final int pref_tallis_formula_default = R.string.pref_tallis_formula_default;
        public static final int pref_tallis_mins_default = R.string.pref_tallis_mins_default;
        public static final int pref_tzaisFormula_default = R.string.pref_tzaisFormula_default;
        public static final int pref_zmanim_formula_default = R.string.pref_zmanim_formula_default;
        public static final int public_list = R.string.public_list;
        public static final int secular = R.string.secular;
        public static final int success = R.string.success;
        public static final int the_misheberach_list_is_as_follows_ = R.string.the_misheberach_list_is_as_follows_;
        public static final int upcoming = R.string.upcoming;
        public static final int url_copied_to_clipboard = R.string.url_copied_to_clipboard;
        public static final int yerushalmi = R.string.yerushalmi;
        public static final int yr_abv = R.string.yr_abv;
    }

    /**
     * Ids of array resources; getStringArray or obtainTypedArray returns the items in the order
     * the resource file lists them.
     */
    public static final class ArrayIds {
        private ArrayIds() {}
        public static final int pref_misheberach_values = R.array.pref_misheberach_values;
        public static final int pref_mizrach_formula_values = R.array.pref_mizrach_formula_values;
        public static final int pref_optionalPrayers_values = R.array.pref_optionalPrayers_values;
        public static final int pref_overrideLanguage_values = R.array.pref_overrideLanguage_values;
        public static final int pref_posek_values = R.array.pref_posek_values;
        public static final int pref_pronunciation_values = R.array.pref_pronunciation_values;
        public static final int pref_rTamFormula_values = R.array.pref_rTamFormula_values;
        public static final int pref_tachanunTishrei_values = R.array.pref_tachanunTishrei_values;
        public static final int pref_tallis_formula_values = R.array.pref_tallis_formula_values;
        public static final int pref_tzaisFormula_values = R.array.pref_tzaisFormula_values;
        public static final int pref_zmanim_formula_values = R.array.pref_zmanim_formula_values;
    }

    /**
     * Layout ids are split between two holders, Layout2 and LayoutIds, and nothing in the code
     * chooses between them, so check both before adding a layout.
     */
    public static final class Layout2 {
        private Layout2() {}
        public static final int fragment_agenda = R.layout.fragment_agenda;
        public static final int fragment_create_account = R.layout.fragment_create_account;
        public static final int fragment_forgot_password = R.layout.fragment_forgot_password;
        public static final int fragment_location = R.layout.fragment_location;
        public static final int fragment_location_edit = R.layout.fragment_location_edit;
        public static final int fragment_luach_subscription = R.layout.fragment_luach_subscription;
        public static final int fragment_misheberach_add = R.layout.fragment_misheberach_add;
        public static final int item_drag_list_location = R.layout.item_drag_list_location;
        public static final int item_header_agenda = R.layout.item_header_agenda;
        public static final int item_header_schedule = R.layout.item_header_schedule;
        public static final int item_list_schedule = R.layout.item_list_schedule;
        public static final int item_schedule_cell = R.layout.item_schedule_cell;
        public static final int item_schedule_weekday_headers = R.layout.item_schedule_weekday_headers;
        public static final int item_simple_row = R.layout.item_simple_row;
        public static final int page_schedule_table = R.layout.page_schedule_table;
        /**
         * view_loading_cardlist appears again in LayoutIds; both fields read the same R.layout
         * entry, so they are always equal.
         */
        public static final int view_loading_cardlist = R.layout.view_loading_cardlist;
        public static final int view_simple_cardlist = R.layout.view_simple_cardlist;
    }

    /**
     * Second holder of layout ids, to be passed to LayoutInflater.inflate or setContentView.
     */
    public static final class LayoutIds {
        private LayoutIds() {}
        public static final int fragment_location_search = R.layout.fragment_location_search;
        public static final int fragment_luach_add = R.layout.fragment_luach_add;
        public static final int item_list_location = R.layout.item_list_location;
        public static final int item_luach_row = R.layout.item_luach_row;
        public static final int page_date_picker = R.layout.page_date_picker;
        public static final int page_hebrew_date_picker = R.layout.page_hebrew_date_picker;
        /**
         * Same value as Layout2.view_loading_cardlist, since both copy one R.layout field.
         */
        public static final int view_loading_cardlist = R.layout.view_loading_cardlist;
    }

    /**
     * Menu resource ids for MenuInflater.inflate; the items inside these menus are matched by the
     * R.id values in Id.
     */
    public static final class Menu2 {
        private Menu2() {}
        public static final int context_edit_delete = R.menu.context_edit_delete;
        public static final int menu_fragment_agenda = R.menu.menu_fragment_agenda;
        public static final int menu_fragment_misheberach_2_mylist = R.menu.menu_fragment_misheberach_2_mylist;
        public static final int menu_with_add = R.menu.menu_with_add;
        public static final int menu_with_done = R.menu.menu_with_done;
        public static final int menu_with_done_delete = R.menu.menu_with_done_delete;
        public static final int popup_edit_delete = R.menu.popup_edit_delete;
    }

    /**
     * Second holder of menu resource ids; with Menu2 it makes up every R.menu id this class
     * exposes.
     */
    public static final class MenuIds {
        private MenuIds() {}
        public static final int menu_fragment_luach_events = R.menu.menu_fragment_luach_events;
        public static final int menu_fragment_luach_events_2_add = R.menu.menu_fragment_luach_events_2_add;
    }

    /**
     * Drawable resource ids for setImageResource or getDrawable; each icon and circle is its own
     * resource, so changing the look means switching to another id.
     */
    public static final class DrawableIds {
        private DrawableIds() {}
        public static final int blue_circle = R.drawable.blue_circle;
        public static final int green_circle = R.drawable.green_circle;
        public static final int ic_action_gps_fixed = R.drawable.ic_action_gps_fixed;
        public static final int ic_action_gps_not_fixed = R.drawable.ic_action_gps_not_fixed;
        public static final int ic_action_gps_off = R.drawable.ic_action_gps_off;
        public static final int light_blue_circle = R.drawable.light_blue_circle;
        public static final int luach_disclosure = R.drawable.luach_disclosure;
        public static final int pink_circle = R.drawable.pink_circle;
        public static final int talmud_darkgrey = R.drawable.talmud_darkgrey;
    }

    /**
     * Color resource ids; ContextCompat.getColor or Resources.getColor turns one into its ARGB
     * value, and passing the id itself where a color is expected compiles but paints a wrong
     * color.
     */
    public static final class ColorIds {
        private ColorIds() {}
        public static final int calendar_selected_bg = R.color.calendar_selected_bg;
        public static final int calendar_today_bg = R.color.calendar_today_bg;
    }

    /**
     * Theme attribute ids, not colors: the value behind each one has to be looked up in the
     * current theme, for example with Theme.resolveAttribute, and can differ between themes,
     * unlike the fixed values of ColorIds.
     */
    public static final class AttrIds {
        private AttrIds() {}
        public static final int calendarCardBgColor = R.attr.calendarCardBgColor;
        public static final int calendarCardBgColorAlt = R.attr.calendarCardBgColorAlt;
    }
}
