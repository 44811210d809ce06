/*
 * Maps fixed names to int identifiers, held as compile-time constants in one class with no methods
 * and no mutable state, so callers only read the fields. Every value has the same upper 16 bits,
 * 0x7f08, and only the low 16 bits vary. The values are all distinct and rise in the same order as
 * the names sort in ASCII order, so a new entry keeps that order only if it goes where its name
 * sorts. Each field is static final with a literal initializer, so Java copies the number into
 * every class that reads it at compile time; a changed value reaches those callers only after they
 * are recompiled.
 */
package app.resources.drawable;

/**
 * Declared final so it cannot be subclassed; its fields are all static, so an instance would carry
 * no state of its own.
 */
public final class DrawableIds {

  /**
   * From this field through abc_vector_test the values rise by exactly one per field: 0x7f08001f
   * plus 85 is 0x7f080074, which matches the 86 fields in that run.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08001f;

  public static final int abc_action_bar_item_background_material = 0x7f080020;

  public static final int abc_btn_borderless_material = 0x7f080021;

  public static final int abc_btn_check_material = 0x7f080022;

  public static final int abc_btn_check_material_anim = 0x7f080023;

  /**
   * The digits at the end of a name are not offsets. Suffix 000 sits at 0x24 and suffix 015 at the
   * very next value, 0x25.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080024;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080025;

  public static final int abc_btn_colored_material = 0x7f080026;

  public static final int abc_btn_default_mtrl_shape = 0x7f080027;

  public static final int abc_btn_radio_material = 0x7f080028;

  public static final int abc_btn_radio_material_anim = 0x7f080029;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08002a;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08002b;

  /**
   * Suffixes 00001 and 00012 likewise map to neighbouring values, 0x2c and 0x2d, not to values
   * eleven apart.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08002c;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08002d;

  public static final int abc_cab_background_internal_bg = 0x7f08002e;

  public static final int abc_cab_background_top_material = 0x7f08002f;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080030;

  public static final int abc_control_background_material = 0x7f080031;

  public static final int abc_dialog_material_background = 0x7f080032;

  public static final int abc_edit_text_material = 0x7f080033;

  public static final int abc_ic_ab_back_material = 0x7f080034;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080035;

  public static final int abc_ic_clear_material = 0x7f080036;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080037;

  public static final int abc_ic_go_search_api_material = 0x7f080038;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080039;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08003a;

  public static final int abc_ic_menu_overflow_material = 0x7f08003b;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08003c;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08003d;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08003e;

  public static final int abc_ic_search_api_material = 0x7f08003f;

  /**
   * The 16dp, 36dp and 48dp sizes take three consecutive values, 0x40 to 0x42, so no size can be
   * worked out from the number.
   */
  public static final int abc_ic_star_black_16dp = 0x7f080040;

  public static final int abc_ic_star_black_36dp = 0x7f080041;

  public static final int abc_ic_star_black_48dp = 0x7f080042;

  public static final int abc_ic_star_half_black_16dp = 0x7f080043;

  public static final int abc_ic_star_half_black_36dp = 0x7f080044;

  public static final int abc_ic_star_half_black_48dp = 0x7f080045;

  public static final int abc_ic_voice_search_api_material = 0x7f080046;

  public static final int abc_item_background_holo_dark = 0x7f080047;

  public static final int abc_item_background_holo_light = 0x7f080048;

  public static final int abc_list_divider_material = 0x7f080049;

  public static final int abc_list_divider_mtrl_alpha = 0x7f08004a;

  public static final int abc_list_focused_holo = 0x7f08004b;

  public static final int abc_list_longpressed_holo = 0x7f08004c;

  public static final int abc_list_pressed_holo_dark = 0x7f08004d;

  public static final int abc_list_pressed_holo_light = 0x7f08004e;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f08004f;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f080050;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f080051;

  public static final int abc_list_selector_disabled_holo_light = 0x7f080052;

  public static final int abc_list_selector_holo_dark = 0x7f080053;

  public static final int abc_list_selector_holo_light = 0x7f080054;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080055;

  public static final int abc_popup_background_mtrl_mult = 0x7f080056;

  public static final int abc_ratingbar_indicator_material = 0x7f080057;

  public static final int abc_ratingbar_material = 0x7f080058;

  public static final int abc_ratingbar_small_material = 0x7f080059;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08005a;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08005b;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08005c;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08005d;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f08005e;

  public static final int abc_seekbar_thumb_material = 0x7f08005f;

  public static final int abc_seekbar_tick_mark_material = 0x7f080060;

  public static final int abc_seekbar_track_material = 0x7f080061;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f080062;

  public static final int abc_spinner_textfield_background_material = 0x7f080063;

  public static final int abc_switch_thumb_material = 0x7f080064;

  public static final int abc_switch_track_mtrl_alpha = 0x7f080065;

  public static final int abc_tab_indicator_material = 0x7f080066;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080067;

  public static final int abc_text_cursor_material = 0x7f080068;

  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080069;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08006a;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f08006b;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f08006c;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f08006d;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f08006e;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f08006f;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f080070;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080071;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080072;

  public static final int abc_textfield_search_material = 0x7f080073;

  public static final int abc_vector_test = 0x7f080074;

  /**
   * The consecutive run ends here. The value jumps from 0x7f080074 to 0x7f08007d, a step of 9, so
   * an identifier cannot be found by adding a fixed offset to its neighbour across this point.
   */
  public static final int avd_hide_password = 0x7f08007d;

  public static final int avd_show_password = 0x7f08007e;

  /**
   * Another jump, from 0x7e to 0x86, a step of 8. After it the eight btn fields take 0x86 through
   * 0x8d in order.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f080086;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080087;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f080088;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080089;

  public static final int btn_radio_off_mtrl = 0x7f08008a;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08008b;

  public static final int btn_radio_on_mtrl = 0x7f08008c;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08008d;

  /**
   * The largest step before the end, from 0x8d to 0xc9, which is 60. After it the six design
   * fields are again consecutive, from 0xc9 to 0xce.
   */
  public static final int design_bottom_navigation_item_background = 0x7f0800c9;

  public static final int design_fab_background = 0x7f0800ca;

  public static final int design_ic_visibility = 0x7f0800cb;

  public static final int design_ic_visibility_off = 0x7f0800cc;

  public static final int design_password_eye = 0x7f0800cd;

  public static final int design_snackbar_background = 0x7f0800ce;

  /**
   * These two fields are not adjacent: 0xeb and then 0xf0, a step of 5. The next field then jumps
   * 17, to 0x101.
   */
  public static final int ic_clock_black_24dp = 0x7f0800eb;

  public static final int ic_keyboard_black_24dp = 0x7f0800f0;

  public static final int ic_mtrl_checked_circle = 0x7f080101;

  public static final int ic_mtrl_chip_checked_black = 0x7f080102;

  public static final int ic_mtrl_chip_checked_circle = 0x7f080103;

  public static final int ic_mtrl_chip_close_circle = 0x7f080104;

  /**
   * The value skips from 0x104 to 0x11a, a step of 22. The ten material fields then run without a
   * gap from 0x11a to 0x123.
   */
  public static final int material_cursor_drawable = 0x7f08011a;

  public static final int material_ic_calendar_black_24dp = 0x7f08011b;

  public static final int material_ic_clear_black_24dp = 0x7f08011c;

  public static final int material_ic_edit_black_24dp = 0x7f08011d;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f08011e;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f08011f;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080120;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080121;

  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080122;

  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080123;

  /**
   * Step of 3, from 0x123 to 0x126. The nine mtrl fields then fill 0x126 through 0x12e.
   */
  public static final int mtrl_dialog_background = 0x7f080126;

  public static final int mtrl_dropdown_arrow = 0x7f080127;

  public static final int mtrl_ic_arrow_drop_down = 0x7f080128;

  public static final int mtrl_ic_arrow_drop_up = 0x7f080129;

  public static final int mtrl_ic_cancel = 0x7f08012a;

  public static final int mtrl_ic_error = 0x7f08012b;

  public static final int mtrl_popupmenu_background = 0x7f08012c;

  public static final int mtrl_popupmenu_background_dark = 0x7f08012d;

  public static final int mtrl_tabs_default_indicator = 0x7f08012e;

  /**
   * Step of 9, from 0x12e to 0x137. The next field steps 3 more, to 0x13a, and then twelve
   * notification and notify fields run consecutively to 0x145.
   */
  public static final int navigation_empty_icon = 0x7f080137;

  public static final int notification_action_background = 0x7f08013a;

  public static final int notification_bg = 0x7f08013b;

  public static final int notification_bg_low = 0x7f08013c;

  public static final int notification_bg_low_normal = 0x7f08013d;

  public static final int notification_bg_low_pressed = 0x7f08013e;

  public static final int notification_bg_normal = 0x7f08013f;

  public static final int notification_bg_normal_pressed = 0x7f080140;

  public static final int notification_icon_background = 0x7f080141;

  public static final int notification_template_icon_bg = 0x7f080142;

  public static final int notification_template_icon_low_bg = 0x7f080143;

  public static final int notification_tile_bg = 0x7f080144;

  public static final int notify_panel_notification_icon_bg = 0x7f080145;

  /**
   * Step of 68, from 0x145 to 0x189, the widest in the class. The last two fields follow after a
   * further step of 7, at 0x190 and 0x191.
   */
  public static final int test_custom_background = 0x7f080189;

  public static final int tooltip_frame_dark = 0x7f080190;

  /**
   * This is the highest value in the class, 0x7f080191. Since the values rise with the names, a
   * name that sorts after this one would go below it with a larger number.
   */
  public static final int tooltip_frame_light = 0x7f080191;

}
