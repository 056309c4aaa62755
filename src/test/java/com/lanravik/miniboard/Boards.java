package com.lanravik.miniboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the board as its host does: Bluetooth on and its permissions granted. */
final class Boards {
    static ActivityController<HomeActivity> start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        ActivityController<HomeActivity> board = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return board;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the pen's threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            SystemClock.sleep(10);
            idle();
        }
    }

    static String text(HomeActivity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    static int light(HomeActivity board) {
        return ((ColorDrawable) board.findViewById(R.id.status_connection).getBackground()).getColor();
    }
}
