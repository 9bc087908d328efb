package online.seldavia.widget;

public final class R {
	private R() { /* 常量模板类，不允许实例化 */ }

	public static final class color {
		private color() { /* 常量模板类，不允许实例化 */ }
		public static int accent = 2131034112;
		public static int accent_dark = 2131034113;
		public static int bg = 2131034116;
		public static int body = 2131034117;
		public static int card = 2131034118;
		public static int ghost = 2131034119;
		public static int ic_launcher_bg = 2131034120;
		public static int ink = 2131034121;
		public static int line = 2131034122;
		public static int loading_veil = 2131034123;
		public static int muted = 2131034124;
	}

	public static final class dimen {
		private dimen() { /* 常量模板类，不允许实例化 */ }
		public static int refresh_dot_inset = 2131099670; // dimension
		public static int widget_corner_radius = 2131099671; // dimension
	}

	public static final class drawable {
		private drawable() { /* 常量模板类，不允许实例化 */ }
		public static int bg_birthday_pill = 2131165184;
		public static int bg_btn_ghost = 2131165185;
		public static int bg_btn_primary = 2131165186;
		public static int bg_card = 2131165187;
		public static int bg_refresh_btn = 2131165188;
		public static int bg_refresh_hit = 2131165189;
		public static int bg_settings_orb = 2131165190;
		public static int bg_splash = 2131165191;
		public static int bg_widget_bar = 2131165192;
		public static int bg_widget_fallback = 2131165193;
		public static int ic_bgm_next = 2131165194;
		public static int ic_bgm_pause = 2131165195;
		public static int ic_bgm_play = 2131165196;
		public static int ic_bgm_prev = 2131165197;
		public static int ic_launcher_background = 2131165198;
		public static int ic_refresh = 2131165199;
		public static int ic_settings_gear = 2131165200;
		public static int ic_stat_yujin = 2131165201;
		public static int scrim_bottom = 2131165214;
		public static int widget_preview = 2131165215;
	}

	public static final class id {
		private id() { /* 常量模板类，不允许实例化 */ }
		public static int album_status = 2131230758; // id
		public static int api_meta = 2131230759; // id
		public static int api_status = 2131230760; // id
		public static int api_title = 2131230761; // id
		public static int btn_add_photo = 2131230764; // id
		public static int btn_check_update = 2131230765; // id
		public static int btn_clear_photo = 2131230766; // id
		public static int btn_pick_album = 2131230767; // id
		public static int btn_refresh = 2131230768; // id
		public static int btn_reset_album = 2131230769; // id
		public static int btn_retry = 2131230770; // id
		public static int btn_settings = 2131230771; // id
		public static int error_detail = 2131230774; // id
		public static int error_panel = 2131230775; // id
		public static int error_title = 2131230776; // id
		public static int launchCover = 2131230784; // id
		public static int photo_count = 2131230791; // id
		public static int progress = 2131230792; // id
		public static int type_fancam = 2131230813; // id
		public static int type_group = 2131230814; // id
		public static int type_ins = 2131230815; // id
		public static int type_random = 2131230816; // id
		public static int web = 2131230821; // id
		public static int widget_bar = 2131230822; // id
		public static int widget_birthday = 2131230823; // id
		public static int widget_body = 2131230824; // id
		public static int widget_footer = 2131230825; // id
		public static int widget_meta = 2131230826; // id
		public static int widget_photo = 2131230827; // id
		public static int widget_refresh = 2131230828; // id
		public static int widget_root = 2131230829; // id
		public static int widget_scrim = 2131230830; // id
	}

	public static final class layout {
		private layout() { /* 常量模板类，不允许实例化 */ }
		public static int activity_settings = 2131361792; // layout/activity_settings.xml
		public static int activity_web = 2131361793; // layout/activity_web.xml
		public static int widget_medium = 2131361801; // layout/widget_medium.xml
		public static int widget_small = 2131361802; // layout/widget_small.xml
	}

	public static final class mipmap {
		private mipmap() { /* 常量模板类，不允许实例化 */ }
		public static int ic_launcher = 2131427328;
		public static int ic_launcher_foreground = 2131427329;
		public static int ic_launcher_monochrome = 2131427330;
		public static int ic_launcher_round = 2131427331;
	}

	public static final class string {
		private string() { /* 常量模板类，不允许实例化 */ }
		public static int add_widget_hint = 2131492864; // string/add_widget_hint
		public static int album_hint = 2131492865; // string/album_hint
		public static int album_pick_fail = 2131492866; // string/album_pick_fail
		public static int album_status_counting = 2131492867; // string/album_status_counting
		public static int album_status_default = 2131492868; // string/album_status_default
		public static int album_status_no_perm = 2131492869; // string/album_status_no_perm
		public static int album_status_tree = 2131492870; // string/album_status_tree
		public static int album_status_tree_empty = 2131492871; // string/album_status_tree_empty
		public static int api_cached = 2131492873; // string/api_cached
		public static int api_empty_hint = 2131492874; // string/api_empty_hint
		public static int api_loading = 2131492875; // string/api_loading
		public static int api_no_cache = 2131492876; // string/api_no_cache
		public static int api_offline = 2131492877; // string/api_offline
		public static int api_ok = 2131492878; // string/api_ok
		public static int app_name = 2131492879; // string/app_name
		public static int bgm_channel_desc = 2131492880; // string/bgm_channel_desc
		public static int bgm_channel_name = 2131492881; // string/bgm_channel_name
		public static int bgm_next = 2131492882; // string/bgm_next
		public static int bgm_notif_sub = 2131492883; // string/bgm_notif_sub
		public static int bgm_pause = 2131492884; // string/bgm_pause
		public static int bgm_play = 2131492885; // string/bgm_play
		public static int bgm_prev = 2131492886; // string/bgm_prev
		public static int birthday_countdown = 2131492887; // string/birthday_countdown
		public static int birthday_countdown_small = 2131492888; // string/birthday_countdown_small
		public static int birthday_today = 2131492889; // string/birthday_today
		public static int birthday_today_small = 2131492890; // string/birthday_today_small
		public static int btn_add_photo = 2131492891; // string/btn_add_photo
		public static int btn_check_update = 2131492892; // string/btn_check_update
		public static int btn_clear_photo = 2131492893; // string/btn_clear_photo
		public static int btn_pick_album = 2131492894; // string/btn_pick_album
		public static int btn_refresh = 2131492895; // string/btn_refresh
		public static int btn_reset_album = 2131492896; // string/btn_reset_album
		public static int launch_loading = 2131492897; // string/launch_loading
		public static int notify_channel_reminder = 2131492898; // string/notify_channel_reminder
		public static int offline_copy = 2131492899; // string/offline_copy
		public static int offline_meta = 2131492900; // string/offline_meta
		public static int photo_hint = 2131492901; // string/photo_hint
		public static int section_api = 2131492902; // string/section_api
		public static int section_photo = 2131492903; // string/section_photo
		public static int section_type = 2131492904; // string/section_type
		public static int settings_subtitle = 2131492905; // string/settings_subtitle
		public static int settings_title = 2131492906; // string/settings_title
		public static int type_fancam = 2131492908; // string/type_fancam
		public static int type_ins = 2131492909; // string/type_ins
		public static int type_random = 2131492910; // string/type_random
		public static int update_failed = 2131492911; // string/update_failed
		public static int update_later = 2131492912; // string/update_later
		public static int update_latest = 2131492913; // string/update_latest
		public static int update_msg_default = 2131492914; // string/update_msg_default
		public static int update_now = 2131492915; // string/update_now
		public static int update_title = 2131492916; // string/update_title
		public static int web_download_blob_hint = 2131492917; // string/web_download_blob_hint
		public static int web_download_failed = 2131492918; // string/web_download_failed
		public static int web_download_started = 2131492919; // string/web_download_started
		public static int web_download_unsupported = 2131492920; // string/web_download_unsupported
		public static int web_error_hint = 2131492921; // string/web_error_hint
		public static int web_error_network_title = 2131492922; // string/web_error_network_title
		public static int web_error_retry = 2131492923; // string/web_error_retry
		public static int web_error_ssl_hint = 2131492924; // string/web_error_ssl_hint
		public static int web_error_ssl_title = 2131492925; // string/web_error_ssl_title
		public static int web_error_timeout_title = 2131492926; // string/web_error_timeout_title
		public static int web_exit_hint = 2131492927; // string/web_exit_hint
		public static int web_gear_hidden_hint = 2131492928; // string/web_gear_hidden_hint
		public static int web_no_file_picker = 2131492929; // string/web_no_file_picker
		public static int web_no_handler = 2131492930; // string/web_no_handler
		public static int web_pick_file = 2131492931; // string/web_pick_file
		public static int web_save_as_done = 2131492932; // string/web_save_as_done
		public static int web_save_as_unavailable = 2131492933; // string/web_save_as_unavailable
		public static int web_save_choice_gallery = 2131492934; // string/web_save_choice_gallery
		public static int web_save_choice_pick = 2131492935; // string/web_save_choice_pick
		public static int web_save_choice_title = 2131492936; // string/web_save_choice_title
		public static int web_save_done = 2131492937; // string/web_save_done
		public static int web_save_failed = 2131492938; // string/web_save_failed
		public static int web_save_need_permission = 2131492939; // string/web_save_need_permission
		public static int web_save_started = 2131492940; // string/web_save_started
		public static int web_settings_entry_desc = 2131492941; // string/web_settings_entry_desc
		public static int widget_empty_body = 2131492942; // string/widget_empty_body
		public static int widget_footer_medium = 2131492943; // string/widget_footer_medium
		public static int widget_footer_medium_empty = 2131492944; // string/widget_footer_medium_empty
		public static int widget_footer_medium_otd = 2131492945; // string/widget_footer_medium_otd
		public static int widget_footer_medium_otd_empty = 2131492946; // string/widget_footer_medium_otd_empty
		public static int widget_footer_small = 2131492947; // string/widget_footer_small
		public static int widget_medium_desc = 2131492948; // string/widget_medium_desc
		public static int widget_medium_label = 2131492949; // string/widget_medium_label
		public static int widget_photo_desc = 2131492950; // string/widget_photo_desc
		public static int widget_refresh_desc = 2131492951; // string/widget_refresh_desc
		public static int widget_refresh_no_new = 2131492952; // string/widget_refresh_no_new
		public static int widget_refresh_pinned = 2131492953; // string/widget_refresh_pinned
		public static int widget_small_desc = 2131492954; // string/widget_small_desc
		public static int widget_small_label = 2131492955; // string/widget_small_label
	}

	public static final class style {
		private style() { /* 常量模板类，不允许实例化 */ }
		public static int AppTheme = 2131558400; // style/AppTheme
		public static int AppTheme_Web = 2131558401; // style/AppTheme.Web
		public static int SectionLabel = 2131558402; // style/SectionLabel
	}

	public static final class xml {
		private xml() { /* 常量模板类，不允许实例化 */ }
		public static int widget_medium_info = 2131689472; // xml/widget_medium_info
		public static int widget_small_info = 2131689473; // xml/widget_small_info
	}
}
