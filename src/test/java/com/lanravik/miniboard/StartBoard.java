package com.lanravik.miniboard;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the host (Robolectric) opens HomeActivity as the launcher would on a phone with
 * Bluetooth on, and this prints what the status bar shows. Run: mvn -q test -Dtest=StartBoard
 */
@RunWith(RobolectricTestRunner.class)
public class StartBoard {
    @Test
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        HomeActivity board = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int light = ((ColorDrawable) board.findViewById(R.id.status_connection).getBackground()).getColor();
        System.out.println("Board started: page " + ((TextView) board.findViewById(R.id.status_count)).getText()
                + ", countdown " + ((TextView) board.findViewById(R.id.status_timeout)).getText()
                + ", link light " + (light == Color.GREEN ? "green" : light == Color.RED ? "red" : "off"));
    }
}
