package com.norrinia;

public final class R {
    public static final class color {
        public static final int accent = 0x7f020000;
        public static final int accent_bottom = 0x7f020001;
        public static final int accent_light = 0x7f020002;
        public static final int accent_top = 0x7f020003;
        public static final int bg = 0x7f020004;
        public static final int dim = 0x7f020005;
        public static final int fresh = 0x7f020006;
        public static final int header = 0x7f020007;
        public static final int line = 0x7f020008;
        public static final int pressed = 0x7f020009;
        public static final int sub = 0x7f02000a;
        public static final int surface = 0x7f02000b;
        public static final int text = 0x7f02000c;
    }

    public static final class dimen {
        public static final int cover_player = 0x7f030000;
        public static final int cover_podcast = 0x7f030001;
        public static final int cover_row = 0x7f030002;
        public static final int dot = 0x7f030003;
        public static final int header_h = 0x7f030004;
        public static final int header_sub = 0x7f030005;
        public static final int header_text = 0x7f030006;
        public static final int login_btn_h = 0x7f030007;
        public static final int login_btn_text = 0x7f030008;
        public static final int login_check = 0x7f030009;
        public static final int login_field = 0x7f03000a;
        public static final int login_field_h = 0x7f03000b;
        public static final int login_label = 0x7f03000c;
        public static final int login_status = 0x7f03000d;
        public static final int login_tip = 0x7f03000e;
        public static final int login_title = 0x7f03000f;
        public static final int mini_btn = 0x7f030010;
        public static final int mini_h = 0x7f030011;
        public static final int mini_progress = 0x7f030012;
        public static final int mini_sub = 0x7f030013;
        public static final int mini_title = 0x7f030014;
        public static final int play_gap = 0x7f030015;
        public static final int play_h = 0x7f030016;
        public static final int play_w = 0x7f030017;
        public static final int player_desc = 0x7f030018;
        public static final int player_meta = 0x7f030019;
        public static final int player_time = 0x7f03001a;
        public static final int player_title = 0x7f03001b;
        public static final int podcast_title = 0x7f03001c;
        public static final int row_min = 0x7f03001d;
        public static final int row_pad = 0x7f03001e;
        public static final int row_progress = 0x7f03001f;
        public static final int seek_thumb = 0x7f030020;
        public static final int seek_track = 0x7f030021;
        public static final int skip_h = 0x7f030022;
        public static final int skip_text = 0x7f030023;
        public static final int skip_w = 0x7f030024;
        public static final int tab_h = 0x7f030025;
        public static final int tab_text = 0x7f030026;
        public static final int text_empty = 0x7f030027;
        public static final int text_meta = 0x7f030028;
        public static final int text_more = 0x7f030029;
        public static final int text_section = 0x7f03002a;
        public static final int text_show = 0x7f03002b;
        public static final int text_title = 0x7f03002c;
    }

    public static final class drawable {
        public static final int btn_accent = 0x7f040000;
        public static final int btn_flat = 0x7f040001;
        public static final int btn_round = 0x7f040002;
        public static final int ic_launcher = 0x7f040003;
        public static final int ic_pause = 0x7f040004;
        public static final int ic_pause_small = 0x7f040005;
        public static final int ic_play = 0x7f040006;
        public static final int ic_play_small = 0x7f040007;
        public static final int ic_refresh = 0x7f040008;
        public static final int ic_stat = 0x7f040009;
        public static final int row_sel = 0x7f04000a;
        public static final int seek_thumb = 0x7f04000b;
        public static final int seek_track = 0x7f04000c;
        public static final int tab_bg = 0x7f04000d;
        public static final int thin_progress = 0x7f04000e;
    }

    public static final class id {
        public static final int back = 0x7f050000;
        public static final int connect = 0x7f050001;
        public static final int cover = 0x7f050002;
        public static final int date = 0x7f050003;
        public static final int desc = 0x7f050004;
        public static final int dot = 0x7f050005;
        public static final int empty = 0x7f050006;
        public static final int fwd = 0x7f050007;
        public static final int left = 0x7f050008;
        public static final int library = 0x7f050009;
        public static final int list = 0x7f05000a;
        public static final int loading = 0x7f05000b;
        public static final int meta = 0x7f05000c;
        public static final int mini_bar = 0x7f05000d;
        public static final int mini_info = 0x7f05000e;
        public static final int mini_play = 0x7f05000f;
        public static final int mini_progress = 0x7f050010;
        public static final int mini_sub = 0x7f050011;
        public static final int mini_title = 0x7f050012;
        public static final int pass = 0x7f050013;
        public static final int pass_label = 0x7f050014;
        public static final int play = 0x7f050015;
        public static final int pos = 0x7f050016;
        public static final int progress = 0x7f050017;
        public static final int refresh = 0x7f050018;
        public static final int seek = 0x7f050019;
        public static final int server = 0x7f05001a;
        public static final int show = 0x7f05001b;
        public static final int status = 0x7f05001c;
        public static final int subtitle = 0x7f05001d;
        public static final int tab_latest = 0x7f05001e;
        public static final int tab_saved = 0x7f05001f;
        public static final int tab_shows = 0x7f050020;
        public static final int title = 0x7f050021;
        public static final int use_key = 0x7f050022;
        public static final int user = 0x7f050023;
        public static final int user_label = 0x7f050024;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
    }

    public static final class style {
        public static final int Field = 0x7f080000;
        public static final int Header = 0x7f080001;
        public static final int Label = 0x7f080002;
        public static final int List = 0x7f080003;
        public static final int MiniTheme = 0x7f080004;
        public static final int RowMeta = 0x7f080005;
        public static final int RowTitle = 0x7f080006;
        public static final int Tab = 0x7f080007;
    }

    public static final class layout {
        public static final int activity_home = 0x7f060000;
        public static final int activity_login = 0x7f060001;
        public static final int activity_player = 0x7f060002;
        public static final int activity_podcast = 0x7f060003;
        public static final int list_area = 0x7f060004;
        public static final int mini_bar = 0x7f060005;
        public static final int row_episode = 0x7f060006;
        public static final int row_header = 0x7f060007;
        public static final int row_more = 0x7f060008;
        public static final int row_show = 0x7f060009;
    }

    public static final class array {
        public static final int skip_labels = 0x7f010000;
        public static final int skip_values = 0x7f010001;
    }

    public static final class xml {
        public static final int settings = 0x7f090000;
    }
}
