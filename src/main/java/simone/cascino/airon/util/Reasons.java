/*
 * Broadcast action and extra key, plus the integer codes carried in that extra, which the
 * utilities and widgets send to announce premium and widget changes.
 */
package simone.cascino.airon.util;

public class Reasons {
    public static final String REASON = "reason";
    public static final String ACTION_REASON = "simone.cascino.airon.confirmation.check";

    public static final int REASON_INSTALLED = 0;
    public static final int REASON_UNINSTALLED = 1;
    public static final int REASON_REMOTE_DISABLED = 2;
    public static final int REASON_WIDGET_SWITCH = 3;
    public static final int REASON_WIDGET_OFF = 4;
}
