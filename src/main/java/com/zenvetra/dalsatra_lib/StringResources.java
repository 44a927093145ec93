/*
 * Holds Android string resource ids as int constants so library code can call Context.getString
 * with them, as AnalyticsHelper does with version. Each value has to match the id the app's
 * resource table assigns to that name; a mismatch makes getString return another string or throw
 * Resources.NotFoundException. Being static final ints, they are inlined into calling classes at
 * compile time, so a changed value takes effect only after those callers are recompiled.
 */
package com.zenvetra.dalsatra_lib;

/**
 * A stub class to provide access to the string resources embedded in an Android library archive.
 */
@SuppressWarnings("ALL")
public final class StringResources {

    /**
     * The abc_ entries run in consecutive ids, one per name in alphabetical order, from 2131820544
     * to 2131820570.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The allocation_ entries are likewise consecutive, 2131820594 through 2131820609, in name
     * order.
     */
    public static final int allocation_akzonobel = 2131820594;
    public static final int allocation_akzonobel_cz = 2131820595;
    public static final int allocation_alba = 2131820596;
    public static final int allocation_alcea = 2131820597;
    public static final int allocation_brillux = 2131820598;
    public static final int allocation_comex = 2131820599;
    public static final int allocation_dulux_canada = 2131820600;
    public static final int allocation_dyf = 2131820601;
    public static final int allocation_eupinca = 2131820602;
    public static final int allocation_general = 2131820603;
    public static final int allocation_lucas = 2131820604;
    public static final int allocation_paradox = 2131820605;
    public static final int allocation_pintuco = 2131820606;
    public static final int allocation_ppg = 2131820607;
    public static final int allocation_procolor = 2131820608;
    public static final int allocation_uniters = 2131820609;
    /**
     * The extra spaces before the value don't affect it; the id directly follows
     * allocation_uniters.
     */
    public static final int allowedNote =    2131820610;
    /**
     * app_name holds 2131820613, three past allowedNote; ids here need not be contiguous, so each
     * must be checked against the resource table on its own.
     */
    public static final int app_name = 2131820613;
    /**
     * The common_ entries form one consecutive run, 2131820626 through 2131820643.
     */
    public static final int common_google_play_services_enable_button = 2131820626;
    public static final int common_google_play_services_enable_text = 2131820627;
    public static final int common_google_play_services_enable_title = 2131820628;
    public static final int common_google_play_services_install_button = 2131820629;
    public static final int common_google_play_services_install_text = 2131820630;
    public static final int common_google_play_services_install_title = 2131820631;
    public static final int common_google_play_services_notification_channel_name = 2131820632;
    public static final int common_google_play_services_notification_ticker = 2131820633;
    public static final int common_google_play_services_unknown_issue = 2131820634;
    public static final int common_google_play_services_unsupported_text = 2131820635;
    public static final int common_google_play_services_update_button = 2131820636;
    public static final int common_google_play_services_update_text = 2131820637;
    public static final int common_google_play_services_update_title = 2131820638;
    public static final int common_google_play_services_updating_text = 2131820639;
    public static final int common_google_play_services_wear_update_text = 2131820640;
    public static final int common_open_on_phone = 2131820641;
    public static final int common_signin_button_text = 2131820642;
    public static final int common_signin_button_text_long = 2131820643;
    /**
     * search_menu_title and status_bar_notification_info_overflow sit outside the runs above and
     * are set individually.
     */
    public static final int search_menu_title = 2131820833;
    public static final int status_bar_notification_info_overflow = 2131820838;
    /**
     * AnalyticsHelper reads this id via getVersionString and sends the string as every event's
     * category, so a wrong value changes how all its events are grouped.
     */
    public static final int version = 2131820913;
}
