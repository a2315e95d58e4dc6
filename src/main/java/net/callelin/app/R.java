package net.callelin.app;

public final class R {
    public static final class string {
        public static final int app_name=0x7f050000, bg_allow=0x7f050001, bg_b1=0x7f050002,
        bg_msg=0x7f050003, bg_oem=0x7f050004, bg_settings=0x7f050005, bg_title=0x7f050006,
        erase_done=0x7f050007, erase_msg=0x7f050008, erase_no=0x7f050009, erase_title=0x7f05000a,
        erase_yes=0x7f05000b, exit_hint=0x7f05000c, later_plain=0x7f05000d, main_host=0x7f05000e,
        no_app=0x7f05000f, notif_allow=0x7f050010, notif_b1=0x7f050011, notif_b2=0x7f050012,
        notif_b3=0x7f050013, notif_msg=0x7f050014, notif_open_settings=0x7f050015, notif_title=0x7f050016,
        old_host=0x7f050017, push_base=0x7f050018, push_channel=0x7f050019, share=0x7f05001a,
        share_title=0x7f05001b, site_host=0x7f05001c, start_url=0x7f05001d, tv_url=0x7f05001e,
        update_get=0x7f05001f, update_later=0x7f050020, update_msg=0x7f050021, update_title=0x7f050022,
        update_url=0x7f050023;
    }
    public static final class drawable {
        public static final int ic_notif=0x7f010001;
        public static final int banner=0x7f010000;   // banner header dialog (banner.png)
    }
    public static final class mipmap { public static final int ic_launcher=0x7f030000; }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
