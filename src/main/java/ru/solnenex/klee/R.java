package ru.solnenex.klee;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int state_ended = 2130771968;
        public static int state_listening = 2130771969;
        public static int state_thinking = 2130771970;
    }

    public static final class bool {
        private bool() {}

        public static int call_sheet_floating = 2130903040;
        public static int klee_light_bars = 2130903044;
    }

    public static final class color {
        private color() {}

        public static int klee_bg = 2130968580;
        public static int klee_icon_bg = 2130968581;
        public static int klee_line = 2130968582;
        public static int klee_negative = 2130968583;
        public static int klee_on_primary = 2130968584;
        public static int klee_positive = 2130968585;
        public static int klee_positive_soft = 2130968586;
        public static int klee_primary = 2130968587;
        public static int klee_primary_soft = 2130968588;
        public static int klee_surface = 2130968589;
        public static int klee_surface_muted = 2130968590;
        public static int klee_text = 2130968591;
        public static int klee_text_faint = 2130968592;
        public static int klee_text_soft = 2130968593;
        public static int klee_warning = 2130968594;
        public static int space_alert = 2130968597;
        public static int space_ink = 2130968598;
        public static int space_ink_body = 2130968599;
        public static int space_ink_chip = 2130968600;
        public static int space_ink_done = 2130968601;
        public static int space_ink_muted = 2130968602;
        public static int space_ink_soft = 2130968603;
        public static int space_link = 2130968604;
        public static int space_on_alert = 2130968605;
        public static int space_pin = 2130968606;
        public static int space_shadow = 2130968607;
        public static int space_sheet = 2130968608;
        public static int space_sheet_line = 2130968609;
        public static int space_stamp = 2130968610;
        public static int space_sticker_lilac = 2130968611;
        public static int space_sticker_mint = 2130968612;
        public static int space_sticker_orange = 2130968613;
        public static int space_sticker_pink = 2130968614;
        public static int space_sticker_sky = 2130968615;
        public static int space_sticker_yellow = 2130968616;
        public static int space_tape = 2130968617;
        public static int space_tape_pink = 2130968618;
        public static int space_tape_sky = 2130968619;
        public static int space_tape_yellow = 2130968620;
        public static int space_title = 2130968621;
        public static int widget_composer_icon = 2130968622;
        public static int widget_composer_line = 2130968623;
        public static int widget_composer_on_primary = 2130968624;
        public static int widget_composer_placeholder = 2130968625;
        public static int widget_composer_primary = 2130968626;
        public static int widget_composer_surface = 2130968627;
        public static int widget_composer_text = 2130968628;
        public static int widget_scrim = 2130968629;
    }

    public static final class drawable {
        private drawable() {}

        public static int assistant_handle = 2131099648;
        public static int assistant_panel_bg = 2131099649;
        public static int assistant_panel_bg_floating = 2131099650;
        public static int btn_primary = 2131099651;
        public static int btn_text = 2131099652;
        public static int call_status_dot = 2131099653;
        public static int circle_muted = 2131099654;
        public static int ic_check = 2131099661;
        public static int ic_close = 2131099662;
        public static int ic_launcher_foreground = 2131099663;
        public static int ic_stat_klee = 2131099664;
        public static int ic_widget_check = 2131099665;
        public static int ic_widget_lock = 2131099666;
        public static int ic_widget_mic = 2131099667;
        public static int ic_widget_plus = 2131099668;
        public static int ic_widget_plus_light = 2131099669;
        public static int ic_widget_send = 2131099670;
        public static int ic_widget_speak = 2131099671;
        public static int ic_widget_stamp_check = 2131099672;
        public static int klee_avatar = 2131099673;
        public static int step_badge_done = 2131099687;
        public static int step_badge_todo = 2131099688;
        public static int step_card_bg = 2131099689;
        public static int sticker_dodoco_cheer_bomb = 2131099690;
        public static int sticker_dodoco_cheer_jump = 2131099691;
        public static int sticker_dodoco_happy_clover = 2131099692;
        public static int sticker_dodoco_happy_music = 2131099693;
        public static int sticker_dodoco_happy_wizard = 2131099694;
        public static int sticker_dodoco_love_flower = 2131099695;
        public static int sticker_dodoco_sleepy_puff = 2131099696;
        public static int widget_add_badge = 2131099697;
        public static int widget_check_alert = 2131099698;
        public static int widget_check_done = 2131099699;
        public static int widget_check_open = 2131099700;
        public static int widget_chip = 2131099701;
        public static int widget_chip_alert = 2131099702;
        public static int widget_composer_bg = 2131099703;
        public static int widget_dot = 2131099704;
        public static int widget_pin = 2131099705;
        public static int widget_row_line = 2131099706;
        public static int widget_send_button = 2131099707;
        public static int widget_sheet_bg = 2131099708;
        public static int widget_speak_pill = 2131099709;
        public static int widget_stamp = 2131099710;
        public static int widget_stamp_tilted = 2131099711;
        public static int widget_sticker_bg = 2131099712;
        public static int widget_sticker_shadow = 2131099713;
        public static int widget_tape = 2131099714;
    }

    public static final class font {
        private font() {}

        public static int balsamiq_sans_bold = 2131165184;
    }

    public static final class id {
        private id() {}

        public static int action = 2131230753;
        public static int avatar = 2131230760;
        public static int chat_gap = 2131230762;
        public static int chat_input = 2131230763;
        public static int chat_mic = 2131230764;
        public static int chat_plus = 2131230765;
        public static int chat_root = 2131230766;
        public static int chat_speak = 2131230767;
        public static int check_update = 2131230768;
        public static int clock = 2131230770;
        public static int close = 2131230771;
        public static int dots = 2131230773;
        public static int fill = 2131230775;
        public static int message = 2131230784;
        public static int open_chat = 2131230789;
        public static int panel = 2131230790;
        public static int phrase_dodoco = 2131230791;
        public static int phrase_paper = 2131230792;
        public static int phrase_root = 2131230793;
        public static int phrase_text = 2131230794;
        public static int quick_card = 2131230795;
        public static int quick_mic = 2131230796;
        public static int quick_scrim = 2131230797;
        public static int quick_send = 2131230798;
        public static int quick_text = 2131230799;
        public static int row = 2131230803;
        public static int row_check = 2131230804;
        public static int row_dot = 2131230805;
        public static int row_pin = 2131230806;
        public static int row_title = 2131230807;
        public static int row_when = 2131230808;
        public static int scroll = 2131230809;
        public static int state = 2131230810;
        public static int status_dot = 2131230811;
        public static int step_action = 2131230812;
        public static int step_badge = 2131230813;
        public static int step_hint = 2131230814;
        public static int step_title = 2131230815;
        public static int steps = 2131230816;
        public static int sticker_check = 2131230817;
        public static int sticker_group = 2131230818;
        public static int sticker_message = 2131230819;
        public static int sticker_message_hint = 2131230820;
        public static int sticker_message_icon = 2131230821;
        public static int sticker_message_title = 2131230822;
        public static int sticker_more = 2131230823;
        public static int sticker_paper = 2131230824;
        public static int sticker_root = 2131230825;
        public static int sticker_task = 2131230826;
        public static int sticker_title = 2131230827;
        public static int sticker_when = 2131230828;
        public static int tasks_add = 2131230844;
        public static int tasks_count = 2131230845;
        public static int tasks_empty = 2131230846;
        public static int tasks_empty_hint = 2131230847;
        public static int tasks_empty_icon = 2131230848;
        public static int tasks_empty_title = 2131230849;
        public static int tasks_more = 2131230850;
        public static int tasks_root = 2131230851;
        public static int tasks_rows = 2131230852;
        public static int tasks_sheet = 2131230853;
        public static int tasks_title = 2131230854;
        public static int unlink = 2131230859;
        public static int version = 2131230860;
    }

    public static final class layout {
        private layout() {}

        public static int activity_onboarding = 2131361792;
        public static int activity_quick_input = 2131361793;
        public static int assistant_overlay = 2131361794;
        public static int item_onboarding_step = 2131361798;
        public static int widget_chat = 2131361805;
        public static int widget_chat_line = 2131361806;
        public static int widget_phrase = 2131361807;
        public static int widget_phrase_wide = 2131361808;
        public static int widget_tasks = 2131361809;
        public static int widget_tasks_preview = 2131361810;
        public static int widget_tasks_row = 2131361811;
        public static int widget_tasks_sticker = 2131361812;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492865;
        public static int assistant_blocked = 2131492866;
        public static int assistant_close = 2131492867;
        public static int assistant_link_failed = 2131492868;
        public static int assistant_linking = 2131492869;
        public static int assistant_need_login = 2131492870;
        public static int assistant_need_mic = 2131492871;
        public static int assistant_open_app = 2131492872;
        public static int call_clock = 2131492873;
        public static int call_error_disabled = 2131492874;
        public static int call_error_generic = 2131492875;
        public static int call_error_mic = 2131492876;
        public static int call_error_network = 2131492877;
        public static int call_error_session = 2131492878;
        public static int call_error_subscription = 2131492879;
        public static int call_need_assistant = 2131492880;
        public static int onboarding_account = 2131492897;
        public static int onboarding_account_action = 2131492898;
        public static int onboarding_account_hint = 2131492899;
        public static int onboarding_assistant = 2131492900;
        public static int onboarding_assistant_hint = 2131492901;
        public static int onboarding_check_update = 2131492902;
        public static int onboarding_heading = 2131492903;
        public static int onboarding_intro = 2131492904;
        public static int onboarding_mic = 2131492905;
        public static int onboarding_mic_hint = 2131492906;
        public static int onboarding_notifications = 2131492907;
        public static int onboarding_notifications_hint = 2131492908;
        public static int onboarding_open_chat = 2131492909;
        public static int onboarding_title = 2131492910;
        public static int onboarding_todo = 2131492911;
        public static int onboarding_unlink = 2131492912;
        public static int onboarding_updates = 2131492913;
        public static int onboarding_updates_hint = 2131492914;
        public static int onboarding_version = 2131492915;
        public static int quick_input_no_voice = 2131492916;
        public static int quick_input_send = 2131492917;
        public static int shortcut_setup = 2131492918;
        public static int state_connecting = 2131492919;
        public static int state_recording = 2131492920;
        public static int state_speaking = 2131492921;
        public static int todo_channel = 2131492923;
        public static int todo_channel_description = 2131492924;
        public static int todo_day_title = 2131492925;
        public static int todo_done_action = 2131492926;
        public static int todo_done_failed = 2131492927;
        public static int todo_done_ok = 2131492928;
        public static int todo_due_text = 2131492929;
        public static int todo_due_title = 2131492930;
        public static int todo_hour_title = 2131492931;
        public static int todo_important = 2131492932;
        public static int todo_soon_text = 2131492933;
        public static int update_channel = 2131492934;
        public static int update_checking = 2131492935;
        public static int update_confirm_text = 2131492936;
        public static int update_confirm_title = 2131492937;
        public static int update_deferred = 2131492938;
        public static int update_done_text = 2131492939;
        public static int update_done_title = 2131492940;
        public static int update_failed = 2131492941;
        public static int update_none = 2131492942;
        public static int update_required_text = 2131492943;
        public static int update_required_title = 2131492944;
        public static int update_started = 2131492945;
        public static int widget_add_task = 2131492946;
        public static int widget_add_task_prefix = 2131492947;
        public static int widget_all_done = 2131492948;
        public static int widget_all_done_hint = 2131492949;
        public static int widget_chat_description = 2131492950;
        public static int widget_chat_label = 2131492951;
        public static int widget_chat_new = 2131492952;
        public static int widget_chat_placeholder = 2131492953;
        public static int widget_chat_speak = 2131492954;
        public static int widget_chat_voice = 2131492955;
        public static int widget_check = 2131492956;
        public static int widget_check_failed = 2131492957;
        public static int widget_count = 2131492958;
        public static int widget_important = 2131492959;
        public static int widget_loading = 2131492960;
        public static int widget_more = 2131492961;
        public static int widget_more_short = 2131492962;
        public static int widget_need_login = 2131492963;
        public static int widget_need_subscription = 2131492964;
        public static int widget_no_tasks = 2131492965;
        public static int widget_no_tasks_hint = 2131492966;
        public static int widget_open_all = 2131492967;
        public static int widget_phrase_description = 2131492968;
        public static int widget_phrase_label = 2131492969;
        public static int widget_phrase_loading = 2131492970;
        public static int widget_phrase_need_login = 2131492971;
        public static int widget_phrase_preview = 2131492972;
        public static int widget_phrase_signature = 2131492973;
        public static int widget_preview_count = 2131492974;
        public static int widget_preview_task = 2131492975;
        public static int widget_preview_time = 2131492976;
        public static int widget_space_off = 2131492977;
        public static int widget_tasks_description = 2131492978;
        public static int widget_tasks_label = 2131492979;
        public static int widget_today = 2131492980;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Klee = 2131558400;
        public static int KleeCallSheet = 2131558401;
        public static int KleeCallSheetHandle = 2131558402;
        public static int Theme_Klee = 2131558408;
        public static int Theme_Klee_Assistant = 2131558409;
        public static int Theme_Klee_QuickInput = 2131558410;
        public static int Theme_Klee_Trampoline = 2131558411;
        public static int WidgetText_Chip = 2131558416;
        public static int WidgetText_Group = 2131558417;
        public static int WidgetText_Hand = 2131558418;
        public static int Widget_Klee_Button = 2131558414;
        public static int Widget_Klee_Button_Text = 2131558415;
    }

    public static final class xml {
        private xml() {}

        public static int recognition_service = 2131689472;
        public static int voice_interaction_service = 2131689473;
        public static int widget_chat_info = 2131689474;
        public static int widget_phrase_info = 2131689475;
        public static int widget_tasks_info = 2131689476;
    }
}
