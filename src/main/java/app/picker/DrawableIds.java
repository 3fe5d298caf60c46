/*
 * Declares int constants that are looked up by field name, one per drawable name. Most are plain
 * constants with literal initializers. Three of them, ic_checked, ic_take_photo and ic_uncheck,
 * are blank finals filled in by the static block at the end of the class. Because of that, Java
 * treats those three as ordinary static fields rather than constant expressions. Both the names
 * and the values run in ascending order through the whole class, so a new entry keeps that pattern
 * only if its value falls between its alphabetical neighbours.
 */
package app.picker;

/**
 * Final and made only of static final ints, so nothing here keeps instance state or can be changed
 * at run time.
 */
public final class DrawableIds {
    /**
     * From here to abc_vector_test the values rise by exactly one per line, from 2131165190 to
     * 2131165275, which is 86 values for 86 names, with no gaps or repeats.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_star_black_16dp = 2131165223;
    public static final int abc_ic_star_black_36dp = 2131165224;
    public static final int abc_ic_star_black_48dp = 2131165225;
    public static final int abc_ic_star_half_black_16dp = 2131165226;
    public static final int abc_ic_star_half_black_36dp = 2131165227;
    public static final int abc_ic_star_half_black_48dp = 2131165228;
    public static final int abc_ic_voice_search_api_material = 2131165229;
    public static final int abc_item_background_holo_dark = 2131165230;
    public static final int abc_item_background_holo_light = 2131165231;
    public static final int abc_list_divider_material = 2131165232;
    public static final int abc_list_divider_mtrl_alpha = 2131165233;
    public static final int abc_list_focused_holo = 2131165234;
    public static final int abc_list_longpressed_holo = 2131165235;
    public static final int abc_list_pressed_holo_dark = 2131165236;
    public static final int abc_list_pressed_holo_light = 2131165237;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;
    public static final int abc_list_selector_background_transition_holo_light = 2131165239;
    public static final int abc_list_selector_disabled_holo_dark = 2131165240;
    public static final int abc_list_selector_disabled_holo_light = 2131165241;
    public static final int abc_list_selector_holo_dark = 2131165242;
    public static final int abc_list_selector_holo_light = 2131165243;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;
    public static final int abc_popup_background_mtrl_mult = 2131165245;
    public static final int abc_ratingbar_indicator_material = 2131165246;
    public static final int abc_ratingbar_material = 2131165247;
    public static final int abc_ratingbar_small_material = 2131165248;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;
    public static final int abc_seekbar_thumb_material = 2131165254;
    public static final int abc_seekbar_tick_mark_material = 2131165255;
    public static final int abc_seekbar_track_material = 2131165256;
    public static final int abc_spinner_mtrl_am_alpha = 2131165257;
    public static final int abc_spinner_textfield_background_material = 2131165258;
    public static final int abc_switch_thumb_material = 2131165259;
    public static final int abc_switch_track_mtrl_alpha = 2131165260;
    public static final int abc_tab_indicator_material = 2131165261;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;
    public static final int abc_text_cursor_material = 2131165263;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;
    public static final int abc_textfield_default_mtrl_alpha = 2131165271;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_material = 2131165274;
    public static final int abc_vector_test = 2131165275;
    /**
     * The two avd entries continue that run without a break, as 2131165276 and 2131165277.
     */
    public static final int avd_hide_password = 2131165276;
    public static final int avd_show_password = 2131165277;
    /**
     * The sequence jumps here from 2131165277 to 2131165311, so the 33 values in between belong to
     * no name in this class. The btn group then runs one by one up to 2131165318.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165311;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165312;
    public static final int btn_checkbox_unchecked_mtrl = 2131165313;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165314;
    public static final int btn_radio_off_mtrl = 2131165315;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165316;
    public static final int btn_radio_on_mtrl = 2131165317;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165318;
    /**
     * Another gap, from 2131165318 to 2131165321. The design group then runs one by one up to
     * 2131165326.
     */
    public static final int design_bottom_navigation_item_background = 2131165321;
    public static final int design_fab_background = 2131165322;
    public static final int design_ic_visibility = 2131165323;
    public static final int design_ic_visibility_off = 2131165324;
    public static final int design_password_eye = 2131165325;
    public static final int design_snackbar_background = 2131165326;
    /**
     * The ic group is not contiguous. Its values are 2131165328, 2131165329, then 2131165333 for
     * ic_checked, set in the static block, then 2131165335, and so on.
     */
    public static final int ic_album = 2131165328;
    public static final int ic_back = 2131165329;
    /**
     * Blank final with no initializer. Java requires it to be definitely assigned exactly once in
     * a static initializer, which the block below does. Removing that assignment stops the class
     * from compiling.
     */
    public static final int ic_checked;
    public static final int ic_default_image = 2131165335;
    public static final int ic_folder_selected = 2131165346;
    public static final int ic_mtrl_chip_checked_black = 2131165353;
    public static final int ic_mtrl_chip_checked_circle = 2131165354;
    public static final int ic_mtrl_chip_close_circle = 2131165355;
    /**
     * Also a blank final. Its value 2131165369 sits between ic_mtrl_chip_close_circle (2131165355)
     * and mtrl_tabs_default_indicator (2131165390), which keeps the ascending order.
     */
    public static final int ic_take_photo;
    /**
     * Blank final, set to 2131165370 below, which is one above ic_take_photo.
     */
    public static final int ic_uncheck;
    /**
     * The remaining fields go back to literal constants, still ascending, from 2131165390 up to
     * tooltip_frame_light at 2131165424.
     */
    public static final int mtrl_tabs_default_indicator = 2131165390;
    public static final int navigation_empty_icon = 2131165391;
    public static final int notification_action_background = 2131165392;
    public static final int notification_bg = 2131165393;
    public static final int notification_bg_low = 2131165394;
    public static final int notification_bg_low_normal = 2131165395;
    public static final int notification_bg_low_pressed = 2131165396;
    public static final int notification_bg_normal = 2131165397;
    public static final int notification_bg_normal_pressed = 2131165398;
    public static final int notification_icon_background = 2131165399;
    public static final int notification_template_icon_bg = 2131165400;
    public static final int notification_template_icon_low_bg = 2131165401;
    public static final int notification_tile_bg = 2131165402;
    public static final int notify_panel_notification_icon_bg = 2131165403;
    /**
     * Gap from 2131165403 to 2131165419. Within the titlebar entries, 2131165420 is skipped as
     * well.
     */
    public static final int selector_titlebar_back = 2131165419;
    public static final int titlebar_back = 2131165421;
    public static final int titlebar_back_pressed = 2131165422;
    public static final int tooltip_frame_dark = 2131165423;
    public static final int tooltip_frame_light = 2131165424;

    // assigned here so these ids are not compile-time constants
    static {
        // This block runs once, when the class is initialised. Reading a literal constant such as
        // ic_back does not by itself initialise the class. Reading ic_checked does, and returns
        // 2131165333 from then on.
        ic_checked = 2131165333;
        // Because these fields are not constant expressions, they cannot be used as switch case
        // labels or annotation values, and callers read the current field value rather than having
        // it copied in when they are built.
        ic_take_photo = 2131165369;
        // Assigned last among the three. The block's order does not matter, since each field is
        // written once and none reads another.
        ic_uncheck = 2131165370;
    }
}
