/*
 * Maps resource names to fixed int identifiers, grouped into eight static nested holder classes by
 * kind: arrays, booleans, colors, DimenRes entries, drawables, view ids, layouts and strings.
 * Every field is a static final int set from a literal, so it is a compile-time constant that Java
 * copies into each class that refers to it; a changed value reaches those classes only after they
 * are recompiled. Each group keeps its own upper 16 bits, from 0x7f03 in ArrayRes to 0x7f0e in
 * StringRes, so IDs never collide across groups even where a field name repeats. There are no
 * methods and no mutable state.
 */
package jaltetix.phone.guide;

/**
 * Outer holder with no fields or methods of its own; callers reach an ID through a nested class,
 * as in AppResources.StringRes.app_name. It cannot be subclassed, but it declares no constructor,
 * so Java still supplies a public no-argument one. Every value here has 0x7f as its top byte,
 * which is below 0x80, so each ID is a positive int and signed comparison orders them the same way
 * as their hex form. Within a group no two fields share a value, so IDs from one group can serve
 * as switch case labels without duplicate-label errors.
 */
public final class AppResources {

    /**
     * ArrayRes values share the prefix 0x7f03 and run 0x7f030000 to 0x7f030004 without a break, so
     * only here does the low 16 bits equal each field's position counted from zero, with
     * supports_languages at position 4. Every other group has breaks in its sequence, so no other
     * group allows an ID to be computed from a field's position.
     */
    public static final class ArrayRes {

        /**
         * Lowest ArrayRes ID; printed as a decimal int it reads 2130903040, since 0x7f030000 is
         * 0x7f000000 (2130706432) plus 0x30000 (196608).
         */
        public static final int cp_sharing_targets = 0x7f030000;

        /**
         * Declared next to setting_additional_node_text and one below it (0x7f030001 against
         * 0x7f030002); the two fields are separate IDs and nothing in this class links the entries
         * they name.
         */
        public static final int setting_additional_node_id = 0x7f030001;

        public static final int setting_additional_node_text = 0x7f030002;

        public static final int setting_items = 0x7f030003;

        /**
         * Highest ArrayRes ID, 0x7f030004 or 2130903044 in decimal, four above cp_sharing_targets.
         */
        public static final int supports_languages = 0x7f030004;
    }

    /**
     * BoolRes IDs carry the prefix 0x7f05. They rise with declaration order but jump from
     * 0x7f050005 at actionbar_use_custom_color to 0x7f05000b at enableMultiAccountModule, so the
     * seventh field has low half 0x0b (11), not 6. The enclosing class marks these as boolean
     * entries; several string entries with flag-like names sit in StringRes instead.
     */
    public static final class BoolRes {

        /**
         * First BoolRes ID: 0x7f050000 is 2131034112 as a decimal int, the base that every other
         * value in this class adds its low half to.
         */
        public static final int abc_action_bar_embed_tabs = 0x7f050000;

        public static final int abc_allow_stacked_button_bar = 0x7f050001;

        public static final int abc_config_actionMenuItemAllCaps = 0x7f050002;

        public static final int abc_config_closeDialogWhenTouchOutside = 0x7f050003;

        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 0x7f050004;

        public static final int actionbar_use_custom_color = 0x7f050005;

        /**
         * The sequence resumes here after its jump: 0x7f05000b, decimal 2131034123, six above the
         * previous field's 0x7f050005 (2131034117).
         */
        public static final int enableMultiAccountModule = 0x7f05000b;

        /**
         * Stored as a BoolRes ID, unlike StringRes.open_gcm (0x7f0e00dc); the two names differ by
         * one letter but belong to different groups with unrelated values, so using the wrong one
         * resolves an entry of a different kind.
         */
        public static final int open_fcm = 0x7f05000c;

        public static final int should_display_guide = 0x7f05000d;

        public static final int showBarcodeLogo = 0x7f05000e;

        public static final int txtCountDownNotShow = 0x7f05000f;

        public static final int useHyLibAlgorithmForLibraryCard = 0x7f050010;

        public static final int useReaderCodeToEncode = 0x7f050011;

        /**
         * Last and highest BoolRes ID, 0x7f050012 (2131034130). Its name contains
         * StringRes.two_levels_lp_section_url_text (0x7f0e010c), but each is a separate ID in its
         * own group.
         */
        public static final int use_two_levels_lp_section_url_text = 0x7f050012;
    }

    /**
     * ColorRes IDs use the prefix 0x7f06 and rise with declaration order from 0x7f060000 to
     * 0x7f06007f, with jumps such as 0x7f060001 to 0x7f060004. The names gray and green also
     * appear in DrawableRes with other values, so where both classes are in scope these must be
     * referenced through the ColorRes qualifier.
     */
    public static final class ColorRes {

        /**
         * First ColorRes ID; 0x7f060000 reads 2131099648 as a decimal int.
         */
        public static final int abc_background_cache_hint_selector_material_dark = 0x7f060000;

        public static final int abc_background_cache_hint_selector_material_light = 0x7f060001;

        /**
         * The low half jumps here from 0x01 to 0x04, so from this field on position and offset
         * part ways: this is the third field in the class but sits at offset 4.
         */
        public static final int abc_color_highlight_material = 0x7f060004;

        /**
         * A second jump, from 0x04 to 0x07, so this fourth field sits at offset 7.
         */
        public static final int abc_input_method_navigation_guard = 0x7f060007;

        public static final int abc_primary_text_disable_only_material_dark = 0x7f060008;

        public static final int abc_primary_text_disable_only_material_light = 0x7f060009;

        public static final int abc_primary_text_material_dark = 0x7f06000a;

        public static final int abc_primary_text_material_light = 0x7f06000b;

        public static final int abc_search_url_text = 0x7f06000c;

        public static final int abc_search_url_text_normal = 0x7f06000d;

        public static final int abc_search_url_text_pressed = 0x7f06000e;

        public static final int abc_search_url_text_selected = 0x7f06000f;

        public static final int abc_secondary_text_material_dark = 0x7f060010;

        public static final int abc_secondary_text_material_light = 0x7f060011;

        /**
         * Another jump, from 0x7f060011 to 0x7f060019 (offset 17 to 25); an ID formed by adding 1
         * to abc_secondary_text_material_light matches no field in this class.
         */
        public static final int accent_material_dark = 0x7f060019;

        public static final int accent_material_light = 0x7f06001a;

        public static final int background_floating_material_dark = 0x7f06001b;

        public static final int background_floating_material_light = 0x7f06001c;

        /**
         * The _dark and _light variants sit side by side one apart (0x7f06001d and 0x7f06001e
         * here), but that spacing follows only from their declaration order, so pick a variant by
         * its name rather than by adding 1 to the other.
         */
        public static final int background_material_dark = 0x7f06001d;

        public static final int background_material_light = 0x7f06001e;

        public static final int bright_foreground_disabled_material_dark = 0x7f06001f;

        public static final int bright_foreground_disabled_material_light = 0x7f060020;

        public static final int bright_foreground_inverse_material_dark = 0x7f060021;

        public static final int bright_foreground_inverse_material_light = 0x7f060022;

        public static final int bright_foreground_material_dark = 0x7f060023;

        public static final int bright_foreground_material_light = 0x7f060024;

        public static final int btn_account_background_color = 0x7f060025;

        public static final int btn_stroke_color = 0x7f060026;

        public static final int button_background_color = 0x7f060027;

        public static final int button_material_dark = 0x7f060028;

        public static final int button_material_light = 0x7f060029;

        public static final int custom_navigation_bar_color = 0x7f06002a;

        public static final int custom_tab_color = 0x7f06002b;

        public static final int dark_blue = 0x7f06002c;

        /**
         * Offsets jump from 0x2c at dark_blue to 0x43 here, a step of 23 between two adjacent
         * fields.
         */
        public static final int dim_foreground_disabled_material_dark = 0x7f060043;

        public static final int dim_foreground_disabled_material_light = 0x7f060044;

        public static final int dim_foreground_material_dark = 0x7f060045;

        public static final int dim_foreground_material_light = 0x7f060046;

        public static final int foreground_material_dark = 0x7f060047;

        public static final int foreground_material_light = 0x7f060048;

        /**
         * Same name as DrawableRes.gray but a different ID: 0x7f060049 here versus 0x7f08008b
         * there. If both names are brought in by static imports, the compiler reports the simple
         * name gray as ambiguous, so qualify it.
         */
        public static final int gray = 0x7f060049;

        /**
         * Same situation as gray: DrawableRes.green is 0x7f08008c, this is 0x7f06004a, and the two
         * are different entries.
         */
        public static final int green = 0x7f06004a;

        public static final int highlighted_text_material_dark = 0x7f06004b;

        public static final int highlighted_text_material_light = 0x7f06004c;

        public static final int hylib_btn_lp_logout_bk_color = 0x7f06004d;

        public static final int hylib_btn_new_books_list_color = 0x7f06004e;

        public static final int hylib_lp_divider_color = 0x7f06004f;

        public static final int layout_background_color = 0x7f060050;

        public static final int lp_left_color1 = 0x7f060051;

        public static final int lp_left_color2 = 0x7f060052;

        public static final int lp_subtitle_text_color = 0x7f060053;

        public static final int lp_text_shadow_color = 0x7f060054;

        public static final int lp_title_text_color = 0x7f060055;

        public static final int material_blue_grey_800 = 0x7f060056;

        public static final int material_blue_grey_900 = 0x7f060057;

        public static final int material_blue_grey_950 = 0x7f060058;

        public static final int material_deep_teal_200 = 0x7f060059;

        public static final int material_deep_teal_500 = 0x7f06005a;

        public static final int material_grey_100 = 0x7f06005b;

        public static final int material_grey_300 = 0x7f06005c;

        public static final int material_grey_50 = 0x7f06005d;

        public static final int material_grey_600 = 0x7f06005e;

        public static final int material_grey_800 = 0x7f06005f;

        public static final int material_grey_850 = 0x7f060060;

        public static final int material_grey_900 = 0x7f060061;

        public static final int mp_text_color = 0x7f060062;

        public static final int mp_text_shadow_color = 0x7f060063;

        /**
         * Offsets jump from 0x63 at mp_text_shadow_color to 0x67 here, so mp_text_shadow_color
         * plus 1 (0x7f060064) matches no ColorRes field.
         */
        public static final int primary_dark_material_dark = 0x7f060067;

        public static final int primary_dark_material_light = 0x7f060068;

        public static final int primary_material_dark = 0x7f060069;

        public static final int primary_material_light = 0x7f06006a;

        public static final int primary_text_default_material_dark = 0x7f06006b;

        public static final int primary_text_default_material_light = 0x7f06006c;

        public static final int primary_text_disabled_material_dark = 0x7f06006d;

        public static final int primary_text_disabled_material_light = 0x7f06006e;

        public static final int ripple_material_dark = 0x7f06006f;

        public static final int ripple_material_light = 0x7f060070;

        public static final int rss_date_color = 0x7f060071;

        public static final int rss_read_title_color = 0x7f060072;

        public static final int rss_title_color = 0x7f060073;

        public static final int secondary_text_default_material_dark = 0x7f060074;

        public static final int secondary_text_default_material_light = 0x7f060075;

        public static final int secondary_text_disabled_material_dark = 0x7f060076;

        public static final int secondary_text_disabled_material_light = 0x7f060077;

        public static final int switch_thumb_disabled_material_dark = 0x7f060078;

        public static final int switch_thumb_disabled_material_light = 0x7f060079;

        public static final int switch_thumb_material_dark = 0x7f06007a;

        public static final int switch_thumb_material_light = 0x7f06007b;

        public static final int switch_thumb_normal_material_dark = 0x7f06007c;

        public static final int switch_thumb_normal_material_light = 0x7f06007d;

        /**
         * tab_text_color and tab_text_selected_color take adjacent IDs 0x7f06007e and 0x7f06007f.
         * StringRes has ui_tab_text_color and ui_tab_text_selected_color with unrelated string
         * IDs, so the two pairs are not interchangeable.
         */
        public static final int tab_text_color = 0x7f06007e;

        /**
         * Last ColorRes ID, 0x7f06007f, which is 2131099648 + 127 = 2131099775 in decimal.
         */
        public static final int tab_text_selected_color = 0x7f06007f;
    }

    /**
     * DimenRes IDs use the prefix 0x7f0a and rise with declaration order from 0x7f0a0000 to
     * 0x7f0a001d, with breaks after all_space_int, cancel_button_image_alpha,
     * google_play_services_version and lib_list_warning. Its first value, 0x7f0a0000, is
     * 2131361792 in decimal.
     */
    public static final class DimenRes {

        /**
         * abc_config_activityDefaultDur and abc_config_activityShortDur hold adjacent IDs
         * 0x7f0a0000 and 0x7f0a0001; as with every field in this class, the int is an identifier,
         * not the quantity the name refers to.
         */
        public static final int abc_config_activityDefaultDur = 0x7f0a0000;

        public static final int abc_config_activityShortDur = 0x7f0a0001;

        public static final int all_space_int = 0x7f0a0002;

        /**
         * Offset jumps from 0x02 to 0x05 here, so this fourth field sits at offset 5.
         */
        public static final int cancel_button_image_alpha = 0x7f0a0005;

        /**
         * Another jump, from 0x05 to 0x0c, a step of 7 between neighbouring fields.
         */
        public static final int google_play_services_version = 0x7f0a000c;

        public static final int html_default_size = 0x7f0a000e;

        public static final int lib_add_field_text_size = 0x7f0a000f;

        public static final int lib_add_title_space_top = 0x7f0a0010;

        public static final int lib_add_title_text_size = 0x7f0a0011;

        public static final int lib_book_query_new_books_image_height = 0x7f0a0012;

        public static final int lib_book_query_new_books_image_width = 0x7f0a0013;

        /**
         * Like every field here, 0x7f0a0014 is the ID of an entry, not a count; using it directly
         * as a number of items would give 2131361812.
         */
        public static final int lib_list_count = 0x7f0a0014;

        public static final int lib_list_image_height = 0x7f0a0015;

        public static final int lib_list_image_width = 0x7f0a0016;

        public static final int lib_list_normal = 0x7f0a0017;

        public static final int lib_list_notice = 0x7f0a0018;

        public static final int lib_list_title = 0x7f0a0019;

        public static final int lib_list_warning = 0x7f0a001a;

        /**
         * Offsets jump from 0x1a at lib_list_warning to 0x1c here.
         */
        public static final int status_bar_notification_info_maxnum = 0x7f0a001c;

        /**
         * Last DimenRes ID, 0x7f0a001d (2131361821). The name mentions seconds, but the constant
         * is only the identifier; 2131361821 is not a duration.
         */
        public static final int timeLimitDynamicInSecond = 0x7f0a001d;
    }

    /**
     * DrawableRes IDs use the prefix 0x7f08 and rise with declaration order, but the first one is
     * 0x7f080006, not 0x7f080000, and many later steps skip offsets. Several names recur in other
     * groups with different values: gray and green in ColorRes, and home, icon, content_edit and
     * more_icon in IdRes. Each pair points at different entries, so the qualifier decides which
     * one a caller gets.
     */
    public static final class DrawableRes {

        /**
         * Lowest DrawableRes ID: 0x7f080006, decimal 2131230726, six above the group base
         * 0x7f080000 (2131230720).
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;

        public static final int abc_action_bar_item_background_material = 0x7f080007;

        public static final int abc_btn_borderless_material = 0x7f080008;

        public static final int abc_btn_check_material = 0x7f080009;

        public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000a;

        public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000b;

        public static final int abc_btn_colored_material = 0x7f08000c;

        public static final int abc_btn_default_mtrl_shape = 0x7f08000d;

        public static final int abc_btn_radio_material = 0x7f08000e;

        public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000f;

        public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080010;

        /**
         * Its name ends in 00001 and the next field's in 00012, yet their IDs are 0x7f080011 and
         * 0x7f080012, one apart; digits inside a name say nothing about the ID.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080011;

        public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080012;

        public static final int abc_cab_background_internal_bg = 0x7f080013;

        public static final int abc_cab_background_top_material = 0x7f080014;

        public static final int abc_cab_background_top_mtrl_alpha = 0x7f080015;

        public static final int abc_control_background_material = 0x7f080016;

        /**
         * Offset jumps from 0x16 at abc_control_background_material to 0x18 here.
         */
        public static final int abc_edit_text_material = 0x7f080018;

        /**
         * Another jump, from 0x18 to 0x1c.
         */
        public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001c;

        public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001e;

        public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001f;

        public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080021;

        public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080022;

        public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080023;

        /**
         * Offsets jump from 0x23 to 0x25 here, and again from 0x26 to 0x28 two fields later.
         */
        public static final int abc_ic_star_black_16dp = 0x7f080025;

        public static final int abc_ic_star_black_36dp = 0x7f080026;

        public static final int abc_ic_star_half_black_16dp = 0x7f080028;

        public static final int abc_ic_star_half_black_36dp = 0x7f080029;

        /**
         * Jump from 0x29 to 0x2c between this field and abc_ic_star_half_black_36dp.
         */
        public static final int abc_item_background_holo_dark = 0x7f08002c;

        public static final int abc_item_background_holo_light = 0x7f08002d;

        public static final int abc_list_divider_mtrl_alpha = 0x7f08002e;

        public static final int abc_list_focused_holo = 0x7f08002f;

        public static final int abc_list_longpressed_holo = 0x7f080030;

        public static final int abc_list_pressed_holo_dark = 0x7f080031;

        public static final int abc_list_pressed_holo_light = 0x7f080032;

        public static final int abc_list_selector_background_transition_holo_dark = 0x7f080033;

        public static final int abc_list_selector_background_transition_holo_light = 0x7f080034;

        public static final int abc_list_selector_disabled_holo_dark = 0x7f080035;

        public static final int abc_list_selector_disabled_holo_light = 0x7f080036;

        public static final int abc_list_selector_holo_dark = 0x7f080037;

        public static final int abc_list_selector_holo_light = 0x7f080038;

        public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080039;

        public static final int abc_popup_background_mtrl_mult = 0x7f08003a;

        public static final int abc_ratingbar_indicator_material = 0x7f08003b;

        /**
         * abc_ratingbar_indicator_material at 0x3b is followed here by 0x3d.
         */
        public static final int abc_ratingbar_small_material = 0x7f08003d;

        public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003e;

        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08003f;

        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080040;

        public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080041;

        public static final int abc_scrubber_track_mtrl_alpha = 0x7f080042;

        public static final int abc_seekbar_thumb_material = 0x7f080043;

        public static final int abc_seekbar_track_material = 0x7f080045;

        public static final int abc_spinner_mtrl_am_alpha = 0x7f080046;

        public static final int abc_spinner_textfield_background_material = 0x7f080047;

        public static final int abc_switch_thumb_material = 0x7f080048;

        public static final int abc_switch_track_mtrl_alpha = 0x7f080049;

        public static final int abc_tab_indicator_material = 0x7f08004a;

        public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004b;

        public static final int abc_text_cursor_material = 0x7f08004c;

        /**
         * Offsets jump from 0x4c at abc_text_cursor_material to 0x53 here, a step of 7.
         */
        public static final int abc_textfield_activated_mtrl_alpha = 0x7f080053;

        public static final int abc_textfield_default_mtrl_alpha = 0x7f080054;

        public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080055;

        public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080056;

        public static final int abc_textfield_search_material = 0x7f080057;

        public static final int account_item_gradient_bg = 0x7f080059;

        public static final int article_text_bg = 0x7f08005a;

        /**
         * Colour-named drawables such as black, blue, gray, green, orange, red and white are
         * DrawableRes IDs; ColorRes has its own gray and green with different values, and the
         * other colour names appear only in this group.
         */
        public static final int black = 0x7f08005d;

        public static final int blue = 0x7f08005e;

        public static final int borrow_diy_logo = 0x7f08005f;

        public static final int branch_library_news_title_bg = 0x7f080060;

        public static final int btn_background_gradient_blue = 0x7f080061;

        public static final int btn_background_gradient_gray = 0x7f080062;

        public static final int btn_background_gradient_orange = 0x7f080063;

        public static final int btn_background_gradient_red = 0x7f080064;

        public static final int btn_background_stroke = 0x7f080065;

        public static final int btn_calendar = 0x7f080066;

        public static final int btn_calendar_added = 0x7f080067;

        public static final int btn_check_buttonless_on = 0x7f080068;

        public static final int btn_earth = 0x7f080069;

        public static final int btn_favorite = 0x7f08006a;

        public static final int btn_favorite_added = 0x7f08006b;

        public static final int btn_guide_skip = 0x7f08006c;

        public static final int btnlogout = 0x7f08006d;

        public static final int collections_sort_by_size = 0x7f08006e;

        /**
         * IdRes also has content_edit, as 0x7f090061; this DrawableRes entry is 0x7f08006f.
         */
        public static final int content_edit = 0x7f08006f;

        public static final int content_new = 0x7f080070;

        public static final int date_chooser_bg = 0x7f080071;

        public static final int date_chooser_next_week_btn = 0x7f080072;

        public static final int date_chooser_pre_week_btn = 0x7f080073;

        public static final int default_background_color = 0x7f080074;

        public static final int default_text = 0x7f080075;

        /**
         * Offsets jump from 0x75 at default_text to 0x7c here.
         */
        public static final int detail_branch_borrow = 0x7f08007c;

        public static final int detial_bg = 0x7f08007d;

        public static final int detial_favorit = 0x7f08007e;

        public static final int detial_fb = 0x7f08007f;

        public static final int detial_hold = 0x7f080080;

        public static final int detial_reserve = 0x7f080081;

        public static final int e_resource_db = 0x7f080082;

        public static final int e_resource_db_icon = 0x7f080083;

        public static final int e_resource_ebook = 0x7f080084;

        public static final int e_resource_ebook_icon = 0x7f080085;

        public static final int e_resource_selected = 0x7f080086;

        public static final int e_resource_unselected = 0x7f080087;

        public static final int e_resource_volumn = 0x7f080088;

        public static final int e_resource_volumn_icon = 0x7f080089;

        public static final int e_resource_wrapper = 0x7f08008a;

        /**
         * Differs from ColorRes.gray: 0x7f08008b here, 0x7f060049 there. Both are plain int, so
         * passing one where the other is expected compiles and yields an ID from the wrong group.
         */
        public static final int gray = 0x7f08008b;

        /**
         * Same case as gray: ColorRes.green is 0x7f06004a, this is 0x7f08008c, and a mix-up still
         * compiles because both are int.
         */
        public static final int green = 0x7f08008c;

        public static final int grid_item_text_color = 0x7f08008d;

        public static final int grid_shape = 0x7f08008e;

        /**
         * Shares its name with IdRes.home (0x7f090097); this one is 0x7f08008f.
         */
        public static final int home = 0x7f08008f;

        public static final int hylib_title_bg = 0x7f080090;

        /**
         * Fields i00 to i0d take consecutive IDs 0x7f080091 to 0x7f08009d. Their name suffixes
         * skip 06, so from i07 on the suffix runs one ahead of the step count from i00: i0d reads
         * 0x0d by name but is only 12 steps past i00.
         */
        public static final int i00 = 0x7f080091;

        public static final int i01 = 0x7f080092;

        public static final int i02 = 0x7f080093;

        public static final int i03 = 0x7f080094;

        public static final int i04 = 0x7f080095;

        public static final int i05 = 0x7f080096;

        /**
         * Directly follows i05 in value, 0x7f080096 then 0x7f080097, despite the suffix skip.
         */
        public static final int i07 = 0x7f080097;

        public static final int i08 = 0x7f080098;

        public static final int i09 = 0x7f080099;

        public static final int i0a = 0x7f08009a;

        public static final int i0b = 0x7f08009b;

        public static final int i0c = 0x7f08009c;

        public static final int i0d = 0x7f08009d;

        public static final int ic_action_call = 0x7f08009e;

        public static final int ic_action_search = 0x7f08009f;

        public static final int ic_btn_search2 = 0x7f0800a0;

        public static final int ic_delete = 0x7f0800a1;

        public static final int ic_launcher = 0x7f0800a2;

        public static final int ic_menu_lbs = 0x7f0800a3;

        public static final int ic_menu_lbs_light = 0x7f0800a4;

        public static final int ic_menu_moreoverflow = 0x7f0800a5;

        public static final int ic_webview_next_page = 0x7f0800a6;

        public static final int ic_webview_prev_page = 0x7f0800a7;

        public static final int ic_webview_refresh = 0x7f0800a8;

        /**
         * IdRes.icon is a different ID, 0x7f09009e; this DrawableRes entry is 0x7f0800a9.
         */
        public static final int icon = 0x7f0800a9;

        public static final int icon_action_search = 0x7f0800aa;

        public static final int icon_search = 0x7f0800ab;

        public static final int index_page_footer = 0x7f0800ac;

        public static final int library_card_logo = 0x7f0800ad;

        public static final int lightgrey = 0x7f0800ae;

        public static final int lightsteelblue = 0x7f0800af;

        public static final int location = 0x7f0800b0;

        public static final int login_btn_bg = 0x7f0800b1;

        public static final int logo_icon = 0x7f0800b2;

        public static final int logo_name = 0x7f0800b3;

        public static final int more = 0x7f0800b4;

        /**
         * IdRes.more_icon is 0x7f09010d; this DrawableRes entry is 0x7f0800b5, and the next field
         * jumps to 0x7f0800bf.
         */
        public static final int more_icon = 0x7f0800b5;

        public static final int notification_template_icon_bg = 0x7f0800bf;

        /**
         * Offsets jump from 0xbf at notification_template_icon_bg to 0xc3 here.
         */
        public static final int orange = 0x7f0800c3;

        public static final int p10 = 0x7f0800c4;

        public static final int rectangle_button_bg = 0x7f0800c5;

        public static final int red = 0x7f0800c6;

        public static final int rounded_button = 0x7f0800c7;

        public static final int rounded_button_background = 0x7f0800c8;

        public static final int scran = 0x7f0800c9;

        public static final int search = 0x7f0800ca;

        public static final int selected_rectangle_button_bg = 0x7f0800cb;

        public static final int shape = 0x7f0800cc;

        public static final int spinner_button_bg = 0x7f0800cd;

        public static final int states_warning = 0x7f0800ce;

        public static final int tab_txt_selector = 0x7f0800cf;

        public static final int tabbar_left_more = 0x7f0800d0;

        public static final int tabbar_right_more = 0x7f0800d1;

        public static final int tabbar_selected = 0x7f0800d2;

        public static final int template1_list_item_bg = 0x7f0800d3;

        public static final int test = 0x7f0800d4;

        public static final int text_click = 0x7f0800d5;

        public static final int tpml_list_map_icon = 0x7f0800d6;

        public static final int tpml_list_tab_activity_icon = 0x7f0800d7;

        public static final int tpml_list_tab_course_icon = 0x7f0800d8;

        public static final int tpml_list_tab_learning_icon = 0x7f0800d9;

        public static final int tpml_list_tab_service_msg_icon = 0x7f0800da;

        public static final int transparent = 0x7f0800db;

        /**
         * Last DrawableRes ID, 0x7f0800e3 (2131230947), reached by a jump from transparent at
         * 0x7f0800db.
         */
        public static final int white = 0x7f0800e3;
    }

    /**
     * IdRes is the largest group, prefix 0x7f09, with values rising from 0x7f090000 to 0x7f0901e7
     * in declaration order and the capitalised names such as EditText01 and TextView07 declared
     * first. Some names differ only by case or an underscore, like checkBox and checkbox or
     * itemLayout and item_layout; Java keeps them as distinct fields with distinct IDs. back_home,
     * home, icon, content_edit, language_setup, more_icon, navigation_bar and pre_page also occur
     * in other groups, each with a different value.
     */
    public static final class IdRes {

        /**
         * Base of the group: 0x7f090000 reads 2131296256 in decimal, and every other IdRes value
         * is this plus its low half.
         */
        public static final int EditText01 = 0x7f090000;

        public static final int EditText02 = 0x7f090001;

        public static final int EditText03 = 0x7f090002;

        public static final int EditText04 = 0x7f090003;

        public static final int EditText05 = 0x7f090004;

        public static final int TabHost01 = 0x7f090005;

        public static final int TextView01 = 0x7f090006;

        public static final int TextView02 = 0x7f090007;

        public static final int TextView03 = 0x7f090008;

        public static final int TextView04 = 0x7f090009;

        public static final int TextView05 = 0x7f09000a;

        public static final int TextView06 = 0x7f09000b;

        /**
         * TextView01 at 0x06 through TextView07 at 0x0c run consecutively, so this field is
         * 2131296256 + 12 = 2131296268.
         */
        public static final int TextView07 = 0x7f09000c;

        public static final int absence = 0x7f09000d;

        public static final int absence_class_listview = 0x7f09000e;

        public static final int account = 0x7f09000f;

        public static final int accountLabel = 0x7f090010;

        public static final int action0 = 0x7f090011;

        public static final int actionLayout = 0x7f090012;

        public static final int action_bar = 0x7f090013;

        public static final int action_bar_activity_content = 0x7f090014;

        public static final int action_bar_container = 0x7f090015;

        public static final int action_bar_root = 0x7f090016;

        public static final int action_bar_spinner = 0x7f090017;

        public static final int action_bar_subtitle = 0x7f090018;

        public static final int action_bar_title = 0x7f090019;

        /**
         * Offset jumps from 0x19 at action_bar_title to 0x1b here.
         */
        public static final int action_context_bar = 0x7f09001b;

        public static final int action_divider = 0x7f09001c;

        public static final int action_menu_divider = 0x7f09001e;

        public static final int action_menu_presenter = 0x7f09001f;

        public static final int action_mode_bar = 0x7f090020;

        public static final int action_mode_bar_stub = 0x7f090021;

        public static final int action_mode_close_button = 0x7f090022;

        public static final int activity_chooser_view_content = 0x7f090025;

        public static final int add_layout = 0x7f090027;

        public static final int alertTitle = 0x7f090028;

        public static final int all_code_chi = 0x7f09002a;

        public static final int always = 0x7f09002b;

        public static final int applyAgreeBtn = 0x7f09002c;

        public static final int applyBtn = 0x7f09002d;

        public static final int applyCancelBtn = 0x7f09002e;

        public static final int applyInfoContent = 0x7f09002f;

        public static final int applyInfoTitle = 0x7f090030;

        public static final int applyPageLayout = 0x7f090031;

        public static final int article_fragment_layout = 0x7f090032;

        /**
         * StringRes.back_home has the same name with ID 0x7f0e002f; this view ID is 0x7f090034.
         * Mixing them compiles, since both are int, but looks up a different entry.
         */
        public static final int back_home = 0x7f090034;

        public static final int back_img_home = 0x7f090035;

        public static final int beginning = 0x7f090036;

        public static final int bg = 0x7f090037;

        public static final int book_search = 0x7f090038;

        public static final int book_search_text = 0x7f090039;

        public static final int btnClearSearchText = 0x7f09003b;

        public static final int btnLayout = 0x7f09003c;

        public static final int btn_borrow_finished = 0x7f09003d;

        public static final int btn_gen_qrcode = 0x7f09003e;

        public static final int btn_goto_target = 0x7f09003f;

        public static final int btn_new_book_list = 0x7f090040;

        public static final int btn_scanner = 0x7f090041;

        public static final int btn_send_borrow_query = 0x7f090042;

        public static final int btn_skip = 0x7f090043;

        public static final int btn_switch_account = 0x7f090044;

        public static final int bubble = 0x7f090045;

        public static final int button1 = 0x7f090046;

        public static final int button2 = 0x7f090047;

        public static final int buttonPanel = 0x7f090048;

        public static final int cabinetSearchBar = 0x7f090049;

        public static final int cancelBtn = 0x7f09004a;

        public static final int cancelSearchIconBtn = 0x7f09004b;

        public static final int cancel_action = 0x7f09004c;

        public static final int category_container = 0x7f09004d;

        public static final int cell_background_image = 0x7f09004e;

        /**
         * checkBox (0x7f090052) and checkbox (0x7f090054) differ only in the case of one letter;
         * they are separate IDs, with checkBoxDisable between them at 0x7f090053. Offsets also
         * jump here from 0x4e.
         */
        public static final int checkBox = 0x7f090052;

        public static final int checkBoxDisable = 0x7f090053;

        public static final int checkbox = 0x7f090054;

        public static final int child_tv = 0x7f090055;

        public static final int chk_left = 0x7f090056;

        public static final int chk_right = 0x7f090057;

        public static final int chooseVolumnListView = 0x7f090058;

        public static final int chronometer = 0x7f090059;

        public static final int classsName = 0x7f09005a;

        public static final int clear = 0x7f09005b;

        public static final int collapseActionView = 0x7f09005e;

        public static final int contentPanel = 0x7f090060;

        /**
         * DrawableRes.content_edit is 0x7f08006f; this is the view ID 0x7f090061.
         */
        public static final int content_edit = 0x7f090061;

        public static final int count = 0x7f090063;

        public static final int custom = 0x7f090064;

        public static final int customPanel = 0x7f090065;

        public static final int dataLayout = 0x7f090066;

        public static final int date = 0x7f090067;

        public static final int dateChooser = 0x7f090068;

        public static final int dateGridView = 0x7f090069;

        public static final int date_and_section = 0x7f09006a;

        public static final int day = 0x7f09006b;

        public static final int dbTextView = 0x7f09006c;

        public static final int decor_content_parent = 0x7f09006d;

        public static final int default_activity_button = 0x7f09006e;

        public static final int descript = 0x7f09006f;

        public static final int description = 0x7f090070;

        public static final int descriptionText = 0x7f090071;

        /**
         * Offsets jump from 0x71 at descriptionText to 0x77 here.
         */
        public static final int detial_action_layout = 0x7f090077;

        public static final int detial_favorite_textview = 0x7f090078;

        public static final int detial_reserve_textview = 0x7f090079;

        public static final int detial_share_textview = 0x7f09007a;

        public static final int devisionNameLL = 0x7f09007b;

        public static final int devisionNameTV = 0x7f09007c;

        public static final int disableHome = 0x7f09007d;

        public static final int distance = 0x7f09007e;

        public static final int distance_kilometer = 0x7f09007f;

        public static final int ebookTextView = 0x7f090080;

        public static final int edit_query = 0x7f090081;

        public static final int end = 0x7f090082;

        public static final int end_padder = 0x7f090083;

        public static final int expand_activities_button = 0x7f090087;

        public static final int expanded_menu = 0x7f090088;

        /**
         * forgetPW and forgetPwd are two fields with adjacent IDs 0x7f09008d and 0x7f09008e, not
         * one field under two spellings.
         */
        public static final int forgetPW = 0x7f09008d;

        public static final int forgetPwd = 0x7f09008e;

        public static final int fragment_container = 0x7f09008f;

        public static final int frontItemColorImg = 0x7f090090;

        public static final int frontTitleImg = 0x7f090091;

        public static final int glide_tag = 0x7f090092;

        public static final int group_tv = 0x7f090093;

        public static final int holdCountBg = 0x7f090094;

        public static final int holdCountLayout = 0x7f090095;

        public static final int holdCountTextView = 0x7f090096;

        /**
         * DrawableRes.home is 0x7f08008f; homeAsUp on the next line is a separate view ID one
         * above this one.
         */
        public static final int home = 0x7f090097;

        public static final int homeAsUp = 0x7f090098;

        public static final int home_icon = 0x7f090099;

        public static final int hylib_login_forget_pw = 0x7f09009a;

        public static final int hylib_login_intro = 0x7f09009b;

        public static final int hylib_login_sign_up = 0x7f09009c;

        public static final int hylib_reserve_for_tpml_layout = 0x7f09009d;

        /**
         * DrawableRes.icon is 0x7f0800a9; this view ID is 0x7f09009e.
         */
        public static final int icon = 0x7f09009e;

        public static final int iconLayout = 0x7f09009f;

        public static final int iconWrapperLayout = 0x7f0900a0;

        public static final int ifRoom = 0x7f0900a2;

        public static final int image = 0x7f0900a3;

        public static final int imageLayout = 0x7f0900a4;

        public static final int imageQRCode = 0x7f0900a5;

        public static final int image_barcode = 0x7f0900a6;

        public static final int imgPageBg = 0x7f0900a7;

        public static final int imgWebviewNextPage = 0x7f0900a8;

        public static final int imgWebviewPrevPage = 0x7f0900a9;

        public static final int imgWebviewRefresh = 0x7f0900aa;

        public static final int img_article_background = 0x7f0900ab;

        public static final int img_guide_page = 0x7f0900ac;

        public static final int img_text_bg = 0x7f0900ad;

        public static final int inde_grid_view = 0x7f0900ae;

        public static final int info = 0x7f0900af;

        public static final int infoWrapper = 0x7f0900b0;

        public static final int inputSearch = 0x7f0900b1;

        public static final int isbn_search = 0x7f0900b2;

        public static final int itemBGImg = 0x7f0900b3;

        /**
         * itemLayout (0x7f0900b4) and item_layout (0x7f0900b5) are separate adjacent IDs; the
         * underscore alone tells them apart.
         */
        public static final int itemLayout = 0x7f0900b4;

        public static final int item_layout = 0x7f0900b5;

        public static final int iv_background = 0x7f0900b7;

        public static final int kaohsiungbus_listitem = 0x7f0900b8;

        public static final int keepCb = 0x7f0900b9;

        public static final int ksbus_carid = 0x7f0900ba;

        public static final int ksbus_estimatetime = 0x7f0900bb;

        public static final int ksbus_stopname = 0x7f0900bc;

        public static final int ksbusstop_distance = 0x7f0900bd;

        public static final int ksbusstop_kilometer = 0x7f0900be;

        public static final int ksbusstop_namezh = 0x7f0900bf;

        public static final int ksbusstop_routeid = 0x7f0900c0;

        public static final int ksbusstop_time = 0x7f0900c1;

        /**
         * LayoutRes.language_setup is 0x7f0b004d; this view ID 0x7f0900c2 is a different entry
         * under the same name.
         */
        public static final int language_setup = 0x7f0900c2;

        public static final int layout_headerview = 0x7f0900c4;

        public static final int layout_targettype_html_main = 0x7f0900c5;

        public static final int lbs_address_btn = 0x7f0900c6;

        public static final int lbs_all_lib = 0x7f0900c7;

        public static final int lbs_branch_list = 0x7f0900c8;

        public static final int lbs_current_lib = 0x7f0900c9;

        public static final int lbs_dis_tv = 0x7f0900ca;

        public static final int lbs_lib_title_tv = 0x7f0900cb;

        public static final int lbs_lib_title_tv_ll = 0x7f0900cc;

        public static final int lbs_list = 0x7f0900cd;

        public static final int lbs_my_location = 0x7f0900ce;

        public static final int lbs_period_tv = 0x7f0900cf;

        public static final int lbs_phone_btn = 0x7f0900d0;

        public static final int lbs_search_area = 0x7f0900d1;

        public static final int lbs_search_edit = 0x7f0900d2;

        public static final int lbs_search_icon = 0x7f0900d3;

        public static final int lbs_toolBar = 0x7f0900d4;

        public static final int lbs_webview = 0x7f0900d5;

        public static final int leftFooterTextView = 0x7f0900d7;

        public static final int left_btn_goto_target = 0x7f0900d8;

        public static final int left_coupon_container = 0x7f0900d9;

        public static final int left_img_article_background = 0x7f0900da;

        public static final int left_img_text_bg = 0x7f0900db;

        public static final int left_more = 0x7f0900dc;

        public static final int left_progress_bar = 0x7f0900dd;

        public static final int left_txt_subtitle = 0x7f0900de;

        public static final int left_txt_title = 0x7f0900df;

        public static final int left_view_text_margin_top = 0x7f0900e0;

        public static final int line1 = 0x7f0900e1;

        public static final int line3 = 0x7f0900e2;

        public static final int linear_barcode_zone = 0x7f0900e3;

        public static final int linear_book_search_action_zone = 0x7f0900e4;

        public static final int linear_borrow_scanner_event_section = 0x7f0900e5;

        public static final int linear_borrow_scanner_section = 0x7f0900e6;

        public static final int linear_qrcode_option_event_section = 0x7f0900e7;

        public static final int linear_qrcode_option_section = 0x7f0900e8;

        public static final int linkText = 0x7f0900e9;

        /**
         * Separate from list_item (0x7f0900f2) and list_items (0x7f0900f3) further down; this one
         * is 0x7f0900ea.
         */
        public static final int listItem = 0x7f0900ea;

        public static final int listItemImg = 0x7f0900eb;

        public static final int listItemLeftTopLL = 0x7f0900ec;

        public static final int listMode = 0x7f0900ed;

        public static final int listView = 0x7f0900ee;

        public static final int listView2 = 0x7f0900ef;

        public static final int listView_KaohsiungBus = 0x7f0900f0;

        public static final int listView_KaohsiungBusStop = 0x7f0900f1;

        public static final int list_item = 0x7f0900f2;

        public static final int list_items = 0x7f0900f3;

        public static final int locateIcon = 0x7f0900f4;

        public static final int loginBtn = 0x7f0900f5;

        public static final int loginPageLayout = 0x7f0900f6;

        public static final int loginbg = 0x7f0900f7;

        public static final int logo = 0x7f0900f8;

        public static final int logoIV = 0x7f0900f9;

        public static final int logoImageView = 0x7f0900fa;

        public static final int logoutBtn = 0x7f0900fb;

        public static final int logout_button_layout = 0x7f0900fc;

        public static final int lp_hylib_layout = 0x7f0900fd;

        public static final int mExpandableListView = 0x7f0900fe;

        public static final int main = 0x7f0900ff;

        public static final int mainLayout = 0x7f090100;

        public static final int main_list_view = 0x7f090101;

        public static final int main_pager = 0x7f090102;

        public static final int main_table = 0x7f090103;

        public static final int maintable2 = 0x7f090104;

        /**
         * Offsets jump from 0x104 at maintable2 to 0x106 here.
         */
        public static final int media_actions = 0x7f090106;

        public static final int menuItemContainer = 0x7f090107;

        public static final int middle = 0x7f090108;

        public static final int month = 0x7f09010a;

        public static final int monthTV = 0x7f09010b;

        /**
         * moreIcon (0x7f09010c) and more_icon (0x7f09010d) are distinct adjacent IDs, and
         * DrawableRes.more_icon is a third, 0x7f0800b5.
         */
        public static final int moreIcon = 0x7f09010c;

        public static final int more_icon = 0x7f09010d;

        public static final int multiply = 0x7f09010e;

        public static final int myLinearLayout = 0x7f09010f;

        /**
         * LayoutRes.navigation_bar is 0x7f0b006b; this is 0x7f090110, and the next field jumps to
         * 0x7f090112.
         */
        public static final int navigation_bar = 0x7f090110;

        public static final int never = 0x7f090112;

        public static final int new_books_container = 0x7f090113;

        public static final int new_books_list_btn_container = 0x7f090114;

        public static final int new_books_zone = 0x7f090115;

        public static final int newsLL = 0x7f090116;

        public static final int newsListView = 0x7f090117;

        public static final int newsListViewTitle = 0x7f090118;

        public static final int nextWeekBtn = 0x7f090119;

        public static final int none = 0x7f09011a;

        public static final int normal = 0x7f09011b;

        public static final int notificationSettingLV = 0x7f09011c;

        /**
         * Offsets jump from 0x11c at notificationSettingLV to 0x120 here.
         */
        public static final int numberTextView = 0x7f090120;

        public static final int otherLayout = 0x7f090121;

        public static final int outerLayout = 0x7f090122;

        public static final int outly = 0x7f090123;

        public static final int padding_view = 0x7f090124;

        public static final int pager = 0x7f090125;

        public static final int panel_borrow_conform = 0x7f090126;

        public static final int panel_borrow_result = 0x7f090127;

        public static final int parentPanel = 0x7f090129;

        public static final int preWeekBtn = 0x7f09012b;

        /**
         * StringRes.pre_page is 0x7f0e00e7; the view ID here is 0x7f09012c.
         */
        public static final int pre_page = 0x7f09012c;

        public static final int product_label = 0x7f09012d;

        public static final int progress_bar = 0x7f09012e;

        public static final int progress_bar_text = 0x7f09012f;

        public static final int progress_circle_bar = 0x7f090130;

        public static final int progress_circular = 0x7f090131;

        public static final int progress_horizontal = 0x7f090132;

        public static final int pubdateText = 0x7f090133;

        public static final int pw = 0x7f090134;

        public static final int pwLabel = 0x7f090135;

        public static final int radio = 0x7f090136;

        public static final int realtabcontent = 0x7f090137;

        public static final int realtabcontents = 0x7f090138;

        public static final int relativeLayout1 = 0x7f090139;

        public static final int reserv_book_auth = 0x7f09013a;

        public static final int reserv_book_choose_site_btn = 0x7f09013b;

        public static final int reserv_book_choose_spinner = 0x7f09013c;

        public static final int reserv_book_getsite = 0x7f09013d;

        public static final int reserv_book_title = 0x7f09013e;

        public static final int rightFooterTextView = 0x7f090140;

        public static final int right_btn_goto_target = 0x7f090141;

        public static final int right_coupon_container = 0x7f090142;

        public static final int right_footer = 0x7f090143;

        public static final int right_img_article_background = 0x7f090145;

        public static final int right_img_text_bg = 0x7f090146;

        public static final int right_more = 0x7f090147;

        public static final int right_progress_bar = 0x7f090148;

        public static final int right_txt_subtitle = 0x7f09014a;

        public static final int right_txt_title = 0x7f09014b;

        public static final int right_view_text_margin_top = 0x7f09014c;

        public static final int rlt_detail_collections = 0x7f09014d;

        public static final int rlt_gen_qrcode_section = 0x7f09014e;

        public static final int rlt_main_tab = 0x7f09014f;

        public static final int sample = 0x7f090150;

        public static final int sample1 = 0x7f090151;

        public static final int sample2 = 0x7f090152;

        public static final int sample3 = 0x7f090153;

        public static final int sample4 = 0x7f090154;

        public static final int sample5 = 0x7f090155;

        public static final int sample_1 = 0x7f090156;

        public static final int scr_category_container = 0x7f090157;

        public static final int scr_new_books = 0x7f090158;

        public static final int screen = 0x7f090159;

        public static final int scrollIndicatorDown = 0x7f09015b;

        public static final int scrollIndicatorUp = 0x7f09015c;

        public static final int scrollView = 0x7f09015d;

        public static final int scroller = 0x7f09015f;

        public static final int searchEditText = 0x7f090160;

        public static final int searchIconBtn = 0x7f090161;

        public static final int searchLayout = 0x7f090162;

        public static final int searchPanel = 0x7f090163;

        public static final int searchZone = 0x7f090164;

        public static final int search_badge = 0x7f090165;

        public static final int search_bar = 0x7f090166;

        public static final int search_btn = 0x7f090167;

        public static final int search_button = 0x7f090168;

        public static final int search_close_btn = 0x7f090169;

        public static final int search_delete = 0x7f09016a;

        public static final int search_edit = 0x7f09016b;

        public static final int search_edit_frame = 0x7f09016c;

        public static final int search_go_btn = 0x7f09016d;

        public static final int search_icon = 0x7f09016e;

        public static final int search_mag_icon = 0x7f09016f;

        public static final int search_plate = 0x7f090170;

        public static final int search_src_text = 0x7f090171;

        public static final int search_voice_btn = 0x7f090172;

        public static final int sectionTite = 0x7f090173;

        public static final int section_style_scrollview = 0x7f090174;

        public static final int section_style_views_container = 0x7f090175;

        public static final int select_dialog_listview = 0x7f090176;

        public static final int selected_bg = 0x7f090177;

        public static final int semaster = 0x7f090178;

        public static final int separateLine = 0x7f090179;

        public static final int settingLL = 0x7f09017a;

        public static final int settingName = 0x7f09017b;

        public static final int shortcut = 0x7f09017c;

        public static final int showCustom = 0x7f09017d;

        public static final int showHome = 0x7f09017e;

        public static final int showTitle = 0x7f09017f;

        public static final int show_info = 0x7f090180;

        public static final int show_no_item = 0x7f090181;

        /**
         * Offsets jump from 0x181 at show_no_item to 0x186 here, a step of 5.
         */
        public static final int spacer = 0x7f090186;

        public static final int spinnerLayout = 0x7f090187;

        public static final int split_action_bar = 0x7f090188;

        public static final int src_atop = 0x7f090189;

        public static final int src_in = 0x7f09018a;

        public static final int src_over = 0x7f09018b;

        public static final int status_bar_latest_event_content = 0x7f09018d;

        public static final int subdescription = 0x7f09018e;

        public static final int submit = 0x7f090190;

        public static final int submit_area = 0x7f090191;

        public static final int subtitle = 0x7f090192;

        public static final int switch1 = 0x7f090193;

        public static final int tabIcon = 0x7f090194;

        public static final int tabMode = 0x7f090195;

        public static final int tabNameTV = 0x7f090196;

        public static final int tab_bar_container = 0x7f090197;

        public static final int tab_bg = 0x7f090198;

        public static final int tab_icon = 0x7f090199;

        public static final int tab_selected_icon = 0x7f09019a;

        public static final int tab_text = 0x7f09019b;

        public static final int teach_search = 0x7f09019c;

        public static final int teach_zone = 0x7f09019d;

        public static final int text = 0x7f09019e;

        public static final int text2 = 0x7f09019f;

        public static final int textSpacerNoButtons = 0x7f0901a0;

        public static final int textView = 0x7f0901a2;

        public static final int textView1 = 0x7f0901a3;

        public static final int textView2 = 0x7f0901a4;

        public static final int text_borrow_scanner_prompt = 0x7f0901a5;

        public static final int text_detail_branch_borrow = 0x7f0901a6;

        public static final int text_detail_collections_dynamic = 0x7f0901a7;

        public static final int text_detail_collections_title = 0x7f0901a8;

        public static final int text_detail_favorite = 0x7f0901a9;

        public static final int text_detail_reserve = 0x7f0901aa;

        public static final int text_detail_share = 0x7f0901ab;

        public static final int text_qrcode_option_prompt = 0x7f0901ad;

        public static final int text_user_name = 0x7f0901ae;

        public static final int text_views_conainer = 0x7f0901af;

        public static final int time = 0x7f0901b2;

        /**
         * title (0x7f0901b3), titleLinearLayout, titleTV, titleText and title_bar are distinct
         * IDs, each with its own value.
         */
        public static final int title = 0x7f0901b3;

        public static final int titleLinearLayout = 0x7f0901b5;

        public static final int titleTV = 0x7f0901b6;

        public static final int titleText = 0x7f0901b7;

        public static final int title_bar = 0x7f0901b8;

        public static final int title_bg = 0x7f0901b9;

        public static final int title_template = 0x7f0901ba;

        public static final int togglebutton = 0x7f0901bb;

        public static final int toolbar = 0x7f0901bc;

        public static final int toolbarLayout = 0x7f0901bd;

        public static final int toolbar_progress_bar = 0x7f0901be;

        public static final int topPanel = 0x7f0901c0;

        /**
         * Offsets jump from 0x1c0 at topPanel to 0x1c5 here.
         */
        public static final int txtLoggedInUser = 0x7f0901c5;

        public static final int txtSearchText = 0x7f0901c6;

        public static final int txt_barcode = 0x7f0901c7;

        public static final int txt_borrow_result = 0x7f0901c8;

        public static final int txt_borrow_scanner_content = 0x7f0901c9;

        public static final int txt_count_down = 0x7f0901ca;

        public static final int txt_filter = 0x7f0901cb;

        public static final int txt_item_name = 0x7f0901cc;

        public static final int txt_item_text = 0x7f0901cd;

        public static final int txt_item_value = 0x7f0901ce;

        public static final int txt_library_card_content = 0x7f0901cf;

        public static final int txt_new_books = 0x7f0901d0;

        public static final int txt_operation_hint = 0x7f0901d1;

        public static final int txt_subtitle = 0x7f0901d2;

        public static final int txt_title = 0x7f0901d3;

        public static final int typeLayout1 = 0x7f0901d4;

        public static final int typeLayout2 = 0x7f0901d5;

        public static final int up = 0x7f0901d7;

        public static final int useLogo = 0x7f0901d8;

        /**
         * userInfoLayout (0x7f0901d9) and user_info_layout (0x7f0901db) differ in spelling only,
         * with userName between them; they are separate IDs.
         */
        public static final int userInfoLayout = 0x7f0901d9;

        public static final int userName = 0x7f0901da;

        public static final int user_info_layout = 0x7f0901db;

        public static final int view_scroll_cover = 0x7f0901dd;

        public static final int view_text_margin_top = 0x7f0901de;

        public static final int volumnTextView = 0x7f0901e0;

        public static final int web = 0x7f0901e1;

        public static final int webToolbar = 0x7f0901e2;

        public static final int webViewMap = 0x7f0901e3;

        public static final int week = 0x7f0901e4;

        public static final int withText = 0x7f0901e5;

        public static final int wrap_content = 0x7f0901e6;

        /**
         * Highest IdRes ID, 0x7f0901e7: 2131296256 + 487 = 2131296743.
         */
        public static final int wrapperLayout = 0x7f0901e7;
    }

    /**
     * LayoutRes IDs use the prefix 0x7f0b, rising in declaration order from 0x7f0b0000 to
     * 0x7f0b0093 with several breaks, the widest from 0x24 at date_chooser_layout to 0x33 at
     * expandlist. Three names also occur in other groups: language_setup and navigation_bar in
     * IdRes, login in StringRes.
     */
    public static final class LayoutRes {

        /**
         * First LayoutRes ID; 0x7f0b0000 is 2131427328 as a decimal int.
         */
        public static final int abc_action_bar_title_item = 0x7f0b0000;

        public static final int abc_action_bar_up_container = 0x7f0b0001;

        public static final int abc_action_bar_view_list_nav_layout = 0x7f0b0002;

        public static final int abc_action_menu_item_layout = 0x7f0b0003;

        public static final int abc_action_menu_layout = 0x7f0b0004;

        public static final int abc_action_mode_bar = 0x7f0b0005;

        public static final int abc_action_mode_close_item_material = 0x7f0b0006;

        public static final int abc_activity_chooser_view = 0x7f0b0007;

        public static final int abc_activity_chooser_view_list_item = 0x7f0b0008;

        public static final int abc_alert_dialog_button_bar_material = 0x7f0b0009;

        public static final int abc_alert_dialog_material = 0x7f0b000a;

        /**
         * Offset jumps from 0x0a at abc_alert_dialog_material to 0x0c here.
         */
        public static final int abc_dialog_title_material = 0x7f0b000c;

        public static final int abc_expanded_menu_layout = 0x7f0b000d;

        public static final int abc_list_menu_item_checkbox = 0x7f0b000e;

        public static final int abc_list_menu_item_icon = 0x7f0b000f;

        public static final int abc_list_menu_item_layout = 0x7f0b0010;

        public static final int abc_list_menu_item_radio = 0x7f0b0011;

        public static final int abc_popup_menu_item_layout = 0x7f0b0013;

        public static final int abc_screen_content_include = 0x7f0b0014;

        public static final int abc_screen_simple = 0x7f0b0015;

        public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0016;

        public static final int abc_screen_toolbar = 0x7f0b0017;

        public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0018;

        public static final int abc_search_view = 0x7f0b0019;

        public static final int abc_select_dialog_material = 0x7f0b001a;

        public static final int absence_class = 0x7f0b001b;

        public static final int absenceclass_adapter = 0x7f0b001c;

        public static final int absenceclass_simpleadapter = 0x7f0b001d;

        public static final int article_page_segment = 0x7f0b001e;

        public static final int cp_hylib_add_dialog = 0x7f0b001f;

        public static final int cp_hylib_add_template = 0x7f0b0020;

        public static final int custom_simple_spinner_item = 0x7f0b0021;

        public static final int custom_tab = 0x7f0b0022;

        public static final int date_chooser_item_layout = 0x7f0b0023;

        public static final int date_chooser_layout = 0x7f0b0024;

        /**
         * Offsets jump from 0x24 to 0x33 here, a step of 15 between neighbouring fields.
         */
        public static final int expandlist = 0x7f0b0033;

        public static final int expandlist_child = 0x7f0b0034;

        public static final int expandlist_group = 0x7f0b0035;

        public static final int favorite_list_item = 0x7f0b0036;

        public static final int fragment_sigle_selection = 0x7f0b0037;

        public static final int fragment_target_type_hy_lib_qrcode_option = 0x7f0b0038;

        public static final int guide_activity = 0x7f0b0039;

        public static final int hylib_borrow_entry = 0x7f0b003a;

        public static final int hylib_e_resource = 0x7f0b003b;

        public static final int hylib_get_book_detail = 0x7f0b003c;

        public static final int hylib_get_book_detail_for_tpml = 0x7f0b003d;

        public static final int hylib_lbs_all_branch = 0x7f0b003e;

        public static final int hylib_lbs_cp = 0x7f0b003f;

        public static final int hylib_lbs_map = 0x7f0b0040;

        public static final int hylib_my_qrcode = 0x7f0b0041;

        public static final int hylib_reserve_for_tpml = 0x7f0b0042;

        public static final int hylib_user_info_function = 0x7f0b0043;

        public static final int index_check = 0x7f0b0044;

        public static final int index_page = 0x7f0b0045;

        public static final int index_page_item = 0x7f0b0046;

        public static final int kaohsiung_foods = 0x7f0b0047;

        public static final int kaohsiungbus = 0x7f0b0048;

        public static final int kaohsiungbus_list_adapter = 0x7f0b0049;

        public static final int kaohsiungbus_list_view = 0x7f0b004a;

        public static final int kaohsiungbusstop = 0x7f0b004b;

        public static final int kaohsiungbusstop_adapter = 0x7f0b004c;

        /**
         * IdRes.language_setup is 0x7f0900c2; this layout ID is 0x7f0b004d.
         */
        public static final int language_setup = 0x7f0b004d;

        public static final int list = 0x7f0b004e;

        public static final int list_tpml2 = 0x7f0b004f;

        public static final int listforsef = 0x7f0b0050;

        /**
         * StringRes.login is 0x7f0e00cf; this layout ID is 0x7f0b0051, and login_dialog next is
         * 0x7f0b0052.
         */
        public static final int login = 0x7f0b0051;

        public static final int login_dialog = 0x7f0b0052;

        public static final int logout_button = 0x7f0b0053;

        public static final int lp_hylib_book_query_module = 0x7f0b0054;

        public static final int lp_hylib_expandlist_child = 0x7f0b0055;

        public static final int lp_hylib_expandlist_group = 0x7f0b0056;

        public static final int lp_hylib_lbs_list_all_branch_item = 0x7f0b0057;

        public static final int lp_hylib_lbs_list_item = 0x7f0b0058;

        public static final int lp_hylib_list = 0x7f0b0059;

        public static final int lp_hylib_search = 0x7f0b005a;

        public static final int lp_hylib_template = 0x7f0b005b;

        public static final int lp_template1 = 0x7f0b005c;

        public static final int lp_template1forsef = 0x7f0b005d;

        public static final int lp_template2 = 0x7f0b005e;

        public static final int lp_template3 = 0x7f0b005f;

        public static final int lp_template4 = 0x7f0b0060;

        public static final int lp_template5 = 0x7f0b0061;

        public static final int lp_template6 = 0x7f0b0062;

        public static final int lp_template8 = 0x7f0b0063;

        public static final int lp_template_book_reader = 0x7f0b0064;

        public static final int lp_template_for_tmpl = 0x7f0b0065;

        public static final int lp_template_for_tpml2 = 0x7f0b0066;

        public static final int lp_template_multi_choice = 0x7f0b0067;

        public static final int main_tab = 0x7f0b0068;

        public static final int mp_frame_container = 0x7f0b0069;

        public static final int mp_page_based = 0x7f0b006a;

        /**
         * IdRes.navigation_bar is 0x7f090110; this layout ID is 0x7f0b006b, and the next field
         * jumps to 0x7f0b006e.
         */
        public static final int navigation_bar = 0x7f0b006b;

        public static final int notification_media_action = 0x7f0b006e;

        public static final int notification_media_cancel_action = 0x7f0b006f;

        public static final int notification_setting_dialog = 0x7f0b0070;

        public static final int notification_setting_item_layout = 0x7f0b0071;

        public static final int notification_template_big_media = 0x7f0b0072;

        /**
         * Offsets jump from 0x72 to 0x74 here, then from 0x74 to 0x79 at the next field.
         */
        public static final int notification_template_big_media_narrow = 0x7f0b0074;

        public static final int notification_template_media = 0x7f0b0079;

        public static final int notification_template_part_chronometer = 0x7f0b007b;

        public static final int notification_template_part_time = 0x7f0b007c;

        public static final int nsc_user_info_function = 0x7f0b007d;

        public static final int search_bar_layout = 0x7f0b007e;

        public static final int sef_searchpage_all_cod_china_copy_query = 0x7f0b007f;

        public static final int sef_searchpage_all_cod_china_copy_query_with_cert = 0x7f0b0080;

        public static final int sef_searchpage_all_cod_china_copy_query_without_apply = 0x7f0b0081;

        public static final int sef_searchpage_all_cod_tw_copy_query = 0x7f0b0082;

        public static final int segment_list = 0x7f0b0083;

        public static final int segment_tab = 0x7f0b0084;

        public static final int select_dialog_item_material = 0x7f0b0085;

        public static final int select_dialog_multichoice_material = 0x7f0b0086;

        public static final int select_dialog_singlechoice_material = 0x7f0b0087;

        public static final int setting_list_item = 0x7f0b0088;

        public static final int single_image_layout = 0x7f0b0089;

        public static final int single_list_item_view = 0x7f0b008a;

        public static final int single_selection_item = 0x7f0b008b;

        public static final int support_simple_spinner_dropdown_item = 0x7f0b008c;

        public static final int targettype_html = 0x7f0b008d;

        public static final int targettype_map = 0x7f0b008e;

        public static final int targettype_rss_content = 0x7f0b008f;

        public static final int targettype_setting = 0x7f0b0090;

        public static final int two_level_list_page = 0x7f0b0091;

        public static final int two_level_lp_section_style_item = 0x7f0b0092;

        /**
         * Last LayoutRes ID, 0x7f0b0093: 2131427328 + 147 = 2131427475.
         */
        public static final int two_level_lp_tab_style_item = 0x7f0b0093;
    }

    /**
     * StringRes IDs use the prefix 0x7f0e and rise in declaration order from 0x7f0e0000 to
     * 0x7f0e0118; the first break comes early, from abc_capital_on at 0x09 to abc_search_hint at
     * 0x16. Several names are phrased like flags (isOpenLBS, enable_borrow_book,
     * show_teacher_zone), yet they belong to the string group, unlike the BoolRes entries.
     * back_home, login and pre_page also exist in IdRes or LayoutRes with other values.
     */
    public static final class StringRes {

        /**
         * First StringRes ID; 0x7f0e0000 is 2131623936 as a decimal int.
         */
        public static final int abc_action_bar_home_description = 0x7f0e0000;

        public static final int abc_action_bar_home_description_format = 0x7f0e0001;

        public static final int abc_action_bar_home_subtitle_description_format = 0x7f0e0002;

        public static final int abc_action_bar_up_description = 0x7f0e0003;

        public static final int abc_action_menu_overflow_description = 0x7f0e0004;

        public static final int abc_action_mode_done = 0x7f0e0005;

        public static final int abc_activity_chooser_view_see_all = 0x7f0e0006;

        public static final int abc_activitychooserview_choose_application = 0x7f0e0007;

        public static final int abc_capital_off = 0x7f0e0008;

        public static final int abc_capital_on = 0x7f0e0009;

        /**
         * Offset jumps from 0x09 to 0x16, so this eleventh field has offset 22.
         */
        public static final int abc_search_hint = 0x7f0e0016;

        public static final int abc_searchview_description_clear = 0x7f0e0017;

        public static final int abc_searchview_description_query = 0x7f0e0018;

        public static final int abc_searchview_description_search = 0x7f0e0019;

        public static final int abc_searchview_description_submit = 0x7f0e001a;

        public static final int abc_searchview_description_voice = 0x7f0e001b;

        public static final int abc_shareactionprovider_share_with = 0x7f0e001c;

        public static final int abc_shareactionprovider_share_with_application = 0x7f0e001d;

        public static final int abc_toolbar_collapse_description = 0x7f0e001e;

        public static final int action_settings = 0x7f0e001f;

        /**
         * Consecutive IDs 0x7f0e0020 to 0x7f0e0026 cover the seven
         * all_code_china_copy_query_sample entries, whose name suffixes (1, 2_1, 3_1 to 3_5) do
         * not line up with the offsets.
         */
        public static final int all_code_china_copy_query_sample_1 = 0x7f0e0020;

        public static final int all_code_china_copy_query_sample_2_1 = 0x7f0e0021;

        public static final int all_code_china_copy_query_sample_3_1 = 0x7f0e0022;

        public static final int all_code_china_copy_query_sample_3_2 = 0x7f0e0023;

        public static final int all_code_china_copy_query_sample_3_3 = 0x7f0e0024;

        public static final int all_code_china_copy_query_sample_3_4 = 0x7f0e0025;

        public static final int all_code_china_copy_query_sample_3_5 = 0x7f0e0026;

        public static final int all_devices_channel = 0x7f0e0027;

        public static final int all_registered_channel = 0x7f0e0028;

        public static final int already_registered = 0x7f0e0029;

        public static final int app_exit_check = 0x7f0e002a;

        /**
         * 0x7f0e002b is 2131623936 + 43 = 2131623979; the next field, assets_folder, jumps to
         * 0x7f0e002d.
         */
        public static final int app_name = 0x7f0e002b;

        public static final int assets_folder = 0x7f0e002d;

        public static final int assets_folder_file_count = 0x7f0e002e;

        public static final int back_home = 0x7f0e002f;

        public static final int borrow_book_txt_api = 0x7f0e0030;

        /**
         * Offsets jump from 0x30 at borrow_book_txt_api to 0x33 here, then to 0x35 at the next
         * field.
         */
        public static final int checking_network = 0x7f0e0033;

        public static final int common_alert = 0x7f0e0035;

        public static final int common_back = 0x7f0e0036;

        public static final int common_cancel = 0x7f0e0037;

        public static final int common_confirm = 0x7f0e0038;

        public static final int common_delete = 0x7f0e0039;

        public static final int common_error = 0x7f0e003a;

        public static final int common_exit = 0x7f0e003b;

        public static final int common_faild = 0x7f0e003c;

        public static final int common_google_play_services_unknown_issue = 0x7f0e003d;

        public static final int common_loading = 0x7f0e003e;

        public static final int common_loading_data_failed = 0x7f0e003f;

        public static final int common_networkDisconnectTitle = 0x7f0e0040;

        /**
         * common_networkDisconnectkMsg and common_network_disconnect_msg below are distinct
         * entries, 0x7f0e0041 and 0x7f0e0042; neither name is an alias of the other.
         */
        public static final int common_networkDisconnectkMsg = 0x7f0e0041;

        public static final int common_network_disconnect_msg = 0x7f0e0042;

        public static final int common_processing = 0x7f0e0043;

        public static final int common_processingdata = 0x7f0e0044;

        public static final int common_save = 0x7f0e0045;

        public static final int common_sorry = 0x7f0e0046;

        public static final int common_success = 0x7f0e0047;

        public static final int common_wait = 0x7f0e0048;

        public static final int common_warning = 0x7f0e0049;

        public static final int custom_navigation_bar = 0x7f0e004a;

        public static final int data_load = 0x7f0e004b;

        public static final int data_source = 0x7f0e004c;

        public static final int delete_folder = 0x7f0e004e;

        public static final int enable_borrow_book = 0x7f0e004f;

        public static final int enable_cp_sharing = 0x7f0e0050;

        public static final int enable_library_card = 0x7f0e0051;

        public static final int error_config = 0x7f0e0052;

        /**
         * The eight external_api_ fields take consecutive IDs 0x7f0e0053 to 0x7f0e005a in
         * declaration order.
         */
        public static final int external_api_absence_class_lp = 0x7f0e0053;

        public static final int external_api_kaohsiung_bus_estimatetime_lp = 0x7f0e0054;

        public static final int external_api_kaohsiung_bus_lp = 0x7f0e0055;

        public static final int external_api_kaohsiung_bus_stop_lp = 0x7f0e0056;

        public static final int external_api_kaohsiung_bus_stop_static_lp = 0x7f0e0057;

        public static final int external_api_kaohsiung_foods_lp = 0x7f0e0058;

        public static final int external_api_student_class_lp = 0x7f0e0059;

        public static final int external_api_teacher_class_lp = 0x7f0e005a;

        public static final int fcm_fallback_notification_channel_label = 0x7f0e005b;

        /**
         * Offsets jump here from 0x5b to 0x5d; the field holds only the entry's identifier,
         * 0x7f0e005d.
         */
        public static final int flurry_api_key = 0x7f0e005d;

        public static final int gcm_application_id = 0x7f0e005e;

        /**
         * Offsets jump from 0x5e at gcm_application_id to 0x60 here.
         */
        public static final int gcm_deleted = 0x7f0e0060;

        public static final int gcm_error = 0x7f0e0061;

        public static final int gcm_message = 0x7f0e0062;

        public static final int gcm_recoverable_error = 0x7f0e0063;

        public static final int gcm_registered = 0x7f0e0064;

        public static final int gcm_sender_id = 0x7f0e0065;

        public static final int gcm_server = 0x7f0e0066;

        public static final int gcm_server_receive_message = 0x7f0e0067;

        public static final int gcm_unregistered = 0x7f0e0068;

        public static final int gird_margin_top = 0x7f0e0069;

        public static final int google_analytics_api_key = 0x7f0e006a;

        /**
         * Offsets jump from 0x6a at google_analytics_api_key to 0x6f here.
         */
        public static final int hash_header = 0x7f0e006f;

        public static final int hello_world = 0x7f0e0070;

        /**
         * The hylib_ string fields from here to hylib_teacher_zone_title take an unbroken run of
         * IDs, 0x7f0e0071 to 0x7f0e00c5, 85 in all.
         */
        public static final int hylib_apply_agree = 0x7f0e0071;

        public static final int hylib_apply_info_content = 0x7f0e0072;

        public static final int hylib_apply_info_title = 0x7f0e0073;

        public static final int hylib_apply_online = 0x7f0e0074;

        public static final int hylib_apply_to = 0x7f0e0075;

        public static final int hylib_book_search_title = 0x7f0e0076;

        public static final int hylib_borrow_scanner_prompt = 0x7f0e0077;

        public static final int hylib_btn_new_books_list_txt = 0x7f0e0078;

        public static final int hylib_btn_scanner = 0x7f0e0079;

        public static final int hylib_gen_qrcode = 0x7f0e007a;

        public static final int hylib_ill_btn1 = 0x7f0e007b;

        public static final int hylib_ill_field1 = 0x7f0e007c;

        public static final int hylib_ill_field2 = 0x7f0e007d;

        public static final int hylib_ill_field3 = 0x7f0e007e;

        public static final int hylib_ill_msg1 = 0x7f0e007f;

        public static final int hylib_ill_msg2 = 0x7f0e0080;

        public static final int hylib_ill_msg3 = 0x7f0e0081;

        public static final int hylib_ill_msg_faild = 0x7f0e0082;

        public static final int hylib_ill_msg_success = 0x7f0e0083;

        public static final int hylib_lbs_info_text = 0x7f0e0084;

        public static final int hylib_lbs_period_text = 0x7f0e0085;

        public static final int hylib_login_account = 0x7f0e0086;

        public static final int hylib_login_account_exist = 0x7f0e0087;

        public static final int hylib_login_account_nickname = 0x7f0e0088;

        public static final int hylib_login_account_tip = 0x7f0e0089;

        public static final int hylib_login_add_account = 0x7f0e008a;

        public static final int hylib_login_add_multi_account = 0x7f0e008b;

        public static final int hylib_login_add_multi_account_prompt = 0x7f0e008c;

        public static final int hylib_login_apply = 0x7f0e008d;

        public static final int hylib_login_cancel = 0x7f0e008e;

        public static final int hylib_login_certain = 0x7f0e008f;

        public static final int hylib_login_error_msg_account_pw_cant_be_empty = 0x7f0e0090;

        public static final int hylib_login_forget = 0x7f0e0091;

        public static final int hylib_login_forget_pw = 0x7f0e0092;

        public static final int hylib_login_id = 0x7f0e0093;

        public static final int hylib_login_id_hint = 0x7f0e0094;

        public static final int hylib_login_input_error = 0x7f0e0095;

        public static final int hylib_login_intro = 0x7f0e0096;

        public static final int hylib_login_key_in_id = 0x7f0e0097;

        public static final int hylib_login_logout = 0x7f0e0098;

        public static final int hylib_login_message_title = 0x7f0e0099;

        public static final int hylib_login_multi_account_save = 0x7f0e009a;

        public static final int hylib_login_multi_account_store = 0x7f0e009b;

        public static final int hylib_login_nickname_tip = 0x7f0e009c;

        public static final int hylib_login_pwd = 0x7f0e009d;

        public static final int hylib_login_pwd_hint = 0x7f0e009e;

        public static final int hylib_login_save = 0x7f0e009f;

        public static final int hylib_login_select_account = 0x7f0e00a0;

        public static final int hylib_login_sign_up = 0x7f0e00a1;

        public static final int hylib_login_sure_delete = 0x7f0e00a2;

        public static final int hylib_lp_book_has_lent = 0x7f0e00a3;

        public static final int hylib_lp_no_book_data = 0x7f0e00a4;

        public static final int hylib_lp_no_data = 0x7f0e00a5;

        public static final int hylib_lp_search_no_data_tmpl = 0x7f0e00a6;

        public static final int hylib_lp_search_no_reserve_data = 0x7f0e00a7;

        public static final int hylib_mycoll_btn = 0x7f0e00a8;

        public static final int hylib_mycoll_field1 = 0x7f0e00a9;

        public static final int hylib_mycoll_field2 = 0x7f0e00aa;

        public static final int hylib_mycoll_field3 = 0x7f0e00ab;

        public static final int hylib_new_account_hint = 0x7f0e00ac;

        public static final int hylib_new_books_zone_title = 0x7f0e00ad;

        public static final int hylib_new_nickname_hint = 0x7f0e00ae;

        public static final int hylib_qrcode_option_prompt = 0x7f0e00af;

        public static final int hylib_qrcode_option_prompt_for_accounts = 0x7f0e00b0;

        public static final int hylib_qrcode_switch_account = 0x7f0e00b1;

        public static final int hylib_reserve_btn1 = 0x7f0e00b2;

        public static final int hylib_reserve_error1 = 0x7f0e00b3;

        public static final int hylib_reserve_error2 = 0x7f0e00b4;

        public static final int hylib_reserve_field1 = 0x7f0e00b5;

        public static final int hylib_reserve_field2 = 0x7f0e00b6;

        public static final int hylib_reserve_msg_faild = 0x7f0e00b7;

        public static final int hylib_reserve_msg_success = 0x7f0e00b8;

        public static final int hylib_reserve_system_busy = 0x7f0e00b9;

        public static final int hylib_sdi_error1 = 0x7f0e00ba;

        public static final int hylib_sdi_error2 = 0x7f0e00bb;

        public static final int hylib_sdi_error3 = 0x7f0e00bc;

        public static final int hylib_sdi_field_expire = 0x7f0e00bd;

        public static final int hylib_sdi_field_expire_unit = 0x7f0e00be;

        public static final int hylib_sdi_field_item = 0x7f0e00bf;

        public static final int hylib_sdi_field_note = 0x7f0e00c0;

        public static final int hylib_sdi_field_period = 0x7f0e00c1;

        public static final int hylib_sdi_msg_faild = 0x7f0e00c2;

        public static final int hylib_sdi_msg_success = 0x7f0e00c3;

        public static final int hylib_sdi_title = 0x7f0e00c4;

        public static final int hylib_teacher_zone_title = 0x7f0e00c5;

        public static final int index = 0x7f0e00c6;

        public static final int index_page_class = 0x7f0e00c7;

        public static final int index_page_columns = 0x7f0e00c8;

        /**
         * Although phrased like a flag, this is a StringRes ID (0x7f0e00c9), as are isPwUrlEncode,
         * isShowLog and isUseSelectorAtSearch just below; it resolves through the string group,
         * not BoolRes.
         */
        public static final int isOpenLBS = 0x7f0e00c9;

        public static final int isPwUrlEncode = 0x7f0e00ca;

        public static final int isShowLog = 0x7f0e00cb;

        public static final int isUseSelectorAtSearch = 0x7f0e00cc;

        public static final int kilo_meter = 0x7f0e00cd;

        public static final int library_card_txt_api = 0x7f0e00ce;

        public static final int login = 0x7f0e00cf;

        public static final int login_failed = 0x7f0e00d0;

        public static final int login_first = 0x7f0e00d1;

        public static final int logining = 0x7f0e00d2;

        public static final int logout = 0x7f0e00d3;

        public static final int msg_btn_ok = 0x7f0e00d4;

        public static final int msg_error_barCodeNotExist = 0x7f0e00d5;

        public static final int msg_error_title = 0x7f0e00d6;

        public static final int msg_format = 0x7f0e00d7;

        public static final int msg_result_succeeded = 0x7f0e00d8;

        public static final int network_error_msg = 0x7f0e00d9;

        public static final int network_error_title = 0x7f0e00da;

        public static final int news_notification = 0x7f0e00db;

        /**
         * BoolRes.open_fcm is a boolean ID, 0x7f05000c; this is a string ID, 0x7f0e00dc, and the
         * two are not interchangeable.
         */
        public static final int open_gcm = 0x7f0e00dc;

        public static final int options_clear = 0x7f0e00dd;

        public static final int options_exit = 0x7f0e00de;

        public static final int options_register = 0x7f0e00df;

        public static final int options_unregister = 0x7f0e00e0;

        /**
         * 0x7f0e00e1 is the identifier; used directly as a page size it would be 2131624161.
         */
        public static final int pagesize = 0x7f0e00e1;

        /**
         * Offsets jump from 0xe1 at pagesize to 0xe7 here; IdRes.pre_page shares the name as view
         * ID 0x7f09012c.
         */
        public static final int pre_page = 0x7f0e00e7;

        /**
         * Another jump, from 0xe7 to 0xe9.
         */
        public static final int register_favorite_nodes_url = 0x7f0e00e9;

        public static final int rss_display_date_in_cp = 0x7f0e00ea;

        public static final int rss_display_date_in_list = 0x7f0e00eb;

        public static final int rss_display_next_page_indicator = 0x7f0e00ec;

        public static final int rss_no_item = 0x7f0e00ed;

        public static final int rss_read_more = 0x7f0e00ee;

        public static final int rss_set_favorites = 0x7f0e00ef;

        public static final int rss_set_isread = 0x7f0e00f0;

        public static final int rss_set_unfavorites = 0x7f0e00f1;

        public static final int rss_set_unread = 0x7f0e00f2;

        public static final int sdcard_file_notfound = 0x7f0e00f3;

        public static final int sdcard_no_space = 0x7f0e00f4;

        public static final int sdcard_unmounted = 0x7f0e00f5;

        public static final int search_bus_no = 0x7f0e00f6;

        /**
         * Offsets jump from 0xf6 at search_bus_no to 0xf8 here.
         */
        public static final int server_register_error = 0x7f0e00f8;

        public static final int server_registered = 0x7f0e00f9;

        public static final int server_registering = 0x7f0e00fa;

        public static final int server_unregister_error = 0x7f0e00fb;

        public static final int server_unregistered = 0x7f0e00fc;

        public static final int service_root = 0x7f0e00fd;

        public static final int show_gcm_register_state = 0x7f0e00fe;

        public static final int show_new_books_zone = 0x7f0e00ff;

        public static final int show_online_apply_card = 0x7f0e0100;

        public static final int show_sort_option_in_list_page = 0x7f0e0101;

        public static final int show_teacher_zone = 0x7f0e0102;

        public static final int specified_channel = 0x7f0e0103;

        public static final int status_bar_notification_info_overflow = 0x7f0e0104;

        public static final int system_error_web_path_not_found = 0x7f0e0105;

        public static final int system_error_web_path_null = 0x7f0e0106;

        public static final int tab_count = 0x7f0e0107;

        public static final int tab_notify_location = 0x7f0e0108;

        public static final int title_activity_target_type_module_kaohsiung_1 = 0x7f0e0109;

        public static final int title_activity_test = 0x7f0e010a;

        public static final int two_levels_lp_search_bar_placehold_text = 0x7f0e010b;

        /**
         * BoolRes.use_two_levels_lp_section_url_text (0x7f050012) is a separate boolean ID whose
         * name contains this one; this string ID is 0x7f0e010c.
         */
        public static final int two_levels_lp_section_url_text = 0x7f0e010c;

        /**
         * ColorRes.tab_text_color is 0x7f06007e; this StringRes entry with a similar name is
         * 0x7f0e010d, in a different group.
         */
        public static final int ui_tab_text_color = 0x7f0e010d;

        public static final int ui_tab_text_selected_color = 0x7f0e010e;

        public static final int ui_use_custom_tabselected_bg = 0x7f0e010f;

        public static final int ui_use_custom_tabselected_image = 0x7f0e0110;

        /**
         * The six website fields take consecutive IDs 0x7f0e0111 to 0x7f0e0116 in declaration
         * order.
         */
        public static final int website = 0x7f0e0111;

        public static final int website_cp = 0x7f0e0112;

        public static final int website_forget_pw = 0x7f0e0113;

        public static final int website_indro = 0x7f0e0114;

        public static final int website_lp = 0x7f0e0115;

        public static final int website_sign_up = 0x7f0e0116;

        public static final int without_network = 0x7f0e0117;

        /**
         * Last StringRes ID, 0x7f0e0118: 2131623936 + 280 = 2131624216.
         */
        public static final int zipcodes_channel = 0x7f0e0118;
    }
}
