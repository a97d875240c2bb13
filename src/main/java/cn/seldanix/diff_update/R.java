package cn.seldanix.diff_update;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int splashscreen_status_checking_version=0x7f050000;
        public static final int splashscreen_status_loading_logicmodule=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int diffupdate_progress=0x7f020000;
        public static final int diffupdate_progress_border=0x7f020001;
        public static final int diffupdate_progress_clip=0x7f020002;
        public static final int diffupdate_progress_nonius=0x7f020003;
    }
    public static final class id {
        public static final int diffupdate_progress_bar=0x7f060004;
        public static final int diffupdate_progress_prompt=0x7f060002;
        public static final int diffupdate_rootview=0x7f060000;
        public static final int progress_bar_clip=0x7f060005;
        public static final int progress_bar_precent=0x7f060003;
        public static final int startup_screen_image_container=0x7f060001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class string {
        public static final int EXIT_BUTTON_NEGATIVE=0x7f04001e;
        public static final int EXIT_BUTTON_POSITIVE=0x7f04001d;
        public static final int EXIT_MESSAGE_PREFIX=0x7f04001c;
        public static final int app_name=0x7f040000;
        public static final int complete=0x7f04001a;
        public static final int fatal_dialog_exit=0x7f040020;
        public static final int fatal_dialog_message=0x7f04001f;
        public static final int progress_status_checking_version=0x7f040002;
        public static final int progress_status_downloading_patches=0x7f040004;
        public static final int progress_status_parsing_detailsinfo=0x7f040003;
        public static final int progress_status_patching=0x7f040005;
        public static final int progress_status_preparing=0x7f040001;
        public static final int returncode_err_exception=0x7f040018;
        public static final int returncode_err_get_patchapp=0x7f040013;
        public static final int returncode_err_invalid_argus=0x7f04000f;
        public static final int returncode_err_io=0x7f040014;
        public static final int returncode_err_md5check=0x7f040016;
        public static final int returncode_err_network=0x7f040015;
        public static final int returncode_err_parsexml=0x7f040010;
        public static final int returncode_err_permission=0x7f040017;
        public static final int returncode_err_unknown=0x7f04000e;
        public static final int returncode_err_version_match=0x7f040012;
        public static final int returncode_err_xmlformat=0x7f040011;
        public static final int returncode_fatal=0x7f040019;
        public static final int returncode_noerror=0x7f04000d;
        public static final int returncode_stat_for_debug=0x7f04000c;
        public static final int returncode_stat_from_external=0x7f040008;
        public static final int returncode_stat_has_updatedata=0x7f040009;
        public static final int returncode_stat_latest=0x7f040006;
        public static final int returncode_stat_noneed_update=0x7f04000b;
        public static final int returncode_stat_silent_update=0x7f04000a;
        public static final int returncode_stat_updatedone=0x7f040007;
        public static final int valid_on_restart=0x7f04001b;
    }
}
