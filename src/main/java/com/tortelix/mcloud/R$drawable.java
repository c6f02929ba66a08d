package com.tortelix.mcloud;

/**
 * Holds the integer IDs of the app's drawable resources, one constant per resource name. Each
 * value follows the platform layout 0xPPTTEEEE: package byte 0x7f, type byte 0x08 shared by every
 * field here, and a 16-bit entry index. The fields are static final compile-time constants, so any
 * class that reads them gets the number copied into its own bytecode. Changing a value here
 * without rebuilding those callers leaves them holding the old ID. Each value must match the
 * packaged resource table exactly; an edit to one side alone makes lookups return the wrong
 * drawable or fail.
 */
public final class R$drawable {
    /**
     * Entry indices start at 0x0000 and rise by one per field with no gaps, in name order. For
     * example, abc_vector_test is 0x7f08004e, entry 0x4e = 78, meaning it is the 79th drawable.
     * Adding or removing a resource that sorts before another name shifts every later ID by one.
     * That is why the numbers cannot be cached or stored across builds.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080000;
    public static final int abc_action_bar_item_background_material = 0x7f080001;
    public static final int abc_btn_borderless_material = 0x7f080002;
    public static final int abc_btn_check_material = 0x7f080003;
    public static final int abc_btn_check_material_anim = 0x7f080004;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080005;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080006;
    public static final int abc_btn_colored_material = 0x7f080007;
    public static final int abc_btn_default_mtrl_shape = 0x7f080008;
    public static final int abc_btn_radio_material = 0x7f080009;
    public static final int abc_btn_radio_material_anim = 0x7f08000a;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000b;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08000c;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08000d;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08000e;
    public static final int abc_cab_background_internal_bg = 0x7f08000f;
    public static final int abc_cab_background_top_material = 0x7f080010;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080011;
    public static final int abc_control_background_material = 0x7f080012;
    public static final int abc_dialog_material_background = 0x7f080013;
    public static final int abc_edit_text_material = 0x7f080014;
    public static final int abc_ic_ab_back_material = 0x7f080015;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080016;
    public static final int abc_ic_clear_material = 0x7f080017;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080018;
    public static final int abc_ic_go_search_api_material = 0x7f080019;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001a;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001b;
    public static final int abc_ic_menu_overflow_material = 0x7f08001c;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08001d;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08001e;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_search_api_material = 0x7f080020;
    public static final int abc_ic_voice_search_api_material = 0x7f080021;
    public static final int abc_item_background_holo_dark = 0x7f080022;
    public static final int abc_item_background_holo_light = 0x7f080023;
    public static final int abc_list_divider_material = 0x7f080024;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080025;
    public static final int abc_list_focused_holo = 0x7f080026;
    public static final int abc_list_longpressed_holo = 0x7f080027;
    public static final int abc_list_pressed_holo_dark = 0x7f080028;
    public static final int abc_list_pressed_holo_light = 0x7f080029;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f08002a;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08002b;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08002c;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08002d;
    public static final int abc_list_selector_holo_dark = 0x7f08002e;
    public static final int abc_list_selector_holo_light = 0x7f08002f;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080030;
    public static final int abc_popup_background_mtrl_mult = 0x7f080031;
    public static final int abc_ratingbar_indicator_material = 0x7f080032;
    public static final int abc_ratingbar_material = 0x7f080033;
    public static final int abc_ratingbar_small_material = 0x7f080034;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080035;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080036;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080037;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080038;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080039;
    public static final int abc_seekbar_thumb_material = 0x7f08003a;
    public static final int abc_seekbar_tick_mark_material = 0x7f08003b;
    public static final int abc_seekbar_track_material = 0x7f08003c;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08003d;
    public static final int abc_spinner_textfield_background_material = 0x7f08003e;
    public static final int abc_star_black_48dp = 0x7f08003f;
    public static final int abc_star_half_black_48dp = 0x7f080040;
    public static final int abc_switch_thumb_material = 0x7f080041;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080042;
    public static final int abc_tab_indicator_material = 0x7f080043;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080044;
    public static final int abc_text_cursor_material = 0x7f080045;
    public static final int abc_text_select_handle_left_mtrl = 0x7f080046;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f080047;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080048;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080049;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08004a;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08004b;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08004c;
    public static final int abc_textfield_search_material = 0x7f08004d;
    /**
     * The abc_ names end at entry 0x4e. The following names keep counting in plain string order,
     * so albumimagedown takes 0x4f. The prefix gives no separate numbering range.
     */
    public static final int abc_vector_test = 0x7f08004e;
    public static final int albumimagedown = 0x7f08004f;
    public static final int arrow_right = 0x7f080050;
    public static final int bg_search_shape = 0x7f080051;
    public static final int black_dot_bg = 0x7f080052;
    public static final int black_dot_unit = 0x7f080053;
    public static final int btn_add_reply_enabled_shape = 0x7f080054;
    public static final int btn_add_reply_selector = 0x7f080055;
    public static final int btn_add_reply_shape = 0x7f080056;
    public static final int btn_blue_normal_shape = 0x7f080057;
    public static final int btn_blue_press_shape = 0x7f080058;
    public static final int btn_blue_selector = 0x7f080059;
    public static final int btn_buy_space_shape = 0x7f08005a;
    public static final int btn_checkbox_checked_mtrl = 0x7f08005b;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08005c;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f08005d;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08005e;
    public static final int btn_dlg_agree_normal_shape = 0x7f08005f;
    public static final int btn_dlg_agree_press_shape = 0x7f080060;
    public static final int btn_dlg_agree_selector = 0x7f080061;
    public static final int btn_dlg_bg_shape = 0x7f080062;
    public static final int btn_dlg_disagree_normal_shape = 0x7f080063;
    public static final int btn_dlg_disagree_press_shape = 0x7f080064;
    public static final int btn_dlg_disagree_selector = 0x7f080065;
    public static final int btn_gray_stroke_press_shape = 0x7f080066;
    public static final int btn_gray_stroke_selector = 0x7f080067;
    public static final int btn_gray_stroke_shape = 0x7f080068;
    public static final int btn_homepage_press_shape = 0x7f080069;
    public static final int btn_homepage_selector = 0x7f08006a;
    public static final int btn_homepage_shape = 0x7f08006b;
    public static final int btn_image_file_ok_normal_shape = 0x7f08006c;
    public static final int btn_image_file_ok_selector = 0x7f08006d;
    public static final int btn_image_file_ok_unabled_shape = 0x7f08006e;
    public static final int btn_indicator_solid_press_shape = 0x7f08006f;
    public static final int btn_indicator_solid_selector = 0x7f080070;
    public static final int btn_indicator_solid_shape = 0x7f080071;
    public static final int btn_login_normal_shape = 0x7f080072;
    public static final int btn_login_press_shape = 0x7f080073;
    public static final int btn_login_selector = 0x7f080074;
    public static final int btn_radio_off_mtrl = 0x7f080075;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080076;
    public static final int btn_radio_on_mtrl = 0x7f080077;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080078;
    public static final int btn_tip_red_shape = 0x7f080079;
    public static final int btn_un_agree_bg_shape = 0x7f08007a;
    public static final int btn_vip_selector = 0x7f08007b;
    public static final int clip_point = 0x7f08007c;
    public static final int comm_black_trans_selector = 0x7f08007d;
    public static final int comm_layout_selector = 0x7f08007e;
    public static final int comm_layout_trans_selector = 0x7f08007f;
    /**
     * These start the names after the letter c. The sequence still runs by exactly one per field,
     * so 0x7f080080 here is entry 128.
     */
    public static final int default_ptr_flip = 0x7f080080;
    public static final int default_ptr_rotate = 0x7f080081;
    public static final int dialog_loading = 0x7f080082;
    public static final int dialog_style_xml_color = 0x7f080083;
    public static final int dlg_prompt_bg_shape = 0x7f080084;
    public static final int dlg_prompt_btn_bg_shape = 0x7f080085;
    public static final int edit_add_reply_shape = 0x7f080086;
    public static final int gallery_contacts_dialog_background = 0x7f080087;
    public static final int ico_add_pic = 0x7f080088;
    public static final int ico_add_record = 0x7f080089;
    public static final int ico_agreement_checkbox_checked = 0x7f08008a;
    public static final int ico_agreement_checkbox_normal = 0x7f08008b;
    public static final int ico_back = 0x7f08008c;
    public static final int ico_blue_back = 0x7f08008d;
    public static final int ico_box = 0x7f08008e;
    public static final int ico_box_checked = 0x7f08008f;
    public static final int ico_checked = 0x7f080090;
    public static final int ico_close = 0x7f080091;
    public static final int ico_closex = 0x7f080092;
    public static final int ico_del_small = 0x7f080093;
    public static final int ico_down_arrow = 0x7f080094;
    public static final int ico_download = 0x7f080095;
    public static final int ico_get = 0x7f080096;
    public static final int ico_msg = 0x7f080097;
    public static final int ico_ok = 0x7f080098;
    public static final int ico_pen = 0x7f080099;
    public static final int ico_popup_down = 0x7f08009a;
    public static final int ico_search = 0x7f08009b;
    public static final int ico_share_more_pressed = 0x7f08009c;
    public static final int ico_share_wx_pressed = 0x7f08009d;
    public static final int ico_share_wxgroup_pressed = 0x7f08009e;
    public static final int ico_tel = 0x7f08009f;
    public static final int ico_unchecked = 0x7f0800a0;
    public static final int ico_unget = 0x7f0800a1;
    public static final int ico_vip_checked = 0x7f0800a2;
    public static final int ico_vip_normal = 0x7f0800a3;
    public static final int ico_wechat = 0x7f0800a4;
    public static final int ico_write = 0x7f0800a5;
    public static final int ico_wx_login = 0x7f0800a6;
    /**
     * img_placeholder, user_face and similar IDs are plain ints like the rest. Code that needs a
     * fallback image passes one of these, not a null. No field here is 0, because 0 is the
     * platform value for "no resource". Callers can use 0 to mean "none" without clashing with any
     * ID in this class.
     */
    public static final int img_placeholder = 0x7f0800a7;
    public static final int indicator_bg_bottom = 0x7f0800a8;
    public static final int indicator_bg_top = 0x7f0800a9;
    public static final int loading = 0x7f0800aa;
    public static final int logo_300 = 0x7f0800ab;
    public static final int n_ico_delete = 0x7f0800ac;
    public static final int notification_action_background = 0x7f0800ad;
    public static final int notification_bg = 0x7f0800ae;
    public static final int notification_bg_low = 0x7f0800af;
    public static final int notification_bg_low_normal = 0x7f0800b0;
    public static final int notification_bg_low_pressed = 0x7f0800b1;
    public static final int notification_bg_normal = 0x7f0800b2;
    public static final int notification_bg_normal_pressed = 0x7f0800b3;
    public static final int notification_icon_background = 0x7f0800b4;
    public static final int notification_template_icon_bg = 0x7f0800b5;
    public static final int notification_template_icon_low_bg = 0x7f0800b6;
    public static final int notification_tile_bg = 0x7f0800b7;
    public static final int notify_panel_notification_icon_bg = 0x7f0800b8;
    public static final int pic_choose_selector = 0x7f0800b9;
    public static final int progressbar_webview = 0x7f0800ba;
    public static final int push_turn_off = 0x7f0800bb;
    public static final int push_turn_on = 0x7f0800bc;
    public static final int search_clear = 0x7f0800bd;
    public static final int search_clear_normal = 0x7f0800be;
    public static final int search_clear_pressed = 0x7f0800bf;
    public static final int small_loading = 0x7f0800c0;
    public static final int small_progressbar = 0x7f0800c1;
    public static final int sortlistview_sidebar_background = 0x7f0800c2;
    public static final int tab_first_selector = 0x7f0800c3;
    public static final int tab_item1 = 0x7f0800c4;
    public static final int tab_item1_select = 0x7f0800c5;
    public static final int tab_item2 = 0x7f0800c6;
    public static final int tab_item2_select = 0x7f0800c7;
    public static final int tab_item3 = 0x7f0800c8;
    public static final int tab_item3_select = 0x7f0800c9;
    public static final int tab_item_name_selector = 0x7f0800ca;
    public static final int tab_second_selector = 0x7f0800cb;
    public static final int tab_third_selector = 0x7f0800cc;
    public static final int tip_red_small_shape = 0x7f0800cd;
    public static final int toolbar_right_ok_enable = 0x7f0800ce;
    public static final int toolbar_right_ok_selector = 0x7f0800cf;
    public static final int tooltip_frame_dark = 0x7f0800d0;
    public static final int tooltip_frame_light = 0x7f0800d1;
    public static final int user_face = 0x7f0800d2;
    /**
     * The double underscore in the vpi__ names is part of the resource name. Field names mirror
     * resource names exactly, and name-based lookups such as Resources.getIdentifier expect that
     * spelling. Renaming a field without renaming the resource breaks that match.
     */
    public static final int vpi__tab_indicator = 0x7f0800d3;
    public static final int vpi__tab_selected_focused_holo = 0x7f0800d4;
    public static final int vpi__tab_selected_holo = 0x7f0800d5;
    public static final int vpi__tab_selected_pressed_holo = 0x7f0800d6;
    public static final int vpi__tab_unselected_focused_holo = 0x7f0800d7;
    public static final int vpi__tab_unselected_holo = 0x7f0800d8;
    public static final int vpi__tab_unselected_pressed_holo = 0x7f0800d9;
    public static final int wheel_bg = 0x7f0800da;
    public static final int wheel_val = 0x7f0800db;
    /**
     * Last entry, index 0xdc = 220, so this type holds 221 drawables, entries 0 through 220. The
     * 16-bit entry field allows at most 65536 entries for this type within the package byte 0x7f.
     */
    public static final int xlistview_arrow = 0x7f0800dc;

    /**
     * The class only carries constants. The private constructor keeps it from being instantiated,
     * and the final modifier keeps it from being subclassed.
     */
    private R$drawable() {
    }
}
