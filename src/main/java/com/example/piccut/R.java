package com.example.piccut;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn=0x7f020000;
        public static final int btnfocus=0x7f020001;
        public static final int btnnormal=0x7f020002;
        public static final int btnphone=0x7f020003;
        public static final int flash=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ico=0x7f020006;
        public static final int jiazai=0x7f020007;
        public static final int phone_focus=0x7f020008;
        public static final int phone_normal=0x7f020009;
        public static final int sj_15=0x7f02000a;
    }
    public static final class id {
        public static final int btn_dongman=0x7f07001f;
        public static final int btn_love=0x7f070020;
        public static final int btn_man=0x7f07001d;
        public static final int btn_meinv=0x7f07001b;
        public static final int btn_save=0x7f070014;
        public static final int btn_selpic=0x7f070013;
        public static final int btn_share=0x7f070016;
        public static final int btn_tuijian=0x7f07001e;
        public static final int btn_visitweb=0x7f070015;
        public static final int btn_weimei=0x7f07001c;
        public static final int img_0_0=0x7f070002;
        public static final int img_0_1=0x7f070003;
        public static final int img_0_2=0x7f070004;
        public static final int img_0_3=0x7f070005;
        public static final int img_0_4=0x7f070006;
        public static final int img_0_5=0x7f070007;
        public static final int img_0_6=0x7f070008;
        public static final int img_0_7=0x7f070009;
        public static final int img_1_0=0x7f07000b;
        public static final int img_1_1=0x7f07000c;
        public static final int img_1_2=0x7f07000d;
        public static final int img_1_3=0x7f07000e;
        public static final int img_1_4=0x7f07000f;
        public static final int img_1_5=0x7f070010;
        public static final int img_1_6=0x7f070011;
        public static final int img_1_7=0x7f070012;
        public static final int img_selpic=0x7f070017;
        public static final int iv_image=0x7f070018;
        public static final int lay_horizontal=0x7f070001;
        public static final int lay_top=0x7f07001a;
        public static final int lay_vertical=0x7f07000a;
        public static final int laymain=0x7f070000;
        public static final int main_lv_list=0x7f070021;
        public static final int progress=0x7f070022;
        public static final int tv_tips=0x7f070019;
        public static final int up_img_0_0=0x7f070023;
        public static final int up_img_0_1=0x7f070024;
        public static final int up_img_0_2=0x7f070025;
        public static final int up_img_0_3=0x7f070026;
        public static final int up_img_0_4=0x7f070027;
        public static final int up_img_0_5=0x7f070028;
        public static final int up_img_0_6=0x7f070029;
        public static final int up_img_0_7=0x7f07002a;
        public static final int menu_exit=0x7f07002b;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int list_item=0x7f030001;
        public static final int loaderlay=0x7f030002;
        public static final int progress=0x7f030003;
        public static final int uploadlay=0x7f030004;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int help=0x7f040003;
        public static final int menu_settings=0x7f040002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
