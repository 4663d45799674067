package com.example.af_flutter_ceshi;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ew = 2131165271;
        public static int gd = 2131165272;
        public static int ic_pause = 2131165280;
        public static int ic_play = 2131165281;
        public static int ic_screenshot = 2131165282;
        public static int ic_start_recording = 2131165283;
        public static int ic_stop_recording = 2131165284;
        public static int laizi = 2131165285;
        public static int launch_background = 2131165286;
        public static int mahjong_1c = 2131165287;
        public static int mahjong_tile_border = 2131165288;
        public static int mahjong_unknown = 2131165289;
        public static int mj_1b = 2131165290;
        public static int mj_1c = 2131165291;
        public static int mj_1d = 2131165292;
        public static int mj_1f = 2131165293;
        public static int mj_1s = 2131165294;
        public static int mj_2b = 2131165295;
        public static int mj_2c = 2131165296;
        public static int mj_2d = 2131165297;
        public static int mj_2f = 2131165298;
        public static int mj_2s = 2131165299;
        public static int mj_3b = 2131165300;
        public static int mj_3c = 2131165301;
        public static int mj_3d = 2131165302;
        public static int mj_3f = 2131165303;
        public static int mj_3s = 2131165304;
        public static int mj_4b = 2131165305;
        public static int mj_4c = 2131165306;
        public static int mj_4d = 2131165307;
        public static int mj_4f = 2131165308;
        public static int mj_4s = 2131165309;
        public static int mj_5b = 2131165310;
        public static int mj_5c = 2131165311;
        public static int mj_5d = 2131165312;
        public static int mj_5f = 2131165313;
        public static int mj_5s = 2131165314;
        public static int mj_6b = 2131165315;
        public static int mj_6c = 2131165316;
        public static int mj_6d = 2131165317;
        public static int mj_6f = 2131165318;
        public static int mj_6s = 2131165319;
        public static int mj_7b = 2131165320;
        public static int mj_7c = 2131165321;
        public static int mj_7d = 2131165322;
        public static int mj_7f = 2131165323;
        public static int mj_7s = 2131165324;
        public static int mj_8b = 2131165325;
        public static int mj_8c = 2131165326;
        public static int mj_8d = 2131165327;
        public static int mj_8f = 2131165328;
        public static int mj_8s = 2131165329;
        public static int mj_9b = 2131165330;
        public static int mj_9c = 2131165331;
        public static int mj_9d = 2131165332;
        public static int mj_9f = 2131165333;
        public static int mj_9s = 2131165334;
        public static int nw = 2131165349;
        public static int overlay_background = 2131165350;
        public static int overlay_button_active = 2131165351;
        public static int overlay_button_background = 2131165352;
        public static int overlay_button_idle = 2131165353;
        public static int overlay_button_recording = 2131165354;
        public static int pause_button_background = 2131165355;
        public static int play_button_background = 2131165356;
        public static int rd = 2131165358;
        public static int result_display_background = 2131165359;
        public static int sw = 2131165360;
        public static int wd = 2131165364;
        public static int ww = 2131165365;

        private drawable() {}
    }

    public static final class id {
        public static int count_text = 2131230809;
        public static int debug_info_text = 2131230812;
        public static int detection_count_text = 2131230815;
        public static int frame_count_text = 2131230834;
        public static int hand_cards_container = 2131230838;
        public static int last_update_text = 2131230850;
        public static int mahjong_images_container = 2131230858;
        public static int other_cards_container = 2131230870;
        public static int overlay_button = 2131230871;
        public static int overlay_icon = 2131230872;
        public static int overlay_status = 2131230873;
        public static int peng_gang_cards_container = 2131230876;
        public static int processing_time_text = 2131230881;
        public static int result_calc_text = 2131230887;
        public static int result_container = 2131230888;
        public static int result_display_container = 2131230889;
        public static int result_text = 2131230890;
        public static int ting_cards_container = 2131230948;
        public static int ting_cards_scroll = 2131230949;

        private id() {}
    }

    public static final class layout {
        public static int native_overlay_layout = 2131427363;
        public static int overlay_layout = 2131427370;
        public static int result_display_layout = 2131427387;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;

        private style() {}
    }
}
