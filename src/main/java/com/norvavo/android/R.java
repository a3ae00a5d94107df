package com.norvavo.android;

public final class R {
	public static final class layout {
		public static final int applause_cycleslistheader = 0x7f03001c;
		public static final int applause_dialog_generic = 0x7f03001d;
		public static final int applause_feedback = 0x7f03001e;
		public static final int applause_login = 0x7f03001f;
		public static final int applause_overlay = 0x7f030020;
		public static final int applause_problem = 0x7f030021;
		public static final int applause_report = 0x7f030022;
		public static final int applause_testcycle = 0x7f030023;
		public static final int applause_testcycles = 0x7f030024;
		public static final int applause_user = 0x7f030025;
	}

	public static final class drawable {
		public static final int applause_addscreenshot_button = 0x7f02005e;
		public static final int applause_anonymouslogin_button = 0x7f02005f;
		public static final int applause_avatar = 0x7f020060;
		public static final int applause_avatar_mask = 0x7f020061;
		public static final int applause_avatar_mask_focused = 0x7f020062;
		public static final int applause_avatar_mask_selector = 0x7f020063;
		public static final int applause_blue_ratingbar = 0x7f020064;
		public static final int applause_btn_check_off_focused_holo_dark = 0x7f020065;
		public static final int applause_btn_check_off_holo_dark = 0x7f020066;
		public static final int applause_btn_check_off_pressed_holo_dark = 0x7f020067;
		public static final int applause_btn_check_on_focused_holo_dark = 0x7f020068;
		public static final int applause_btn_check_on_holo_dark = 0x7f020069;
		public static final int applause_btn_check_on_pressed_holo_dark = 0x7f02006a;
		public static final int applause_bug_icon = 0x7f02006b;
		public static final int applause_button = 0x7f02006c;
		public static final int applause_button_highlight = 0x7f02006d;
		public static final int applause_checkbox = 0x7f02006e;
		public static final int applause_eraser_icon = 0x7f02006f;
		public static final int applause_feedback_icon = 0x7f020070;
		public static final int applause_gallery_img = 0x7f020071;
		public static final int applause_gallery_img_focused = 0x7f020072;
		public static final int applause_gallery_img_normal = 0x7f020073;
		public static final int applause_gallery_img_pressed = 0x7f020074;
		public static final int applause_gallery_next = 0x7f020075;
		public static final int applause_ic_warn = 0x7f020076;
		public static final int applause_pencil_icon = 0x7f020077;
		public static final int applause_report_new = 0x7f020078;
		public static final int applause_spray_icon = 0x7f020079;
		public static final int applause_star = 0x7f02007a;
		public static final int applause_star_active = 0x7f02007b;
		public static final int applause_star_normal = 0x7f02007c;
		public static final int applause_star_pressed = 0x7f02007d;
		public static final int applause_textbox = 0x7f02007e;
		public static final int applause_textbox_focused = 0x7f02007f;
		public static final int applause_textbox_normal = 0x7f020080;
		public static final int applause_tick_icon = 0x7f020081;
		public static final int applause_users_list_item_background_selector = 0x7f020082;
	}

	public static final class color {
		public static final int applause_add_screenshot_color = 0x7f0b0003;
		public static final int applause_add_screenshot_color_pressed = 0x7f0b0004;
		public static final int applause_anonymous_login = 0x7f0b0005;
		public static final int applause_anonymous_login_pressed = 0x7f0b0006;
		public static final int applause_bar_background_color = 0x7f0b0007;
		public static final int applause_content_ondark_text_color = 0x7f0b0008;
		public static final int applause_content_text_color = 0x7f0b0009;
		public static final int applause_desktop_background_color = 0x7f0b000a;
		public static final int applause_emphasize_color = 0x7f0b000b;
		public static final int applause_gray_background_color = 0x7f0b000c;
		public static final int applause_header2_text_color = 0x7f0b000d;
		public static final int applause_text_secondary = 0x7f0b000e;
		public static final int applause_transparent = 0x7f0b000f;
		public static final int applause_turquoise = 0x7f0b0010;
		public static final int applause_turquoise_pressed = 0x7f0b0011;
		public static final int applause_white = 0x7f0b0012;
	}

	public static final class id {
		public static final int applause_feedback_btn_next = 0x7f0c0064;
		public static final int applause_feedback_header_title = 0x7f0c0063;
		public static final int applause_feedback_include_screenshot_check_box = 0x7f0c0069;
		public static final int applause_feedback_message_edit = 0x7f0c0065;
		public static final int applause_feedback_rating_bar = 0x7f0c0066;
		public static final int applause_feedback_screenshot = 0x7f0c0068;
		public static final int applause_feedback_screenshots_layout = 0x7f0c0067;
		public static final int applause_generic_dialog_body = 0x7f0c0060;
		public static final int applause_generic_dialog_negative_btn = 0x7f0c0062;
		public static final int applause_generic_dialog_positive_btn = 0x7f0c0061;
		public static final int applause_generic_dialog_title = 0x7f0c005f;
		public static final int applause_include_screenshot_text = 0x7f0c006a;
		public static final int applause_login_app_version = 0x7f0c006d;
		public static final int applause_login_btn_anon_login = 0x7f0c0073;
		public static final int applause_login_btn_login = 0x7f0c0072;
		public static final int applause_login_email_edit = 0x7f0c0070;
		public static final int applause_login_header_title = 0x7f0c006c;
		public static final int applause_login_layouts_flipper = 0x7f0c006e;
		public static final int applause_login_password_edit = 0x7f0c0071;
		public static final int applause_login_users_list = 0x7f0c006f;
		public static final int applause_overlay = 0x7f0c0074;
		public static final int applause_overlay_eraser = 0x7f0c0078;
		public static final int applause_overlay_go_report = 0x7f0c0076;
		public static final int applause_overlay_header = 0x7f0c0075;
		public static final int applause_overlay_pencil = 0x7f0c0079;
		public static final int applause_overlay_spray = 0x7f0c007a;
		public static final int applause_overlay_toolbar = 0x7f0c0077;
		public static final int applause_problem_btn_next = 0x7f0c007b;
		public static final int applause_problem_horizontal_scroll_view = 0x7f0c007f;
		public static final int applause_problem_hsv_content = 0x7f0c0080;
		public static final int applause_problem_includes_screen = 0x7f0c007d;
		public static final int applause_problem_message_edit = 0x7f0c007c;
		public static final int applause_problem_next = 0x7f0c0081;
		public static final int applause_problem_screenshots_layout = 0x7f0c007e;
		public static final int applause_report_dialog_bug = 0x7f0c0082;
		public static final int applause_report_dialog_feedback = 0x7f0c0083;
		public static final int applause_screenshot_preview = 0x7f0c006b;
		public static final int applause_test_cycle_user_name = 0x7f0c0084;
		public static final int applause_test_cycles_app_version = 0x7f0c0086;
		public static final int applause_test_cycles_email_edit = 0x7f0c0089;
		public static final int applause_test_cycles_header_title = 0x7f0c0085;
		public static final int applause_test_cycles_layouts_flipper = 0x7f0c0087;
		public static final int applause_test_cycles_select_cycle_btn = 0x7f0c008a;
		public static final int applause_testcycles_users_list = 0x7f0c0088;
		public static final int applause_user_avatar = 0x7f0c008b;
		public static final int applause_user_name = 0x7f0c008c;
	}

	public static final class string {
		public static final int applause_add_a_comment = 0x7f060014;
		public static final int applause_feedback_desc = 0x7f060015;
		public static final int applause_feedback_no_rating_store = 0x7f060016;
		public static final int applause_feedback_toast_no_rating = 0x7f060017;
		public static final int applause_give_feedback = 0x7f060018;
		public static final int applause_include_screenshot = 0x7f060019;
		public static final int applause_login_anon_login_button = 0x7f06001a;
		public static final int applause_login_app_version = 0x7f06001b;
		public static final int applause_login_failed = 0x7f06001c;
		public static final int applause_login_identifyProgress = 0x7f06001d;
		public static final int applause_login_login_button = 0x7f06001e;
		public static final int applause_login_progress = 0x7f06001f;
		public static final int applause_login_quick_login_hint = 0x7f060020;
		public static final int applause_login_title = 0x7f060021;
		public static final int applause_login_wrong_credentials = 0x7f060022;
		public static final int applause_notification_text_login = 0x7f060023;
		public static final int applause_notification_text_report = 0x7f060024;
		public static final int applause_notification_update_text = 0x7f060025;
		public static final int applause_notification_update_ticker = 0x7f060026;
		public static final int applause_notification_update_title = 0x7f060027;
		public static final int applause_problem_desc = 0x7f060028;
		public static final int applause_problem_hint = 0x7f060029;
		public static final int applause_problem_includes = 0x7f06002a;
		public static final int applause_problem_toast_no_message = 0x7f06002b;
		public static final int applause_rate_this_application = 0x7f06002c;
		public static final int applause_report_a_bug = 0x7f06002d;
		public static final int applause_select_test_cycle_desc = 0x7f06002e;
		public static final int applause_send_screenshot_desc = 0x7f06002f;
		public static final int applause_test_cycle_hint = 0x7f060030;
		public static final int applause_test_cycles_hint = 0x7f060031;
		public static final int applause_test_cycles_manual = 0x7f060032;
		public static final int applause_test_cycles_title = 0x7f060033;
		public static final int applause_toast_application_blocked = 0x7f060034;
		public static final int applause_toast_application_inactive = 0x7f060035;
		public static final int applause_toast_bad_application = 0x7f060036;
		public static final int applause_toast_bad_credentials = 0x7f060037;
		public static final int applause_toast_first_run = 0x7f060038;
		public static final int applause_toast_mandatory_update = 0x7f060039;
		public static final int applause_toast_recommended_update = 0x7f06003a;
		public static final int applause_toast_too_many_devices = 0x7f06003b;
		public static final int applause_toast_unknown_recommended_update = 0x7f06003c;
	}

	public static final class style {
		public static final int applause_alert_dialog = 0x7f090096;
		public static final int applause_blue_rating_bar = 0x7f090097;
		public static final int applause_dialog = 0x7f090098;
	}
}
