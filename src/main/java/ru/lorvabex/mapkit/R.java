package ru.lorvabex.mapkit;

public final class R {

    public static final class attr {
        public static final int adSize = 2130772171;
        public static final int adSizes = 2130772172;
        public static final int adUnitId = 2130772173;
        public static final int ambientEnabled = 2130772196;
        public static final int appTheme = 2130772197;
        public static final int buttonSize = 2130772174;
        public static final int buyButtonAppearance = 2130772204;
        public static final int buyButtonHeight = 2130772201;
        public static final int buyButtonText = 2130772203;
        public static final int buyButtonWidth = 2130772202;
        public static final int cameraBearing = 2130772181;
        public static final int cameraTargetLat = 2130772182;
        public static final int cameraTargetLng = 2130772183;
        public static final int cameraTilt = 2130772184;
        public static final int cameraZoom = 2130772185;
        public static final int circleCrop = 2130772179;
        public static final int colorScheme = 2130772175;
        public static final int environment = 2130772198;
        public static final int fragmentMode = 2130772200;
        public static final int fragmentStyle = 2130772199;
        public static final int imageAspectRatio = 2130772178;
        public static final int imageAspectRatioAdjust = 2130772177;
        public static final int liteMode = 2130772186;
        public static final int mapType = 2130772180;
        public static final int maskedWalletDetailsBackground = 2130772207;
        public static final int maskedWalletDetailsButtonBackground = 2130772209;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130772208;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130772206;
        public static final int maskedWalletDetailsLogoImageType = 2130772211;
        public static final int maskedWalletDetailsLogoTextColor = 2130772210;
        public static final int maskedWalletDetailsTextAppearance = 2130772205;
        public static final int scopeUris = 2130772176;
        public static final int uiCompass = 2130772187;
        public static final int uiMapToolbar = 2130772195;
        public static final int uiRotateGestures = 2130772188;
        public static final int uiScrollGestures = 2130772189;
        public static final int uiTiltGestures = 2130772190;
        public static final int uiZoomControls = 2130772191;
        public static final int uiZoomGestures = 2130772192;
        public static final int useViewLifecycle = 2130772193;
        public static final int windowTransitionStyle = 2130772212;
        public static final int zOrderOnTop = 2130772194;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131296322;
        public static final int common_google_signin_btn_text_dark = 2131296409;
        public static final int common_google_signin_btn_text_dark_default = 2131296323;
        public static final int common_google_signin_btn_text_dark_disabled = 2131296325;
        public static final int common_google_signin_btn_text_dark_focused = 2131296326;
        public static final int common_google_signin_btn_text_dark_pressed = 2131296324;
        public static final int common_google_signin_btn_text_light = 2131296410;
        public static final int common_google_signin_btn_text_light_default = 2131296327;
        public static final int common_google_signin_btn_text_light_disabled = 2131296329;
        public static final int common_google_signin_btn_text_light_focused = 2131296330;
        public static final int common_google_signin_btn_text_light_pressed = 2131296328;
        public static final int common_plus_signin_btn_text_dark = 2131296411;
        public static final int common_plus_signin_btn_text_dark_default = 2131296314;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131296316;
        public static final int common_plus_signin_btn_text_dark_focused = 2131296317;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131296315;
        public static final int common_plus_signin_btn_text_light = 2131296412;
        public static final int common_plus_signin_btn_text_light_default = 2131296318;
        public static final int common_plus_signin_btn_text_light_disabled = 2131296320;
        public static final int common_plus_signin_btn_text_light_focused = 2131296321;
        public static final int common_plus_signin_btn_text_light_pressed = 2131296319;
        public static final int place_autocomplete_prediction_primary_text = 2131296333;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131296334;
        public static final int place_autocomplete_prediction_secondary_text = 2131296335;
        public static final int place_autocomplete_search_hint = 2131296332;
        public static final int place_autocomplete_search_text = 2131296331;
        public static final int place_autocomplete_separator = 2131296336;
        public static final int wallet_bright_foreground_disabled_holo_light = 2131296342;
        public static final int wallet_bright_foreground_holo_dark = 2131296337;
        public static final int wallet_bright_foreground_holo_light = 2131296343;
        public static final int wallet_dim_foreground_disabled_holo_dark = 2131296339;
        public static final int wallet_dim_foreground_holo_dark = 2131296338;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131296341;
        public static final int wallet_dim_foreground_inverse_holo_dark = 2131296340;
        public static final int wallet_highlighted_text_holo_dark = 2131296347;
        public static final int wallet_highlighted_text_holo_light = 2131296346;
        public static final int wallet_hint_foreground_holo_dark = 2131296345;
        public static final int wallet_hint_foreground_holo_light = 2131296344;
        public static final int wallet_holo_blue_light = 2131296348;
        public static final int wallet_link_text_light = 2131296349;
        public static final int wallet_primary_text_holo_light = 2131296415;
        public static final int wallet_secondary_text_holo_dark = 2131296416;
    }

    public static final class dimen {
        public static final int place_autocomplete_button_padding = 2131361864;
        public static final int place_autocomplete_powered_by_google_height = 2131361872;
        public static final int place_autocomplete_powered_by_google_start = 2131361873;
        public static final int place_autocomplete_prediction_height = 2131361867;
        public static final int place_autocomplete_prediction_horizontal_margin = 2131361868;
        public static final int place_autocomplete_prediction_primary_text = 2131361869;
        public static final int place_autocomplete_prediction_secondary_text = 2131361870;
        public static final int place_autocomplete_progress_horizontal_margin = 2131361866;
        public static final int place_autocomplete_progress_size = 2131361865;
        public static final int place_autocomplete_separator_start = 2131361871;
    }

    public static final class drawable {
        public static final int cast_ic_notification_0 = 2130837583;
        public static final int cast_ic_notification_1 = 2130837584;
        public static final int cast_ic_notification_2 = 2130837585;
        public static final int cast_ic_notification_connecting = 2130837586;
        public static final int cast_ic_notification_on = 2130837587;
        public static final int common_full_open_on_phone = 2130837588;
        public static final int common_google_signin_btn_icon_dark = 2130837589;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837590;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837591;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837592;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837593;
        public static final int common_google_signin_btn_icon_light = 2130837594;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837595;
        public static final int common_google_signin_btn_icon_light_focused = 2130837596;
        public static final int common_google_signin_btn_icon_light_normal = 2130837597;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837598;
        public static final int common_google_signin_btn_text_dark = 2130837599;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837600;
        public static final int common_google_signin_btn_text_dark_focused = 2130837601;
        public static final int common_google_signin_btn_text_dark_normal = 2130837602;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837603;
        public static final int common_google_signin_btn_text_light = 2130837604;
        public static final int common_google_signin_btn_text_light_disabled = 2130837605;
        public static final int common_google_signin_btn_text_light_focused = 2130837606;
        public static final int common_google_signin_btn_text_light_normal = 2130837607;
        public static final int common_google_signin_btn_text_light_pressed = 2130837608;
        public static final int common_ic_googleplayservices = 2130837609;
        public static final int common_plus_signin_btn_icon_dark = 2130837610;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837611;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837612;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837613;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837614;
        public static final int common_plus_signin_btn_icon_light = 2130837615;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837616;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837617;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837618;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837619;
        public static final int common_plus_signin_btn_text_dark = 2130837620;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837621;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837622;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837623;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837624;
        public static final int common_plus_signin_btn_text_light = 2130837625;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837626;
        public static final int common_plus_signin_btn_text_light_focused = 2130837627;
        public static final int common_plus_signin_btn_text_light_normal = 2130837628;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837629;
        public static final int ic_launcher = 2130838537;
        public static final int ic_plusone_medium_off_client = 2130838575;
        public static final int ic_plusone_small_off_client = 2130838576;
        public static final int ic_plusone_standard_off_client = 2130838577;
        public static final int ic_plusone_tall_off_client = 2130838578;
        public static final int places_ic_clear = 2130838678;
        public static final int places_ic_search = 2130838679;
        public static final int powered_by_google_dark = 2130838680;
        public static final int powered_by_google_light = 2130838681;
        public static final int ymk_balloon_black = 2130838738;
        public static final int ymk_balloon_tail_black = 2130838739;
        public static final int ymk_balloon_text_color = 2130838740;
        public static final int ymk_empty_image = 2130838741;
        public static final int ymk_find_me_drawable = 2130838742;
        public static final int ymk_no_map_image = 2130838743;
        public static final int ymk_scale = 2130838744;
        public static final int ymk_sgrayvga = 2130838745;
        public static final int ymk_sgreenvga = 2130838746;
        public static final int ymk_sredvga = 2130838747;
        public static final int ymk_stricolorvga = 2130838748;
        public static final int ymk_syellowvga = 2130838749;
        public static final int ymk_tlight_loading = 2130838750;
        public static final int ymk_tlight_no_level_active = 2130838751;
        public static final int ymk_tlight_no_level_active_pressed = 2130838752;
        public static final int ymk_tlight_no_level_inactive = 2130838753;
        public static final int ymk_tlight_no_level_inactive_pressed = 2130838754;
        public static final int ymk_tlight_no_level_loading_1 = 2130838755;
        public static final int ymk_tlight_no_level_loading_2 = 2130838756;
        public static final int ymk_tlight_no_level_loading_3 = 2130838757;
        public static final int ymk_user_location_gps = 2130838758;
        public static final int ymk_user_location_lbs = 2130838759;
        public static final int ymk_where_am_i = 2130838760;
        public static final int ymk_where_am_i_pressed = 2130838761;
        public static final int ymk_ya_logo = 2130838762;
        public static final int ymk_zoom_minus = 2130838763;
        public static final int ymk_zoom_minus_drawable = 2130838764;
        public static final int ymk_zoom_minus_pressed = 2130838765;
        public static final int ymk_zoom_plus = 2130838766;
        public static final int ymk_zoom_plus_drawable = 2130838767;
        public static final int ymk_zoom_plus_pressed = 2130838768;
    }

    public static final class id {
        public static final int adjust_height = 2131492904;
        public static final int adjust_width = 2131492905;
        public static final int android_pay = 2131492934;
        public static final int android_pay_dark = 2131492925;
        public static final int android_pay_light = 2131492926;
        public static final int android_pay_light_with_border = 2131492927;
        public static final int auto = 2131492901;
        public static final int book_now = 2131492918;
        public static final int buyButton = 2131492915;
        public static final int buy_now = 2131492919;
        public static final int buy_with = 2131492920;
        public static final int buy_with_google = 2131492921;
        public static final int cast_notification_id = 2131492873;
        public static final int classic = 2131492928;
        public static final int dark = 2131492902;
        public static final int donate_with = 2131492922;
        public static final int donate_with_google = 2131492923;
        public static final int google_wallet_classic = 2131492929;
        public static final int google_wallet_grayscale = 2131492930;
        public static final int google_wallet_monochrome = 2131492931;
        public static final int grayscale = 2131492932;
        public static final int holo_dark = 2131492909;
        public static final int holo_light = 2131492910;
        public static final int hybrid = 2131492906;
        public static final int icon_only = 2131492898;
        public static final int light = 2131492903;
        public static final int logo_only = 2131492924;
        public static final int match_parent = 2131492917;
        public static final int monochrome = 2131492933;
        public static final int none = 2131492880;
        public static final int normal = 2131492876;
        public static final int place_autocomplete_clear_button = 2131493125;
        public static final int place_autocomplete_powered_by_google = 2131493127;
        public static final int place_autocomplete_prediction_primary_text = 2131493129;
        public static final int place_autocomplete_prediction_secondary_text = 2131493130;
        public static final int place_autocomplete_progress = 2131493128;
        public static final int place_autocomplete_search_button = 2131493123;
        public static final int place_autocomplete_search_input = 2131493124;
        public static final int place_autocomplete_separator = 2131493126;
        public static final int production = 2131492911;
        public static final int sandbox = 2131492912;
        public static final int satellite = 2131492907;
        public static final int selectionDetails = 2131492916;
        public static final int slide = 2131492935;
        public static final int standard = 2131492899;
        public static final int strict_sandbox = 2131492913;
        public static final int terrain = 2131492908;
        public static final int test = 2131492914;
        public static final int wide = 2131492900;
        public static final int wrap_content = 2131492874;
        public static final int ymk_balloon_text_view = 2131493218;
        public static final int ymk_find_me = 2131493225;
        public static final int ymk_scale = 2131493221;
        public static final int ymk_screen_buttons_bottom = 2131493220;
        public static final int ymk_screen_buttons_top = 2131493219;
        public static final int ymk_semaphore = 2131493222;
        public static final int ymk_zoom_in = 2131493223;
        public static final int ymk_zoom_out = 2131493224;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427333;
    }

    public static final class layout {
        public static final int place_autocomplete_fragment = 2130903113;
        public static final int place_autocomplete_item_powered_by_google = 2130903114;
        public static final int place_autocomplete_item_prediction = 2130903115;
        public static final int place_autocomplete_progress = 2130903116;
        public static final int ymk_balloon_default_layout = 2130903168;
        public static final int ymk_screen_buttons_layout = 2130903169;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131165205;
        public static final int app_name = 2131165184;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165210;
        public static final int auth_google_play_services_client_google_display_name = 2131165209;
        public static final int cast_notification_connected_message = 2131165240;
        public static final int cast_notification_connecting_message = 2131165239;
        public static final int cast_notification_disconnect = 2131165241;
        public static final int common_google_play_services_api_unavailable_text = 2131165232;
        public static final int common_google_play_services_enable_button = 2131165218;
        public static final int common_google_play_services_enable_text = 2131165217;
        public static final int common_google_play_services_enable_title = 2131165216;
        public static final int common_google_play_services_install_button = 2131165215;
        public static final int common_google_play_services_install_text_phone = 2131165213;
        public static final int common_google_play_services_install_text_tablet = 2131165214;
        public static final int common_google_play_services_install_title = 2131165212;
        public static final int common_google_play_services_invalid_account_text = 2131165227;
        public static final int common_google_play_services_invalid_account_title = 2131165226;
        public static final int common_google_play_services_network_error_text = 2131165225;
        public static final int common_google_play_services_network_error_title = 2131165224;
        public static final int common_google_play_services_notification_ticker = 2131165211;
        public static final int common_google_play_services_restricted_profile_text = 2131165236;
        public static final int common_google_play_services_restricted_profile_title = 2131165235;
        public static final int common_google_play_services_sign_in_failed_text = 2131165234;
        public static final int common_google_play_services_sign_in_failed_title = 2131165233;
        public static final int common_google_play_services_unknown_issue = 2131165242;
        public static final int common_google_play_services_unsupported_text = 2131165229;
        public static final int common_google_play_services_unsupported_title = 2131165228;
        public static final int common_google_play_services_update_button = 2131165230;
        public static final int common_google_play_services_update_text = 2131165220;
        public static final int common_google_play_services_update_title = 2131165219;
        public static final int common_google_play_services_updating_text = 2131165223;
        public static final int common_google_play_services_updating_title = 2131165222;
        public static final int common_google_play_services_wear_update_text = 2131165221;
        public static final int common_open_on_phone = 2131165231;
        public static final int common_signin_button_text = 2131165237;
        public static final int common_signin_button_text_long = 2131165238;
        public static final int create_calendar_message = 2131165208;
        public static final int create_calendar_title = 2131165207;
        public static final int decline = 2131165206;
        public static final int place_autocomplete_clear_button = 2131165244;
        public static final int place_autocomplete_search_hint = 2131165243;
        public static final int store_picture_message = 2131165204;
        public static final int store_picture_title = 2131165203;
        public static final int wallet_buy_button_place_holder = 2131165245;
        public static final int ymk_findme_not_found = 2131165247;
        public static final int ymk_kilometers_short = 2131165250;
        public static final int ymk_lang = 2131165246;
        public static final int ymk_meters_short = 2131165249;
        public static final int ymk_my_place = 2131165248;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558709;
        public static final int Theme_AppInvite_Preview = 2131558704;
        public static final int Theme_AppInvite_Preview_Base = 2131558703;
        public static final int Theme_IAPTheme = 2131558702;
        public static final int WalletFragmentDefaultButtonTextAppearance = 2131558707;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131558706;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 2131558705;
        public static final int WalletFragmentDefaultStyle = 2131558708;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int CustomWalletTheme_windowTransitionStyle = 0;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 3;
        public static final int WalletFragmentOptions_fragmentStyle = 2;
        public static final int WalletFragmentStyle_buyButtonAppearance = 3;
        public static final int WalletFragmentStyle_buyButtonHeight = 0;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 1;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
        public static final int[] AdsAttrs = {2130772171, 2130772172, 2130772173};
        public static final int[] CustomWalletTheme = {2130772212};
        public static final int[] LoadingImageView = {2130772177, 2130772178, 2130772179};
        public static final int[] MapAttrs = {2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185,
                2130772186, 2130772187, 2130772188, 2130772189, 2130772190, 2130772191, 2130772192, 2130772193,
                2130772194, 2130772195, 2130772196};
        public static final int[] SignInButton = {2130772174, 2130772175, 2130772176};
        public static final int[] WalletFragmentOptions = {2130772197, 2130772198, 2130772199, 2130772200};
        public static final int[] WalletFragmentStyle = {2130772201, 2130772202, 2130772203, 2130772204, 2130772205,
                2130772206, 2130772207, 2130772208, 2130772209, 2130772210, 2130772211};
    }

    public static final class xml {
        public static final int ymk_map_layers = 2131034113;
    }
}
