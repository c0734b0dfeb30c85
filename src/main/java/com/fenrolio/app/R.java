package com.fenrolio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131099713;
        public static int colorPrimary = 2131099714;
        public static int colorPrimaryDark = 2131099715;
        public static int ic_launcher_background = 2131099737;
        public static int splashBackground = 2131099784;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230930;
        public static int ic_launcher_foreground = 2131230931;
        public static int ic_player_aspect = 2131231069;
        public static int ic_player_audio = 2131231070;
        public static int ic_player_back = 2131231071;
        public static int ic_player_cast = 2131231072;
        public static int ic_player_forward10 = 2131231073;
        public static int ic_player_next = 2131231074;
        public static int ic_player_pause = 2131231075;
        public static int ic_player_play = 2131231076;
        public static int ic_player_replay10 = 2131231077;
        public static int ic_player_subtitles = 2131231078;
        public static int ic_splash_logo = 2131231079;
        public static int player_badge = 2131231133;
        public static int player_button_bg = 2131231134;
        public static int player_pill_primary = 2131231135;
        public static int player_pill_secondary = 2131231136;
        public static int player_play_bg = 2131231137;
        public static int player_scrim_bottom = 2131231138;
        public static int player_scrim_top = 2131231139;
        public static int splash = 2131231181;

        private drawable() {}
    }

    public static final class id {
        public static int player_aspect = 2131296492;
        public static int player_audio = 2131296493;
        public static int player_back = 2131296494;
        public static int player_bottom = 2131296495;
        public static int player_buffering = 2131296496;
        public static int player_cast = 2131296497;
        public static int player_casting = 2131296498;
        public static int player_casting_text = 2131296499;
        public static int player_center = 2131296500;
        public static int player_controls = 2131296501;
        public static int player_error = 2131296502;
        public static int player_error_back = 2131296503;
        public static int player_error_body = 2131296504;
        public static int player_error_retry = 2131296505;
        public static int player_error_title = 2131296506;
        public static int player_forward = 2131296507;
        public static int player_loading = 2131296508;
        public static int player_loading_back = 2131296509;
        public static int player_loading_hint = 2131296510;
        public static int player_loading_title = 2131296511;
        public static int player_next = 2131296512;
        public static int player_play = 2131296513;
        public static int player_rewind = 2131296514;
        public static int player_root = 2131296515;
        public static int player_seek = 2131296516;
        public static int player_subs = 2131296517;
        public static int player_subtitle = 2131296518;
        public static int player_time = 2131296520;
        public static int player_title = 2131296521;
        public static int player_top = 2131296522;
        public static int player_touch = 2131296523;
        public static int player_video = 2131296524;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_player = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131624037;
        public static int package_name = 2131624079;
        public static int title_activity_main = 2131624082;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int PlayerTheme = 2131689657;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820546;

        private xml() {}
    }
}
