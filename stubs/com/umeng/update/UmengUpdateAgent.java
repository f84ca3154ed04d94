// Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update check): the check never finds a newer version.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    /**
     * Ignored here; Umeng then checks only over Wi-Fi.
     */
    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
    }

    public static void update(Context context) {
    }
}
