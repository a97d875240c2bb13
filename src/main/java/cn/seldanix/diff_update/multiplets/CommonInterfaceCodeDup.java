/*
 * Integer codes in three ranges, each marked by Begin and End constants: queries 1000–1999,
 * commands 2000–2999 and messages 3000–3999. Launcher codes start at x001, diff-update codes at
 * x200, and the logic-module message at 3400, all inside their range. The four strings are
 * diff-update status values that share the prefix "diffupdate.status.".
 */
package cn.seldanix.diff_update.multiplets;

public class CommonInterfaceCodeDup {

    /**
     * The ranges don't overlap, so a code's kind follows from which Begin/End pair it falls
     * between.
     */
    public static final int MESSAGE_CODE_Begin = 3000;

    public static final int LOGICMODULE_MSGCODE_DiffUpdateStatusChanged = 3400;

    public static final int MESSAGE_CODE_End = 3999;

    public static final int QUERY_CODE_Begin = 1000;

    public static final int LAUNCHER_QUERYCODE_GetLauncherTimeStamp = 1001;
    public static final int DIFFUPDATE_QUERYCODE_GetDiffUpdateStatus = 1200;
    public static final int DIFFUPDATE_QUERYCODE_GetDiffUpdateTimeStamp = 1201;

    public static final int QUERY_CODE_End = 1999;

    public static final int COMMAND_CODE_Begin = 2000;

    public static final int LAUNCHER_CMDCODE_ClearSplashScreenFlag = 2001;
    public static final int DIFFUPDATE_CMDCODE_StartPatchNotify = 2200;
    public static final int DIFFUPDATE_CMDCODE_RestartDiffUpdateTask = 2201;

    public static final int COMMAND_CODE_End = 2999;

    /**
     * Each status string is "diffupdate.status." followed by a state: processing, done, latest or
     * failed.
     */
    public static final String MESSAGE_DiffUpdateStatusProcessing = "diffupdate.status.processing";
    public static final String MESSAGE_DiffUpdateStatusDone = "diffupdate.status.done";
    public static final String MESSAGE_DiffUpdateStatusLatest = "diffupdate.status.latest";
    public static final String MESSAGE_DiffUpdateStatusFailed = "diffupdate.status.failed";
}
