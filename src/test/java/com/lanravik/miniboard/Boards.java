package com.lanravik.miniboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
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
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** A finger stroke on the pad from (x1, y1) to (x2, y2). */
    static void stroke(HomeActivity board, float x1, float y1, float x2, float y2) {
        View pad = board.findViewById(R.id.magicDraw);
        // As on a phone, the messages of each event are handled before the next event comes
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        idle();
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Whether the pad shows ink at (x, y); needs the native graphics mode. */
    static boolean inked(HomeActivity board, int x, int y) {
        View pad = board.findViewById(R.id.magicDraw);
        Bitmap shown = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shown));
        return Color.red(shown.getPixel(x, y)) < 128;
    }

    static void click(HomeActivity board, int id) {
        board.findViewById(id).performClick();
        idle();
    }

    static String text(HomeActivity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    static int light(HomeActivity board) {
        return ((ColorDrawable) board.findViewById(R.id.status_connection).getBackground()).getColor();
    }
}
