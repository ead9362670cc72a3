package sj.videoconverter;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int audio_formats = 2130903040;

    public static int video_formats = 2130903042;
  }

  public static final class attr {
    private attr() {}

    public static int uvv_autoRotation = 2130969899;

    public static int uvv_fitXY = 2130969900;

    public static int uvv_scalable = 2130969901;
  }

  public static final class color {
    private color() {}

    public static int black = 2131099682;

    public static int blue = 2131099683;

    public static int blue_light = 2131099684;

    public static int colorAccent = 2131099703;

    public static int colorPrimary = 2131099704;

    public static int colorPrimaryDark = 2131099705;

    public static int dark_theme_ad = 2131099717;

    public static int dark_theme_color = 2131099718;

    public static int fade_black_color = 2131099771;

    public static int golden_yellow = 2131099784;

    public static int ic_launcher_background = 2131099787;

    public static int lifetime_purchase_color = 2131099788;

    public static int uvv_black = 2131100471;

    public static int uvv_gray = 2131100472;

    public static int uvv_light_gray = 2131100473;

    public static int uvv_titlebar_bg = 2131100474;

    public static int white = 2131100475;

    public static int white_2 = 2131100476;
  }

  public static final class dimen {
    private dimen() {}

    public static int gnt_ad_indicator_height = 2131166070;

    public static int gnt_ad_indicator_text_size = 2131166071;

    public static int gnt_ad_indicator_top_margin = 2131166072;

    public static int gnt_ad_indicator_width = 2131166073;

    public static int gnt_default_margin = 2131166074;

    public static int gnt_no_margin = 2131166079;
  }

  public static final class drawable {
    private drawable() {}

    public static int ad_dialog_ad_label = 2131230840;

    public static int ad_layout_rounded_corner = 2131230841;

    public static int add_watermark_bg = 2131230842;

    public static int arrow_forward = 2131230846;

    public static int arrow_right_icon = 2131230847;

    public static int audio_icon = 2131230848;

    public static int bg_process_icon = 2131230851;

    public static int border_bg = 2131230852;

    public static int border_bg_blue = 2131230853;

    public static int border_bg_orange = 2131230854;

    public static int buttonbg = 2131230863;

    public static int cancel_btn_design = 2131230864;

    public static int circle_bg = 2131230865;

    public static int cirlce_shape = 2131230866;

    public static int close_icon = 2131230867;

    public static int contact_us_icon = 2131230887;

    public static int continue_btn_design = 2131230888;

    public static int converted_media = 2131230889;

    public static int converted_media_bg = 2131230890;

    public static int copy_icon = 2131230891;

    public static int custom_ad_btn_design = 2131230892;

    public static int custom_ad_rounded_corners_shape = 2131230893;

    public static int diamond_2 = 2131230899;

    public static int diamond_white = 2131230900;

    public static int error = 2131230901;

    public static int exit_btn_design = 2131230902;

    public static int gnt_rounded_corners_shape = 2131230983;

    public static int go_back = 2131230984;

    public static int gradient_bg_lifetime_premium = 2131230987;

    public static int gradient_bg_premium = 2131230988;

    public static int gradient_overlay = 2131230989;

    public static int green_tick = 2131230990;

    public static int hourglass_loading2 = 2131230991;

    public static int ic_arrow_forward = 2131230993;

    public static int ic_favorite_border = 2131231002;

    public static int ic_favorite_border_appbar = 2131231003;

    public static int ic_favorite_filled = 2131231004;

    public static int ic_favorite_filled_appbar = 2131231005;

    public static int ic_launcher_background = 2131231007;

    public static int ic_launcher_foreground = 2131231008;

    public static int ic_search = 2131231016;

    public static int ic_wave = 2131231018;

    public static int icon_border_bg = 2131231019;

    public static int img_to_pdf_icon = 2131231020;

    public static int launcher_screen_with_logo = 2131231022;

    public static int layout_bg = 2131231023;

    public static int license_icon = 2131231024;

    public static int more_vert = 2131231046;

    public static int no_ad = 2131231085;

    public static int noti_icon = 2131231086;

    public static int play_btn = 2131231102;

    public static int play_icon = 2131231103;

    public static int privacy_policy_icon = 2131231104;

    public static int quote_lo_bg = 2131231105;

    public static int rainbow_bg = 2131231106;

    public static int rate = 2131231107;

    public static int rate_icon = 2131231108;

    public static int rate_two = 2131231109;

    public static int restore_icon = 2131231110;

    public static int rounded_image_bg = 2131231111;

    public static int rounded_top_corners = 2131231112;

    public static int search_bg = 2131231113;

    public static int settings_icon = 2131231114;

    public static int share = 2131231115;

    public static int small_ad_bg = 2131231116;

    public static int spinner_bg = 2131231117;

    public static int spinner_down_arrow = 2131231118;

    public static int splash_logo = 2131231119;

    public static int status_saver = 2131231120;

    public static int uvv_back_btn = 2131231125;

    public static int uvv_common_ic_loading_icon = 2131231126;

    public static int uvv_itv_player_play = 2131231127;

    public static int uvv_on_error = 2131231128;

    public static int uvv_play_vb_bg = 2131231129;

    public static int uvv_play_vb_bg_progress = 2131231130;

    public static int uvv_player_player_btn = 2131231131;

    public static int uvv_player_scale_btn = 2131231132;

    public static int uvv_progress_rotate = 2131231133;

    public static int uvv_seek_dot = 2131231134;

    public static int uvv_star_play_progress_seek = 2131231135;

    public static int uvv_star_zoom_in = 2131231136;

    public static int uvv_stop_btn = 2131231137;

    public static int uvv_volume_btn = 2131231138;

    public static int video_compressor = 2131231139;

    public static int video_compressor_bg = 2131231140;

    public static int video_con_bg = 2131231141;

    public static int video_converter = 2131231142;

    public static int video_converter_256 = 2131231143;

    public static int video_to_audio = 2131231144;

    public static int video_to_audio_bg = 2131231145;

    public static int watermark_icon = 2131231146;

    public static int watermark_icon_lg = 2131231147;
  }

  public static final class font {
    private font() {}

    public static int light = 2131296256;

    public static int lobster = 2131296257;

    public static int lobster_two_regular = 2131296258;

    public static int open_sans_regular = 2131296259;

    public static int roboto_slab = 2131296261;

    public static int semi_bold = 2131296262;
  }

  public static final class id {
    private id() {}

    public static int adView1 = 2131361879;

    public static int adView_exit = 2131361880;

    public static int adView_vid_proc_act = 2131361881;

    public static int ad_dialog_btn_layout = 2131361882;

    public static int ad_dialog_btn_text = 2131361883;

    public static int ad_dialog_cancel_img = 2131361884;

    public static int ad_dialog_desc = 2131361885;

    public static int ad_dialog_main_logo = 2131361886;

    public static int ad_dialog_title = 2131361887;

    public static int ad_loading_txt = 2131361888;

    public static int ad_view_container1 = 2131361890;

    public static int ad_view_container_converter_activity = 2131361891;

    public static int add_watermark_button = 2131361893;

    public static int add_watermark_button_layout = 2131361894;

    public static int animation_view_vid_proc_act = 2131361904;

    public static int app_logo_start_app = 2131361907;

    public static int appbar = 2131361908;

    public static int arrow_icon1 = 2131361910;

    public static int arrow_icon2 = 2131361911;

    public static int arrow_icon3 = 2131361912;

    public static int arrow_icon4 = 2131361913;

    public static int arrow_icon5 = 2131361914;

    public static int audio_play_playthumbnail = 2131361917;

    public static int back_btn = 2131361924;

    public static int background_process_setting_btn = 2131361926;

    public static int btnCancel = 2131361945;

    public static int btnExit = 2131361946;

    public static int buttonBar = 2131361948;

    public static int cancelButton = 2131361952;

    public static int cancel_bg_process_permission_btn = 2131361954;

    public static int cancel_btn = 2131361955;

    public static int center_play_btn = 2131361962;

    public static int close_dialog_img = 2131361975;

    public static int close_img_vid_proc_act = 2131361976;

    public static int compressed_video_list = 2131361980;

    public static int contactus_icon_img = 2131361983;

    public static int contactus_settings = 2131361984;

    public static int continue_background_process_btn = 2131361989;

    public static int continue_btn = 2131361990;

    public static int continue_btn_start_app = 2131361991;

    public static int control_layout = 2131361993;

    public static int convert_button = 2131361994;

    public static int converted_media_layout = 2131361995;

    public static int converted_media_layout_card = 2131361996;

    public static int coverted_video_list = 2131362000;

    public static int coverted_video_list_watermark = 2131362001;

    public static int custom_ad = 2131362007;

    public static int custom_ad_btn = 2131362008;

    public static int custom_ad_btn_vid_proc_act = 2131362009;

    public static int custom_ad_desc = 2131362010;

    public static int custom_ad_desc_vid_proc_act = 2131362011;

    public static int custom_ad_layout = 2131362012;

    public static int custom_ad_layout_vid_proc_act = 2131362013;

    public static int custom_ad_main_logo = 2131362014;

    public static int custom_ad_main_logo_vid_proc_act = 2131362015;

    public static int custom_ad_notification_view = 2131362016;

    public static int custom_ad_notification_view_vid_proc_act = 2131362017;

    public static int custom_ad_title = 2131362018;

    public static int custom_ad_title_vid_proc_act = 2131362019;

    public static int custom_dia_lin_la = 2131362020;

    public static int custom_toolbar = 2131362021;

    public static int daily_quote_author_txt = 2131362023;

    public static int daily_quote_copy_image_btn = 2131362024;

    public static int daily_quote_layout = 2131362025;

    public static int daily_quote_layout_card = 2131362026;

    public static int daily_quote_main_txt = 2131362027;

    public static int daily_quote_title = 2131362028;

    public static int delete_item = 2131362035;

    public static int duration = 2131362061;

    public static int enable_bg_process_btn = 2131362071;

    public static int enable_bg_process_desc = 2131362072;

    public static int enable_bg_process_title_txt = 2131362073;

    public static int error_layout = 2131362080;

    public static int error_msg = 2131362081;

    public static int error_text = 2131362082;

    public static int exit_app_btns_layout = 2131362085;

    public static int exit_app_label_txt = 2131362086;

    public static int exit_app_title = 2131362087;

    public static int fade_black_color_layout = 2131362140;

    public static int favoriteButton = 2131362141;

    public static int favourite_img_appbar = 2131362142;

    public static int file_name = 2131362143;

    public static int file_name_edit = 2131362144;

    public static int file_name_label = 2131362145;

    public static int file_name_label_watermark = 2131362146;

    public static int file_name_layout = 2131362147;

    public static int file_name_layout_card = 2131362148;

    public static int file_name_layout_card_watermark = 2131362149;

    public static int file_name_layout_watermark = 2131362150;

    public static int file_name_watermark = 2131362151;

    public static int file_path = 2131362152;

    public static int file_path_label = 2131362153;

    public static int file_path_layout = 2131362154;

    public static int file_path_layout_card = 2131362155;

    public static int gameImage = 2131362175;

    public static int gameTitle = 2131362176;

    public static int game_title_textview = 2131362177;

    public static int gamesRecyclerView = 2131362178;

    public static int games_activity_appbar = 2131362179;

    public static int games_activity_goback = 2131362180;

    public static int games_appbar_title = 2131362181;

    public static int games_loading_progress = 2131362182;

    public static int go_premium_appbar = 2131362186;

    public static int go_premium_appbar_layout = 2131362187;

    public static int go_premium_dia_btn = 2131362188;

    public static int go_premium_goback = 2131362189;

    public static int go_premium_goback_restore = 2131362190;

    public static int go_premium_progress = 2131362191;

    public static int go_premium_subscription_layout = 2131362192;

    public static int grant_per_txt = 2131362194;

    public static int has_played = 2131362201;

    public static int horizontalGamesRecyclerView = 2131362210;

    public static int icon1 = 2131362213;

    public static int icon11 = 2131362214;

    public static int icon2 = 2131362215;

    public static int icon22 = 2131362216;

    public static int icon3 = 2131362217;

    public static int icon33 = 2131362218;

    public static int icon4 = 2131362219;

    public static int items_view = 2131362235;

    public static int key_features_lo = 2131362238;

    public static int later_dia_txt = 2131362240;

    public static int license = 2131362245;

    public static int license_icon_img = 2131362246;

    public static int license_settings = 2131362247;

    public static int lifetime_remove_lo = 2131362248;

    public static int lifetime_remove_lo_card = 2131362249;

    public static int lifetime_remove_price_txt = 2131362250;

    public static int lifetime_remove_purchased_txt = 2131362251;

    public static int linear_layout1 = 2131362256;

    public static int linear_layout2 = 2131362257;

    public static int linear_layout_for_gone_vid_proc_act = 2131362258;

    public static int loading_layout = 2131362261;

    public static int loading_progress_label = 2131362262;

    public static int loading_text = 2131362263;

    public static int main_layout = 2131362266;

    public static int manage_purchase = 2131362267;

    public static int media_controller = 2131362294;

    public static int media_controller_watermark = 2131362296;

    public static int media_controller_your_video = 2131362297;

    public static int minimize_app_info_text = 2131362302;

    public static int moreButton = 2131362309;

    public static int moreText = 2131362310;

    public static int more_opt_img = 2131362311;

    public static int native_ad_medium_template = 2131362337;

    public static int native_ad_small_template = 2131362338;

    public static int native_ad_template_layout = 2131362339;

    public static int no_audios_label = 2131362353;

    public static int no_compressed_videos_label = 2131362354;

    public static int no_converted_videos_label = 2131362355;

    public static int no_converted_videos_label_watermark = 2131362356;

    public static int number_progress = 2131362363;

    public static int number_progress_time = 2131362364;

    public static int number_progress_time_vid_proc_act = 2131362365;

    public static int number_progress_vid_proc_act = 2131362366;

    public static int option_one = 2131362388;

    public static int option_two = 2131362389;

    public static int overlayLayout = 2131362392;

    public static int per_one_month_lo = 2131362404;

    public static int per_one_month_lo_card = 2131362405;

    public static int per_one_month_price_txt = 2131362406;

    public static int per_one_month_purchased_txt = 2131362407;

    public static int per_one_month_txt = 2131362408;

    public static int per_one_week_lo = 2131362409;

    public static int per_one_week_lo_card = 2131362410;

    public static int per_one_week_price_txt = 2131362411;

    public static int per_one_week_purchased_txt = 2131362412;

    public static int per_one_week_txt = 2131362413;

    public static int per_required_txt = 2131362414;

    public static int permission_desc = 2131362416;

    public static int playButton = 2131362418;

    public static int playButtonFromTop7 = 2131362419;

    public static int playGameButton = 2131362420;

    public static int play_button = 2131362421;

    public static int play_button_watermark = 2131362422;

    public static int play_button_your_video = 2131362423;

    public static int play_playthumbnail = 2131362424;

    public static int play_video_file_btn_vid_proc_act = 2131362425;

    public static int premium_app_img = 2131362429;

    public static int premium_desc = 2131362430;

    public static int premium_dia_cancel_img = 2131362431;

    public static int premium_dia_go_prem_layout = 2131362432;

    public static int premium_dia_watch_ad_layout = 2131362433;

    public static int premium_no_ad_icon_img = 2131362434;

    public static int premium_no_ad_settings = 2131362435;

    public static int premium_required_txt = 2131362436;

    public static int preview_video_button = 2131362438;

    public static int privacy_policy = 2131362440;

    public static int privacy_policy_icon_img = 2131362441;

    public static int privacy_policy_settings = 2131362442;

    public static int progress_bar_games_activity = 2131362443;

    public static int progress_label = 2131362446;

    public static int progress_label_vid_proc_act = 2131362447;

    public static int progress_start_app = 2131362448;

    public static int radio_bottom_left = 2131362450;

    public static int radio_bottom_right = 2131362451;

    public static int radio_center = 2131362452;

    public static int radio_fast_type = 2131362453;

    public static int radio_slow_type = 2131362454;

    public static int radio_top_left = 2131362455;

    public static int radio_top_right = 2131362456;

    public static int rate_app_img = 2131362457;

    public static int remove_ads_txt_layout = 2131362461;

    public static int restore_purchase_lo = 2131362464;

    public static int roundcornerframelayout = 2131362471;

    public static int save_as_text = 2131362475;

    public static int save_btn = 2131362476;

    public static int save_your_time_txt_layout = 2131362479;

    public static int saved_path_info_txt = 2131362480;

    public static int scale_button = 2131362483;

    public static int searchBar = 2131362490;

    public static int seekbar = 2131362502;

    public static int select_format = 2131362504;

    public static int select_format_for_compress = 2131362505;

    public static int select_format_for_compress_label = 2131362506;

    public static int select_format_for_compress_layout = 2131362507;

    public static int select_format_for_compress_layout_card = 2131362508;

    public static int select_format_label = 2131362509;

    public static int select_format_label_watermark = 2131362510;

    public static int select_format_layout = 2131362511;

    public static int select_format_layout_card = 2131362512;

    public static int select_format_layout_card_watermark = 2131362513;

    public static int select_format_layout_watermark = 2131362514;

    public static int select_format_spinner_watermark = 2131362515;

    public static int select_quality_radio_group = 2131362516;

    public static int select_quality_radio_group_LL = 2131362517;

    public static int select_watermark_img_btn = 2131362518;

    public static int select_watermark_img_card = 2131362519;

    public static int select_watermark_img_label_watermark = 2131362520;

    public static int select_watermark_img_layout = 2131362521;

    public static int settings_appbar = 2131362524;

    public static int settings_goback = 2131362525;

    public static int share_app_img = 2131362526;

    public static int share_item = 2131362527;

    public static int simple_progress_bar = 2131362534;

    public static int simple_progress_bar_vid_proc_act = 2131362535;

    public static int small_ad_ad_label = 2131362540;

    public static int small_ad_arrow_icon = 2131362541;

    public static int small_ad_image = 2131362542;

    public static int small_ad_layout = 2131362543;

    public static int small_ad_layout_card = 2131362544;

    public static int small_ad_li_layout = 2131362545;

    public static int small_ad_txt = 2131362546;

    public static int stateProgressBar = 2131362570;

    public static int stopButton = 2131362575;

    public static int story_saver_custom_ad_desc = 2131362576;

    public static int success_btns_layout = 2131362580;

    public static int tabs = 2131362584;

    public static int textViewOptions = 2131362607;

    public static int thumbnail = 2131362618;

    public static int timerEndView = 2131362620;

    public static int timerStartView = 2131362621;

    public static int timerViewLayout = 2131362622;

    public static int title = 2131362623;

    public static int title_part = 2131362625;

    public static int toolbar = 2131362628;

    public static int toolbar_appname = 2131362629;

    public static int transparency_image_view = 2131362643;

    public static int transparency_range = 2131362644;

    public static int turn_button = 2131362646;

    public static int video_compressor_from_dialog = 2131362654;

    public static int video_compressor_layout = 2131362655;

    public static int video_compressor_layout_card = 2131362656;

    public static int video_converter_from_dialog = 2131362657;

    public static int video_converter_layout = 2131362658;

    public static int video_converter_layout_card = 2131362659;

    public static int video_player_layout = 2131362661;

    public static int video_player_layout_your_video = 2131362662;

    public static int video_player_watermark_layout = 2131362663;

    public static int video_thumbnail = 2131362664;

    public static int video_thumbnail_your_video = 2131362665;

    public static int video_to_audio_converter_layout = 2131362666;

    public static int video_to_audio_converter_layout_card = 2131362667;

    public static int video_to_audio_from_dialog = 2131362668;

    public static int video_to_audio_list = 2131362669;

    public static int video_view = 2131362670;

    public static int video_view_one = 2131362671;

    public static int video_view_watermark = 2131362672;

    public static int video_view_your_video = 2131362673;

    public static int video_watermark_icon = 2131362674;

    public static int video_watermark_icon_from_dialog = 2131362675;

    public static int video_watermark_layout = 2131362676;

    public static int video_watermark_layout_card = 2131362677;

    public static int video_watermark_layout_from_dialog = 2131362678;

    public static int video_watermark_thumbnail = 2131362679;

    public static int viewpager = 2131362687;

    public static int watermark_card_opacity = 2131362690;

    public static int watermark_card_size = 2131362691;

    public static int watermark_img = 2131362692;

    public static int watermark_position_card = 2131362693;

    public static int watermark_position_label = 2131362694;

    public static int watermark_size_range = 2131362695;
  }

  public static final class layout {
    private layout() {}

    public static int activity_add_watermark = 2131558428;

    public static int activity_converted_media = 2131558429;

    public static int activity_games = 2131558430;

    public static int activity_go_premium = 2131558431;

    public static int activity_main = 2131558432;

    public static int activity_settings = 2131558433;

    public static int activity_start_application = 2131558434;

    public static int activity_video_converter = 2131558435;

    public static int activity_video_player = 2131558436;

    public static int activity_video_processing = 2131558437;

    public static int ad_dialog = 2131558438;

    public static int adloading_dialog = 2131558439;

    public static int audio_playback_dialog = 2131558441;

    public static int battery_opt_permission_dia = 2131558442;

    public static int choose_action_dialog = 2131558445;

    public static int compressed_videos_fragment = 2131558446;

    public static int converted_videos_fragment = 2131558447;

    public static int custom_dia = 2131558448;

    public static int error_view = 2131558465;

    public static int game_item = 2131558477;

    public static int item_game_horizontal = 2131558482;

    public static int item_more_button = 2131558483;

    public static int loding_progress_layout = 2131558485;

    public static int number_progress_layout = 2131558552;

    public static int options_for_file_picker = 2131558554;

    public static int permission_dia = 2131558555;

    public static int save_file_dialog = 2131558556;

    public static int saved_videos_view_layout = 2131558557;

    public static int uvv_on_error_layout = 2131558562;

    public static int uvv_on_loading_layout = 2131558563;

    public static int uvv_player_controller = 2131558564;

    public static int video_file_details_dia = 2131558565;

    public static int video_to_audio_fragment = 2131558566;

    public static int watch_ad_go_premium_dialog = 2131558567;

    public static int watermark_videos_fragment = 2131558568;
  }

  public static final class menu {
    private menu() {}

    public static int list_menu = 2131689472;

    public static int main_menu = 2131689473;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_background = 2131755009;

    public static int ic_launcher_foreground = 2131755010;

    public static int ic_launcher_round = 2131755011;
  }

  public static final class raw {
    private raw() {}

    public static int success_json = 2131886134;

    public static int video_processing_json = 2131886135;
  }

  public static final class string {
    private string() {}

    public static int action_settings = 2131951643;

    public static int adUnit_appId = 2131951644;

    public static int already_active = 2131951645;

    public static int another_option = 2131951647;

    public static int app_name = 2131951648;

    public static int app_start_interstitial_adUnit = 2131951649;

    public static int banner_adUnit = 2131951651;

    public static int banner_exit_adUnit = 2131951652;

    public static int cancel_label = 2131951666;

    public static int choose_any_one_option_for_selecting_video_file = 2131951670;

    public static int choose_option = 2131951671;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131951673;

    public static int continue_txt = 2131951692;

    public static int convert_btn_label = 2131951693;

    public static int converted_media = 2131951694;

    public static int converted_media_menu = 2131951695;

    public static int converting = 2131951696;

    public static int default_web_client_id = 2131951698;

    public static int error_on_getting_file_path = 2131951701;

    public static int error_on_restoring_purchases = 2131951702;

    public static int file_name = 2131951763;

    public static int file_provider_authority = 2131951764;

    public static int firebase_database_url = 2131951765;

    public static int gcm_defaultSenderId = 2131951766;

    public static int go_premium_no_ads_text = 2131951767;

    public static int google_api_key = 2131951768;

    public static int google_app_id = 2131951769;

    public static int google_crash_reporting_api_key = 2131951770;

    public static int google_storage_bucket = 2131951771;

    public static int interstitial_adUnit = 2131951774;

    public static int license = 2131951776;

    public static int lifetime_purchase_text = 2131951777;

    public static int loading_ad = 2131951778;

    public static int loding_ad = 2131951779;

    public static int manage_purchases_text = 2131951796;

    public static int month_text = 2131951819;

    public static int no_audio_files_label = 2131951885;

    public static int no_compressed_videos_label = 2131951886;

    public static int no_converted_videos_label = 2131951887;

    public static int one_month_text = 2131951899;

    public static int option_1 = 2131951900;

    public static int option_2 = 2131951901;

    public static int permission_required_desc_for_R = 2131951907;

    public static int permission_required_desc_one = 2131951908;

    public static int permission_required_desc_two = 2131951909;

    public static int permission_required_title = 2131951910;

    public static int please_wait_label = 2131951911;

    public static int price_text = 2131951912;

    public static int privacy_policy = 2131951913;

    public static int project_id = 2131951914;

    public static int purchase_only_one_time_text = 2131951915;

    public static int purchased_text = 2131951916;

    public static int purchases_restored_successfully = 2131951917;

    public static int rate_app = 2131951918;

    public static int remove_ad_for_lifetime = 2131951919;

    public static int remove_full_screen_ads = 2131951920;

    public static int restore_purchase_text = 2131951921;

    public static int restoring_purchases_text = 2131951922;

    public static int rewarded_video_adUnit = 2131951923;

    public static int rewarded_video_adUnit_for_edit = 2131951924;

    public static int save = 2131951932;

    public static int save_as = 2131951933;

    public static int share_app = 2131951938;

    public static int subscription_details = 2131951942;

    public static int subscriptions_text = 2131951943;

    public static int success_text = 2131951944;

    public static int three_months_text = 2131951945;

    public static int timer_format = 2131951946;

    public static int video_compressor = 2131951947;

    public static int video_converter = 2131951948;

    public static int video_splitter = 2131951949;

    public static int video_to_audio = 2131951950;

    public static int watch_video_ad_desc = 2131951951;

    public static int watch_video_ad_title = 2131951952;

    public static int watch_video_ad_to_remove_ads_for_30_minutes = 2131951953;

    public static int watch_video_ad_to_split_more_than_30_desc = 2131951954;

    public static int week_text = 2131951956;

    public static int you_can_also_share_video_file_from_your_gallary_or_file_manager_to_this_video_splitter_app = 2131951957;

    public static int your_video_txt = 2131951958;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017163;

    public static int NoActionBarTheme = 2132017495;

    public static int SplashTheme = 2132017647;

    public static int Universal_Widget_ProgressBar = 2132017994;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] UniversalMediaController = {2130969901};

    public static int UniversalMediaController_uvv_scalable = 0;

    public static int[] UniversalVideoView = {2130969899, 2130969900};

    public static int UniversalVideoView_uvv_autoRotation = 0;

    public static int UniversalVideoView_uvv_fitXY = 1;
  }

  public static final class xml {
    private xml() {}

    public static int file_provider_path = 2132148225;
  }
}
