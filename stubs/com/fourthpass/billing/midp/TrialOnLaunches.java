// Stand-in for the billing service's trial by launches (a billing service, not rebuilt here).
// It counts launches in the record store "trial" and answers expired, with a notice on screen,
// once LAUNCHES of them are used. Nothing marks the game as bought.
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
    private static final int LAUNCHES = 10;
    private static boolean checked = false;

    public static boolean expirationOnLaunches(MIDlet midlet) {
        int used = LAUNCHES;
        try {
            RecordStore store = RecordStore.openRecordStore("trial", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[] {0}, 0, 1);
            }
            used = store.getRecord(1)[0];
            if (used < LAUNCHES) {
                store.setRecord(1, new byte[] {(byte) (used + 1)}, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (used < LAUNCHES) {
            return false;
        }
        Form notice = new Form("试用结束");
        notice.append("试用次数已经用完。");
        Display.getDisplay(midlet).setCurrent(notice);
        return true;
    }

    public static void setIsCheckedExpiration() {
        checked = true;
    }
}
