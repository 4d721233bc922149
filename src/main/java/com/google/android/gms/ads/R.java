package com.google.android.gms.ads;

public final class R {
    public static final class styleable {
        public static final int[] AdsAttrs;
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs;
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

        static {
            AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
            LoadingImageView = new int[]{R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
            MapAttrs = new int[]{R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.liteMode, R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop, R.attr.uiMapToolbar};
        }
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131755197;
    }

    public static final class string {
        public static final int accept = 2131689488;
        public static final int common_android_wear_notification_needs_update_text = 2131689497;
        public static final int common_android_wear_update_text = 2131689498;
        public static final int common_android_wear_update_title = 2131689499;
        public static final int common_google_play_services_enable_button = 2131689500;
        public static final int common_google_play_services_enable_text = 2131689501;
        public static final int common_google_play_services_enable_title = 2131689502;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131689503;
        public static final int common_google_play_services_install_button = 2131689504;
        public static final int common_google_play_services_install_text_phone = 2131689505;
        public static final int common_google_play_services_install_text_tablet = 2131689506;
        public static final int common_google_play_services_install_title = 2131689507;
        public static final int common_google_play_services_invalid_account_text = 2131689508;
        public static final int common_google_play_services_invalid_account_title = 2131689509;
        public static final int common_google_play_services_needs_enabling_title = 2131689510;
        public static final int common_google_play_services_network_error_text = 2131689511;
        public static final int common_google_play_services_network_error_title = 2131689512;
        public static final int common_google_play_services_notification_needs_installation_title = 2131689513;
        public static final int common_google_play_services_notification_needs_update_title = 2131689514;
        public static final int common_google_play_services_notification_ticker = 2131689515;
        public static final int common_google_play_services_unknown_issue = 2131689516;
        public static final int common_google_play_services_unsupported_text = 2131689517;
        public static final int common_google_play_services_unsupported_title = 2131689518;
        public static final int common_google_play_services_update_button = 2131689519;
        public static final int common_google_play_services_update_text = 2131689520;
        public static final int common_google_play_services_update_title = 2131689521;
        public static final int common_open_on_phone = 2131689522;
        public static final int common_signin_button_text = 2131689523;
        public static final int common_signin_button_text_long = 2131689524;
        public static final int create_calendar_message = 2131689525;
        public static final int create_calendar_title = 2131689526;
        public static final int decline = 2131689528;
        public static final int store_picture_message = 2131689634;
        public static final int store_picture_title = 2131689635;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165185;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558404;
    }

    public static final class id {
        public static final int adjust_height = 2131492891;
        public static final int adjust_width = 2131492892;
        public static final int hybrid = 2131492893;
        public static final int none = 2131492878;
        public static final int normal = 2131492874;
        public static final int satellite = 2131492894;
        public static final int terrain = 2131492895;
        public static final int wrap_content = 2131492903;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837557;
        public static final int common_ic_googleplayservices = 2130837558;
        public static final int common_signin_btn_icon_dark = 2130837559;
        public static final int common_signin_btn_icon_disabled_dark = 2130837560;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837561;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837562;
        public static final int common_signin_btn_icon_disabled_light = 2130837563;
        public static final int common_signin_btn_icon_focus_dark = 2130837564;
        public static final int common_signin_btn_icon_focus_light = 2130837565;
        public static final int common_signin_btn_icon_light = 2130837566;
        public static final int common_signin_btn_icon_normal_dark = 2130837567;
        public static final int common_signin_btn_icon_normal_light = 2130837568;
        public static final int common_signin_btn_icon_pressed_dark = 2130837569;
        public static final int common_signin_btn_icon_pressed_light = 2130837570;
        public static final int common_signin_btn_text_dark = 2130837571;
        public static final int common_signin_btn_text_disabled_dark = 2130837572;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837573;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837574;
        public static final int common_signin_btn_text_disabled_light = 2130837575;
        public static final int common_signin_btn_text_focus_dark = 2130837576;
        public static final int common_signin_btn_text_focus_light = 2130837577;
        public static final int common_signin_btn_text_light = 2130837578;
        public static final int common_signin_btn_text_normal_dark = 2130837579;
        public static final int common_signin_btn_text_normal_light = 2130837580;
        public static final int common_signin_btn_text_pressed_dark = 2130837581;
        public static final int common_signin_btn_text_pressed_light = 2130837582;
        public static final int ic_plusone_medium_off_client = 2130837589;
        public static final int ic_plusone_small_off_client = 2130837590;
        public static final int ic_plusone_standard_off_client = 2130837591;
        public static final int ic_plusone_tall_off_client = 2130837592;
        public static final int powered_by_google_dark = 2130837611;
        public static final int powered_by_google_light = 2130837612;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131361814;
        public static final int common_signin_btn_dark_text_default = 2131361815;
        public static final int common_signin_btn_dark_text_disabled = 2131361816;
        public static final int common_signin_btn_dark_text_focused = 2131361817;
        public static final int common_signin_btn_dark_text_pressed = 2131361818;
        public static final int common_signin_btn_default_background = 2131361819;
        public static final int common_signin_btn_light_text_default = 2131361820;
        public static final int common_signin_btn_light_text_disabled = 2131361821;
        public static final int common_signin_btn_light_text_focused = 2131361822;
        public static final int common_signin_btn_light_text_pressed = 2131361823;
        public static final int common_signin_btn_text_dark = 2131361878;
        public static final int common_signin_btn_text_light = 2131361879;
    }

    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
        public static final int cameraBearing = 2130772021;
        public static final int cameraTargetLat = 2130772022;
        public static final int cameraTargetLng = 2130772023;
        public static final int cameraTilt = 2130772024;
        public static final int cameraZoom = 2130772025;
        public static final int circleCrop = 2130772019;
        public static final int imageAspectRatio = 2130772018;
        public static final int imageAspectRatioAdjust = 2130772017;
        public static final int liteMode = 2130772026;
        public static final int mapType = 2130772020;
        public static final int uiCompass = 2130772027;
        public static final int uiMapToolbar = 2130772035;
        public static final int uiRotateGestures = 2130772028;
        public static final int uiScrollGestures = 2130772029;
        public static final int uiTiltGestures = 2130772030;
        public static final int uiZoomControls = 2130772031;
        public static final int uiZoomGestures = 2130772032;
        public static final int useViewLifecycle = 2130772033;
        public static final int zOrderOnTop = 2130772034;
    }
}
