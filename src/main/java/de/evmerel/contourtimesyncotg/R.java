package de.evmerel.contourtimesyncotg;

public final class R {

    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
    }
    public static final class id {
        public static final int about_about=0x7f060001;
        public static final int about_usage=0x7f060000;
        public static final int about_version=0x7f060002;
        public static final int camsettings_bitrate_high=0x7f060006;
        public static final int camsettings_bitrate_low=0x7f060007;
        public static final int camsettings_framerate_high=0x7f060004;
        public static final int camsettings_framerate_low=0x7f060005;
        public static final int camsettings_microphone_sensitivity=0x7f060008;
        public static final int camsettings_microphone_sensitivity_text=0x7f060009;
        public static final int camsettings_resolution=0x7f060003;
        public static final int camsettings_silent_mode=0x7f06000a;
        public static final int clock_offset=0x7f060016;
        public static final int contour_sync=0x7f060013;
        public static final int main_actualTime_date=0x7f06000c;
        public static final int main_actualTime_headline=0x7f06000b;
        public static final int main_actualTime_time=0x7f06000d;
        public static final int main_contourTime_date=0x7f06000f;
        public static final int main_contourTime_headline=0x7f06000e;
        public static final int main_contourTime_time=0x7f060010;
        public static final int main_offset=0x7f060012;
        public static final int preferences_location=0x7f060014;
        public static final int preferences_location_reset=0x7f060015;
        public static final int space_left=0x7f060011;
        public static final int viewpager=0x7f060017;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int camsettings=0x7f030001;
        public static final int main=0x7f030002;
        public static final int settings=0x7f030003;
        public static final int tabframe=0x7f030004;
    }
    public static final class string {
        public static final int about_about_text=0x7f050005;
        public static final int about_about_title=0x7f050004;
        public static final int about_usage_text=0x7f050007;
        public static final int about_usage_title=0x7f050006;
        public static final int app_name=0x7f05001c;
        public static final int button_reset=0x7f050000;
        public static final int button_save=0x7f050001;
        public static final int button_sync=0x7f050002;
        public static final int camsettings_bitrate=0x7f050016;
        public static final int camsettings_bitrate_high=0x7f050017;
        public static final int camsettings_bitrate_low=0x7f050018;
        public static final int camsettings_framerate=0x7f050019;
        public static final int camsettings_framerate_high=0x7f05001a;
        public static final int camsettings_framerate_low=0x7f05001b;
        public static final int camsettings_microphone_sensitivity=0x7f050015;
        public static final int camsettings_resolution=0x7f050013;
        public static final int camsettings_silent_mode=0x7f050014;
        public static final int contourNotFound=0x7f050003;
        public static final int info_fileNotFound=0x7f05000a;
        public static final int info_reset=0x7f050008;
        public static final int info_saved=0x7f050009;
        public static final int info_syncNotSuccessful=0x7f05000c;
        public static final int info_syncSuccessful=0x7f05000b;
        public static final int main_actualTime=0x7f05000d;
        public static final int main_contourTime=0x7f05000e;
        public static final int main_difference=0x7f05000f;
        public static final int offset_message=0x7f050010;
        public static final int preferences_message=0x7f050011;
        public static final int space_left=0x7f050012;
    }
    public static final class array {
        public static final int camsettings_resolution=0x7f040000;
    }
}
