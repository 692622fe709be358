/*
 * Implements a two-press exit by keeping the time of the last warning and the toast it showed.
 */
package com.zenvovex.tongtongmarket.custom;

import android.app.Activity;
import android.widget.Toast;

// 2초 안에 뒤로 버튼을 두 번 누르면 종료
public class BackPressCloseHandler {
    private final Activity m_activity;
    private long m_backKeyPressedTime = 0;
    private Toast m_toast;

    public BackPressCloseHandler(Activity activity) {
        m_activity = activity;
    }

    public void onBackPressed() {
        // The initial 0 makes the first press always warn; e.g. a warning at t=10000 ms lets a
        // press at 11500 close, while a press at 12500 warns again and restarts the window.
        if (System.currentTimeMillis() > m_backKeyPressedTime + 2000) {
            m_backKeyPressedTime = System.currentTimeMillis();
            m_toast = Toast.makeText(m_activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            m_toast.show();
            return;
        }

        m_activity.finish();
        // Hides the warning that may still be showing as the activity closes.
        m_toast.cancel();
    }
}
