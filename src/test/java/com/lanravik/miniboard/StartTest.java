/*
 * Checks how HomeActivity starts under Robolectric: the status bar of a started board, a device
 * without Bluetooth support, and Bluetooth off with the enable request refused or accepted. Each
 * test builds its own activity, and the refused and accepted cases use separate instances.
 */
package com.lanravik.miniboard;

import static com.lanravik.miniboard.Boards.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The board at start, without a Bluetooth adapter, and with Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheBoard() {
        // A fresh board shows one page of one, a 15-second countdown and a red link light.
        HomeActivity board = Boards.start().get();
        assertEquals("1 / 1", text(board, R.id.status_count));
        assertEquals("15s", text(board, R.id.status_timeout));
        assertEquals(Color.RED, Boards.light(board));
    }

    @Test
    public void noAdapterCloses() {
        // Support is turned off before the activity is built, so create() alone is enough to reach
        // the toast and finishing state.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HomeActivity board = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(board.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        HomeActivity refused = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(refused);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Cancelling the enable request is the refusal path, which ends in the leaving toast and
        // finishing.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(refused.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        ActivityController<HomeActivity> accepted = Robolectric.buildActivity(HomeActivity.class).setup();
        shadow = shadowOf(accepted.get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // After the OK result is delivered, Boards.idle() runs before the page count is read.
        Boards.idle();
        assertEquals("1 / 1", text(accepted.get(), R.id.status_count));
    }
}
