/*
 * Maps view and option names to fixed int identifiers as public static final fields with no
 * behaviour. The first group, up to text, covers every integer from 2131361792 to 2131361872
 * exactly once, declared alphabetically rather than by value, plus 2131361900. The second group,
 * from save_mode_grp on, sits higher, between 2131362023 and 2131362091. As compile-time
 * constants, the values are inlined into the classes that read them, which must be recompiled
 * after any change.
 */
package it.valrevan.common;

/**
 * Several names here also appear in Strings with different values: Ids.save is 2131362056 while
 * Strings.save is 2131493058. The class used, not the name, picks the number.
 */
public final class Ids {
    /**
     * Declaration order doesn't follow value. action_bar is 2131361856, while the next line's
     * action_bar_activity_content is 2131361792, the lowest in the class, so look for gaps or
     * duplicates by value, not by position.
     */
    public static final int action_bar = 2131361856;
    public static final int action_bar_activity_content = 2131361792;
    public static final int action_bar_container = 2131361855;
    public static final int action_bar_root = 2131361851;
    public static final int action_bar_spinner = 2131361793;
    public static final int action_bar_subtitle = 2131361828;
    public static final int action_bar_title = 2131361827;
    public static final int action_context_bar = 2131361857;
    public static final int action_menu_divider = 2131361794;
    public static final int action_menu_presenter = 2131361795;
    public static final int action_mode_bar = 2131361853;
    public static final int action_mode_bar_stub = 2131361852;
    public static final int action_mode_close_button = 2131361829;
    public static final int activity_chooser_view_content = 2131361830;
    public static final int alertTitle = 2131361840;
    public static final int always = 2131361814;
    public static final int beginning = 2131361811;
    public static final int buttonPanel = 2131361846;
    public static final int checkbox = 2131361848;
    public static final int collapseActionView = 2131361815;
    public static final int contentPanel = 2131361841;
    public static final int custom = 2131361845;
    public static final int customPanel = 2131361844;
    public static final int decor_content_parent = 2131361854;
    public static final int default_activity_button = 2131361833;
    public static final int dialog = 2131361819;
    public static final int disableHome = 2131361804;
    public static final int dropdown = 2131361820;
    public static final int edit_query = 2131361858;
    public static final int end = 2131361812;
    public static final int expand_activities_button = 2131361831;
    public static final int expanded_menu = 2131361847;
    public static final int home = 2131361796;
    public static final int homeAsUp = 2131361805;
    public static final int icon = 2131361835;
    public static final int ifRoom = 2131361816;
    public static final int image = 2131361832;
    public static final int listMode = 2131361801;
    public static final int list_item = 2131361834;
    public static final int middle = 2131361813;
    public static final int multiply = 2131361822;
    public static final int never = 2131361817;
    public static final int none = 2131361806;
    public static final int normal = 2131361802;
    public static final int parentPanel = 2131361837;
    public static final int progress_circular = 2131361797;
    public static final int progress_horizontal = 2131361798;
    public static final int radio = 2131361850;
    public static final int screen = 2131361823;
    public static final int scrollView = 2131361842;
    public static final int search_badge = 2131361860;
    public static final int search_bar = 2131361859;
    public static final int search_button = 2131361861;
    public static final int search_close_btn = 2131361866;
    public static final int search_edit_frame = 2131361862;
    public static final int search_go_btn = 2131361868;
    public static final int search_mag_icon = 2131361863;
    public static final int search_plate = 2131361864;
    public static final int search_src_text = 2131361865;
    public static final int search_voice_btn = 2131361869;
    public static final int select_dialog_listview = 2131361870;
    public static final int shortcut = 2131361849;
    public static final int showCustom = 2131361807;
    public static final int showHome = 2131361808;
    public static final int showTitle = 2131361809;
    public static final int split_action_bar = 2131361799;
    public static final int src_atop = 2131361824;
    public static final int src_in = 2131361825;
    public static final int src_over = 2131361826;
    public static final int submit_area = 2131361867;
    public static final int tabMode = 2131361803;
    public static final int textSpacerNoButtons = 2131361843;
    public static final int title = 2131361836;
    public static final int title_template = 2131361839;
    public static final int topPanel = 2131361838;
    public static final int up = 2131361800;
    public static final int useLogo = 2131361810;
    public static final int withText = 2131361818;
    public static final int wrap_content = 2131361821;
    /**
     * label, list and text are appended after the alphabetical run. label, at 2131361872, closes
     * the dense range, while text jumps 28 higher to 2131361900.
     */
    public static final int label = 2131361872;
    public static final int list = 2131361871;
    public static final int text = 2131361900;

    /**
     * Second group, for a separate set of names. Its values come in three dense clusters,
     * 2131362023 to 2131362028, 2131362051 to 2131362056 and 2131362090 to 2131362091, and none
     * overlaps the first group.
     */
    public static final int save_mode_grp = 2131362024;
    public static final int current_path_grp = 2131362051;
    /**
     * current_path is 2131362023, one below save_mode_grp declared above it, so the order of the
     * lines is not the order of the values.
     */
    public static final int current_path = 2131362023;
    public static final int file_name = 2131362025;
    public static final int file_list = 2131362026;
    public static final int message = 2131362028;
    public static final int input = 2131362027;
    public static final int save_as_grp = 2131362052;
    public static final int save_as = 2131362053;
    public static final int save = 2131362056;
    public static final int cancel = 2131362055;
    public static final int buttons = 2131362054;
    public static final int confirm = 2131362091;
    public static final int new_folder = 2131362090;
}
