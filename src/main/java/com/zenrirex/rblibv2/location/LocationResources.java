/*
 * Maps readable names to fixed integer identifiers of string resources, so location code can write
 * LocationResources.StringResources.name instead of a raw number. Nothing here runs or holds
 * mutable state, and no call order applies: the outer class only carries the nested constant
 * holder. Each constant is a static final int set from a literal, so the Java compiler copies its
 * value into every class that reads it. Editing a value here therefore reaches callers only once
 * they are recompiled too.
 */
package com.zenrirex.rblibv2.location;

/**
 * Holder for this library module's android resource identifiers.  Each resource section is contained in an
 * abstract class to give a namespace-like quality to all access in your code.
 */
public final class LocationResources {

    /**
     * The private constructor, together with final on the class, means LocationResources can be
     * neither created nor extended, so it serves only as a namespace for the nested holder.
     */
    private LocationResources() {
    }

    /**
     * Declared abstract so it cannot be created with new; because it is public and static, its
     * fields are reached as LocationResources.StringResources.x without any enclosing instance.
     * Abstract does not stop a subclass, which would only inherit the same constants.
     */
    public static abstract class StringResources{
		/**
		 * Every value in this class shares the upper half 0x7f12 and differs only in the low 16
		 * bits. Worked example: 0x7f12000a is 2130706432 + 1179648 + 10 = 2131886090, which is
		 * below 2^31, so each constant is a positive int. The two names with a leading underscore
		 * sort before letters in ASCII, which matches their lowest values, 0x...0a and 0x...0b.
		 */
		public static final int _click_to_report_issue		 							= 0x7f12000a;
		public static final int _generating_report 										= 0x7f12000b;

		/**
		 * These three error entries sit apart from the run below, yet their values interleave with
		 * it: error is 0x7f120116, error_a11y_label 0x117, error_icon_content_description 0x118,
		 * then error_location_permission_denied 0x119 and error_location_providers_disabled 0x11a.
		 * A field's position in the class has no effect, so only the literal matters.
		 */
		public static final int error = 0x7f120116;
		public static final int error_location_permission_denied = 0x7f120119;
		public static final int error_location_providers_disabled = 0x7f12011a;

		/**
		 * From here to the end, fields are listed in ascending name order and their values rise
		 * strictly with them, from abc_action_bar_home_description at 0x7f120017 up to
		 * v7_preference_on at 0x7f120822. No value in the class repeats, so no two names resolve
		 * to the same resource through this table.
		 */
		public static final int abc_action_bar_home_description = 0x7f120017;
		public static final int abc_action_bar_up_description = 0x7f120018;
		public static final int abc_action_menu_overflow_description = 0x7f120019;
		public static final int abc_action_mode_done = 0x7f12001a;
		public static final int abc_activity_chooser_view_see_all = 0x7f12001b;
		public static final int abc_activitychooserview_choose_application = 0x7f12001c;
		public static final int abc_capital_off = 0x7f12001d;
		public static final int abc_capital_on = 0x7f12001e;
		public static final int abc_menu_alt_shortcut_label = 0x7f12001f;
		public static final int abc_menu_ctrl_shortcut_label = 0x7f120020;
		public static final int abc_menu_delete_shortcut_label = 0x7f120021;
		public static final int abc_menu_enter_shortcut_label = 0x7f120022;
		public static final int abc_menu_function_shortcut_label = 0x7f120023;
		public static final int abc_menu_meta_shortcut_label = 0x7f120024;
		public static final int abc_menu_shift_shortcut_label = 0x7f120025;
		public static final int abc_menu_space_shortcut_label = 0x7f120026;
		public static final int abc_menu_sym_shortcut_label = 0x7f120027;
		public static final int abc_prepend_shortcut_label = 0x7f120028;
		public static final int abc_search_hint = 0x7f120029;
		public static final int abc_searchview_description_clear = 0x7f12002a;
		public static final int abc_searchview_description_query = 0x7f12002b;
		public static final int abc_searchview_description_search = 0x7f12002c;
		public static final int abc_searchview_description_submit = 0x7f12002d;
		public static final int abc_searchview_description_voice = 0x7f12002e;
		public static final int abc_shareactionprovider_share_with = 0x7f12002f;
		public static final int abc_shareactionprovider_share_with_application = 0x7f120030;
		public static final int abc_toolbar_collapse_description = 0x7f120031;
		/**
		 * The sequence has gaps. For example, abc_toolbar_collapse_description is 0x7f120031,
		 * while the next field, appbar_scrolling_view_behavior, is 0x7f120052. The identifier for
		 * a new name therefore cannot be worked out by counting from its neighbours.
		 */
		public static final int appbar_scrolling_view_behavior = 0x7f120052;
		/**
		 * bottom_sheet_behavior (0x7f12006e) comes before bottomsheet_action_collapse (0x7f12006f)
		 * because an underscore, code 0x5F, sorts before the letter s. The same byte-wise order
		 * puts search_menu_title before searchbar_scrolling_view_behavior, since the underscore
		 * also sorts before b.
		 */
		public static final int bottom_sheet_behavior = 0x7f12006e;
		public static final int bottomsheet_action_collapse = 0x7f12006f;
		public static final int bottomsheet_action_expand = 0x7f120070;
		public static final int bottomsheet_action_expand_halfway = 0x7f120071;
		public static final int bottomsheet_drag_handle_clicked = 0x7f120072;
		public static final int bottomsheet_drag_handle_content_description = 0x7f120073;
		public static final int call_notification_answer_action = 0x7f120081;
		public static final int call_notification_answer_video_action = 0x7f120082;
		public static final int call_notification_decline_action = 0x7f120083;
		public static final int call_notification_hang_up_action = 0x7f120084;
		public static final int call_notification_incoming_text = 0x7f120085;
		public static final int call_notification_ongoing_text = 0x7f120086;
		public static final int call_notification_screening_text = 0x7f120087;
		public static final int character_counter_content_description = 0x7f120094;
		public static final int character_counter_overflowed_content_description = 0x7f120095;
		public static final int character_counter_pattern = 0x7f120096;
		public static final int clear_text_end_icon_content_description = 0x7f12009d;
		/**
		 * The fifteen fields from here take 0x7f1200a3 through 0x7f1200b1 without a break. The
		 * three fields after them continue at 0x7f1200b2 to 0x7f1200b4, so this stretch of
		 * eighteen names is numbered consecutively.
		 */
		public static final int common_google_play_services_enable_button = 0x7f1200a3;
		public static final int common_google_play_services_enable_text = 0x7f1200a4;
		public static final int common_google_play_services_enable_title = 0x7f1200a5;
		public static final int common_google_play_services_install_button = 0x7f1200a6;
		public static final int common_google_play_services_install_text = 0x7f1200a7;
		public static final int common_google_play_services_install_title = 0x7f1200a8;
		public static final int common_google_play_services_notification_channel_name = 0x7f1200a9;
		public static final int common_google_play_services_notification_ticker = 0x7f1200aa;
		public static final int common_google_play_services_unknown_issue = 0x7f1200ab;
		public static final int common_google_play_services_unsupported_text = 0x7f1200ac;
		public static final int common_google_play_services_update_button = 0x7f1200ad;
		public static final int common_google_play_services_update_text = 0x7f1200ae;
		public static final int common_google_play_services_update_title = 0x7f1200af;
		public static final int common_google_play_services_updating_text = 0x7f1200b0;
		public static final int common_google_play_services_wear_update_text = 0x7f1200b1;
		public static final int common_open_on_phone = 0x7f1200b2;
		public static final int common_signin_button_text = 0x7f1200b3;
		public static final int common_signin_button_text_long = 0x7f1200b4;
		public static final int copy = 0x7f1200c4;
		public static final int error_a11y_label = 0x7f120117;
		public static final int error_icon_content_description = 0x7f120118;
		public static final int expand_button_title = 0x7f12011d;
		public static final int exposed_dropdown_menu_content_description = 0x7f120123;
		public static final int fab_transformation_scrim_behavior = 0x7f120125;
		public static final int fab_transformation_sheet_behavior = 0x7f120126;
		public static final int hide = 0x7f120150;
		public static final int hide_bottom_view_on_scroll_behavior = 0x7f120152;
		public static final int icon_content_description = 0x7f120159;
		public static final int item_view_role_description = 0x7f120167;
		/**
		 * The sixteen m3_ fields run 0x7f1201a8 to 0x7f1201b7, and the twenty-two material_ fields
		 * below them run 0x7f1201c0 to 0x7f1201d5. Each block is gap-free, since the value span
		 * plus one equals the field count.
		 */
		public static final int m3_exceed_max_badge_text_suffix = 0x7f1201a8;
		public static final int m3_ref_typeface_brand_medium = 0x7f1201a9;
		public static final int m3_ref_typeface_brand_regular = 0x7f1201aa;
		public static final int m3_ref_typeface_plain_medium = 0x7f1201ab;
		public static final int m3_ref_typeface_plain_regular = 0x7f1201ac;
		public static final int m3_sys_motion_easing_emphasized = 0x7f1201ad;
		public static final int m3_sys_motion_easing_emphasized_accelerate = 0x7f1201ae;
		public static final int m3_sys_motion_easing_emphasized_decelerate = 0x7f1201af;
		public static final int m3_sys_motion_easing_emphasized_path_data = 0x7f1201b0;
		public static final int m3_sys_motion_easing_legacy = 0x7f1201b1;
		public static final int m3_sys_motion_easing_legacy_accelerate = 0x7f1201b2;
		public static final int m3_sys_motion_easing_legacy_decelerate = 0x7f1201b3;
		public static final int m3_sys_motion_easing_linear = 0x7f1201b4;
		public static final int m3_sys_motion_easing_standard = 0x7f1201b5;
		public static final int m3_sys_motion_easing_standard_accelerate = 0x7f1201b6;
		public static final int m3_sys_motion_easing_standard_decelerate = 0x7f1201b7;
		public static final int market_not_supported_msg = 0x7f1201be;
		public static final int market_not_supported_title = 0x7f1201bf;
		public static final int material_clock_display_divider = 0x7f1201c0;
		public static final int material_clock_toggle_content_description = 0x7f1201c1;
		public static final int material_hour_24h_suffix = 0x7f1201c2;
		public static final int material_hour_selection = 0x7f1201c3;
		public static final int material_hour_suffix = 0x7f1201c4;
		public static final int material_minute_selection = 0x7f1201c5;
		public static final int material_minute_suffix = 0x7f1201c6;
		public static final int material_motion_easing_accelerated = 0x7f1201c7;
		public static final int material_motion_easing_decelerated = 0x7f1201c8;
		public static final int material_motion_easing_emphasized = 0x7f1201c9;
		public static final int material_motion_easing_linear = 0x7f1201ca;
		public static final int material_motion_easing_standard = 0x7f1201cb;
		public static final int material_slider_range_end = 0x7f1201cc;
		public static final int material_slider_range_start = 0x7f1201cd;
		public static final int material_slider_value = 0x7f1201ce;
		public static final int material_timepicker_am = 0x7f1201cf;
		public static final int material_timepicker_clock_mode_description = 0x7f1201d0;
		public static final int material_timepicker_hour = 0x7f1201d1;
		public static final int material_timepicker_minute = 0x7f1201d2;
		public static final int material_timepicker_pm = 0x7f1201d3;
		public static final int material_timepicker_select_time = 0x7f1201d4;
		public static final int material_timepicker_text_input_mode_description = 0x7f1201d5;
		/**
		 * The mtrl_ block is also contiguous. Its 62 fields take 0x7f1201f7 through 0x7f120234,
		 * and 0x234 minus 0x1f7 is 0x3D, or 61, one less than the count, so no value is skipped
		 * inside it.
		 */
		public static final int mtrl_badge_numberless_content_description = 0x7f1201f7;
		public static final int mtrl_checkbox_button_icon_path_checked = 0x7f1201f8;
		public static final int mtrl_checkbox_button_icon_path_group_name = 0x7f1201f9;
		public static final int mtrl_checkbox_button_icon_path_indeterminate = 0x7f1201fa;
		public static final int mtrl_checkbox_button_icon_path_name = 0x7f1201fb;
		public static final int mtrl_checkbox_button_path_checked = 0x7f1201fc;
		public static final int mtrl_checkbox_button_path_group_name = 0x7f1201fd;
		public static final int mtrl_checkbox_button_path_name = 0x7f1201fe;
		public static final int mtrl_checkbox_button_path_unchecked = 0x7f1201ff;
		public static final int mtrl_checkbox_state_description_checked = 0x7f120200;
		public static final int mtrl_checkbox_state_description_indeterminate = 0x7f120201;
		public static final int mtrl_checkbox_state_description_unchecked = 0x7f120202;
		public static final int mtrl_chip_close_icon_content_description = 0x7f120203;
		public static final int mtrl_exceed_max_badge_number_content_description = 0x7f120204;
		public static final int mtrl_exceed_max_badge_number_suffix = 0x7f120205;
		public static final int mtrl_picker_a11y_next_month = 0x7f120206;
		public static final int mtrl_picker_a11y_prev_month = 0x7f120207;
		public static final int mtrl_picker_announce_current_range_selection = 0x7f120208;
		public static final int mtrl_picker_announce_current_selection = 0x7f120209;
		public static final int mtrl_picker_announce_current_selection_none = 0x7f12020a;
		public static final int mtrl_picker_cancel = 0x7f12020b;
		public static final int mtrl_picker_confirm = 0x7f12020c;
		public static final int mtrl_picker_date_header_selected = 0x7f12020d;
		public static final int mtrl_picker_date_header_title = 0x7f12020e;
		public static final int mtrl_picker_date_header_unselected = 0x7f12020f;
		public static final int mtrl_picker_day_of_week_column_header = 0x7f120210;
		public static final int mtrl_picker_end_date_description = 0x7f120211;
		public static final int mtrl_picker_invalid_format = 0x7f120212;
		public static final int mtrl_picker_invalid_format_example = 0x7f120213;
		public static final int mtrl_picker_invalid_format_use = 0x7f120214;
		public static final int mtrl_picker_invalid_range = 0x7f120215;
		public static final int mtrl_picker_navigate_to_current_year_description = 0x7f120216;
		public static final int mtrl_picker_navigate_to_year_description = 0x7f120217;
		public static final int mtrl_picker_out_of_range = 0x7f120218;
		public static final int mtrl_picker_range_header_only_end_selected = 0x7f120219;
		public static final int mtrl_picker_range_header_only_start_selected = 0x7f12021a;
		public static final int mtrl_picker_range_header_selected = 0x7f12021b;
		public static final int mtrl_picker_range_header_title = 0x7f12021c;
		public static final int mtrl_picker_range_header_unselected = 0x7f12021d;
		public static final int mtrl_picker_save = 0x7f12021e;
		public static final int mtrl_picker_start_date_description = 0x7f12021f;
		public static final int mtrl_picker_text_input_date_hint = 0x7f120220;
		public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f120221;
		public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f120222;
		public static final int mtrl_picker_text_input_day_abbr = 0x7f120223;
		public static final int mtrl_picker_text_input_month_abbr = 0x7f120224;
		public static final int mtrl_picker_text_input_year_abbr = 0x7f120225;
		public static final int mtrl_picker_today_description = 0x7f120226;
		public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f120227;
		public static final int mtrl_picker_toggle_to_day_selection = 0x7f120228;
		public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f120229;
		public static final int mtrl_picker_toggle_to_year_selection = 0x7f12022a;
		public static final int mtrl_switch_thumb_group_name = 0x7f12022b;
		public static final int mtrl_switch_thumb_path_checked = 0x7f12022c;
		public static final int mtrl_switch_thumb_path_morphing = 0x7f12022d;
		public static final int mtrl_switch_thumb_path_name = 0x7f12022e;
		public static final int mtrl_switch_thumb_path_pressed = 0x7f12022f;
		public static final int mtrl_switch_thumb_path_unchecked = 0x7f120230;
		public static final int mtrl_switch_track_decoration_path = 0x7f120231;
		public static final int mtrl_switch_track_path = 0x7f120232;
		public static final int mtrl_timepicker_cancel = 0x7f120233;
		public static final int mtrl_timepicker_confirm = 0x7f120234;
		public static final int no_apps_call = 0x7f12024d;
		public static final int no_apps_email = 0x7f12024e;
		public static final int no_apps_map = 0x7f12024f;
		public static final int no_apps_sms = 0x7f120250;
		public static final int no_apps_url = 0x7f120251;
		public static final int not_set = 0x7f120263;
		public static final int number_outside_limit = 0x7f120268;
		public static final int password_toggle_content_description = 0x7f120284;
		public static final int path_password_eye = 0x7f120285;
		public static final int path_password_eye_mask_strike_through = 0x7f120286;
		public static final int path_password_eye_mask_visible = 0x7f120287;
		public static final int path_password_strike_through = 0x7f120288;
		/**
		 * The largest jump in the table falls here: 0x7f120738 minus 0x7f120288, the previous
		 * field's value, is 0x4B0, which is 1200. Values after this line are therefore far from
		 * those before it, while the name order still holds.
		 */
		public static final int preference_copied = 0x7f120738;
		public static final int purchase_error = 0x7f120741;
		public static final int rblib_lorem = 0x7f12074a;
		public static final int search_menu_title = 0x7f120775;
		public static final int searchbar_scrolling_view_behavior = 0x7f120779;
		public static final int searchview_clear_text_content_description = 0x7f12077e;
		public static final int searchview_navigation_content_description = 0x7f12077f;
		public static final int send_issue_report = 0x7f120796;
		public static final int send_x_issue_report = 0x7f120797;
		public static final int side_sheet_accessibility_pane_title = 0x7f1207b2;
		public static final int side_sheet_behavior = 0x7f1207b3;
		public static final int status_bar_notification_info_overflow = 0x7f1207c6;
		public static final int summary_collapsed_preference_list = 0x7f1207cf;
		public static final int testing_x = 0x7f1207e6;
		public static final int up = 0x7f120815;
		public static final int v7_preference_off = 0x7f120821;
		/**
		 * v7_preference_on holds the largest value, 0x7f120822. Nothing enforces the ascending
		 * pattern seen in this class, because the compiler accepts fields in any order and
		 * duplicate values alike, so the pattern holds only as long as edits keep it.
		 */
		public static final int v7_preference_on = 0x7f120822;
	}

}
