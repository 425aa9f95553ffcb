/*
 * Assigns a fixed int identifier to each text entry through public static final constants, which
 * the compiler inlines into the classes that read them. Values run from 2131492864 to 2131493108
 * with none repeated. Several names, such as cancel and save, reuse names from Ids but carry
 * different numbers.
 */
package it.valrevan.common;

public final class Strings {
    /**
     * The first 17 entries are consecutive, 2131492864 through 2131492880, one per line.
     */
    public static final int abc_action_bar_home_description = 2131492864;
    public static final int abc_action_bar_home_description_format = 2131492865;
    public static final int abc_action_bar_home_subtitle_description_format = 2131492866;
    public static final int abc_action_bar_up_description = 2131492867;
    public static final int abc_action_menu_overflow_description = 2131492868;
    public static final int abc_action_mode_done = 2131492869;
    public static final int abc_activity_chooser_view_see_all = 2131492870;
    public static final int abc_activitychooserview_choose_application = 2131492871;
    public static final int abc_search_hint = 2131492872;
    public static final int abc_searchview_description_clear = 2131492873;
    public static final int abc_searchview_description_query = 2131492874;
    public static final int abc_searchview_description_search = 2131492875;
    public static final int abc_searchview_description_submit = 2131492876;
    public static final int abc_searchview_description_voice = 2131492877;
    public static final int abc_shareactionprovider_share_with = 2131492878;
    public static final int abc_shareactionprovider_share_with_application = 2131492879;
    public static final int abc_toolbar_collapse_description = 2131492880;

    /**
     * This second group is alphabetical, and its values rise in the same order, from 2131492899 up
     * to warning at 2131493108, but with gaps. For example, confirm to confirm_file_overwrite
     * skips from 2131492903 to 2131492906.
     */
    public static final int cancel = 2131492899;
    public static final int confirm = 2131492903;
    public static final int confirm_file_overwrite = 2131492906;
    public static final int error = 2131492947;
    public static final int error_access_denied = 2131492948;
    public static final int error_cant_create_folder = 2131492955;
    public static final int error_mandatory_field = 2131492966;
    public static final int error_readonly_directory = 2131492975;
    public static final int error_readonly_file = 2131492976;
    public static final int file_name = 2131492983;
    public static final int folder_name = 2131492984;
    public static final int new_folder = 2131493024;
    public static final int ok = 2131493032;
    public static final int save = 2131493058;
    public static final int save_as = 2131493059;
    public static final int save_to_sd_card = 2131493061;
    public static final int warning = 2131493108;
}
