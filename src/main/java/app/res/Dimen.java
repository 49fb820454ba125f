/*
 * Declares named int constants grouped by name prefix, with no methods or mutable state; other
 * code only reads these values.
 */
package app.res;

/**
 * Every field is static final with a constant initializer, so Java inlines each value into
 * referencing classes at compile time, and a changed value reaches them only when they are
 * recompiled.
 */
public final class Dimen {
    /**
     * Values rise by one within each prefix group; the seven compat_ entries run from 2131165262
     * to 2131165268.
     */
    public static final int compat_button_inset_horizontal_material = 2131165262;
    public static final int compat_button_inset_vertical_material = 2131165263;
    public static final int compat_button_padding_horizontal_material = 2131165264;
    public static final int compat_button_padding_vertical_material = 2131165265;
    public static final int compat_control_corner_material = 2131165266;
    public static final int compat_notification_large_icon_max_height = 2131165267;
    public static final int compat_notification_large_icon_max_width = 2131165268;
    /**
     * The fastscroll_ group restarts after a gap, at 2131165318.
     */
    public static final int fastscroll_default_thickness = 2131165318;
    public static final int fastscroll_margin = 2131165319;
    public static final int fastscroll_minimum_range = 2131165320;
    /**
     * The item_touch_helper_ trio takes 2131165328 to 2131165330.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165328;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165329;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165330;
    /**
     * The fifteen notification_ entries run from 2131165380 to 2131165394, in declaration order.
     */
    public static final int notification_action_icon_size = 2131165380;
    public static final int notification_action_text_size = 2131165381;
    public static final int notification_big_circle_margin = 2131165382;
    public static final int notification_content_margin_start = 2131165383;
    public static final int notification_large_icon_height = 2131165384;
    public static final int notification_large_icon_width = 2131165385;
    public static final int notification_main_column_padding_top = 2131165386;
    public static final int notification_media_narrow_margin = 2131165387;
    public static final int notification_right_icon_size = 2131165388;
    public static final int notification_right_side_padding_top = 2131165389;
    public static final int notification_small_icon_background_padding = 2131165390;
    public static final int notification_small_icon_size_as_large = 2131165391;
    public static final int notification_subtext_size = 2131165392;
    public static final int notification_top_pad = 2131165393;
    public static final int notification_top_pad_large_text = 2131165394;
}
