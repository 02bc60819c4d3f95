package caspian.Droid;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int icon_tw=0x7f020003;
        public static final int journeyview=0x7f020004;
        public static final int launch_button=0x7f020005;
        public static final int tw_background=0x7f020006;
        public static final int tw_journeyview=0x7f020007;
    }
    public static final class id {
        public static final int MainLayout=0x7f060000;
        public static final int background=0x7f060001;
        public static final int buttonBeginDownload=0x7f06000a;
        public static final int buttonWifiSettings=0x7f06000c;
        public static final int checkBox1=0x7f060010;
        public static final int journeyListView=0x7f06000e;
        public static final int launchButton=0x7f06000f;
        public static final int relativeLayout1=0x7f060002;
        public static final int relativeLayout2=0x7f060008;
        public static final int relativeLayout21=0x7f060009;
        public static final int relativeLayout3_1=0x7f060004;
        public static final int relativeLayout3_2=0x7f060005;
        public static final int relativeLayout3_3=0x7f060007;
        public static final int relativeLayout4=0x7f06000b;
        public static final int relativeLayout5=0x7f06000d;
        public static final int textView2=0x7f060003;
        public static final int textViewDownloadInfo=0x7f060006;
    }
    public static final class layout {
        public static final int download=0x7f030000;
        public static final int main=0x7f030001;
        public static final int tw_download=0x7f030002;
        public static final int tw_main=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int authoring_url=0x7f040001;
        public static final int background=0x7f040012;
        public static final int begin_download=0x7f040013;
        public static final int config_save_fail=0x7f040009;
        public static final int connecting=0x7f04000f;
        public static final int connecting_to=0x7f040010;
        public static final int does_not_exist=0x7f04000b;
        public static final int download_button_text=0x7f040006;
        public static final int download_info_text=0x7f040007;
        public static final int downloading=0x7f04000d;
        public static final int downloading_to=0x7f04000e;
        public static final int launch_string=0x7f040002;
        public static final int no_compatible_textures=0x7f040011;
        public static final int no_pak_config=0x7f040008;
        public static final int no_wifi_text=0x7f040005;
        public static final int stretch_string=0x7f040003;
        public static final int unexpected_error=0x7f04000a;
        public static final int user_cancelled=0x7f04000c;
        public static final int wifi_link=0x7f040004;
    }
    public static final class style {
        public static final int AppTheme=0x7f050001;
        public static final int ThinBlackShadow=0x7f050000;
    }
}
