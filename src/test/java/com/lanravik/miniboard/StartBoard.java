package com.lanravik.miniboard;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host (Robolectric) opens HomeActivity as the launcher would on a phone with
 * Bluetooth on, and this prints what the status bar shows. Run: mvn -q test -Dtest=StartBoard
 */
@RunWith(RobolectricTestRunner.class)
public class StartBoard {
    @Test
    public void start() {
        HomeActivity board = Boards.start().get();
        int light = Boards.light(board);
        System.out.println("Board started: page " + Boards.text(board, R.id.status_count)
                + ", countdown " + Boards.text(board, R.id.status_timeout)
                + ", link light " + (light == Color.GREEN ? "green" : light == Color.RED ? "red" : "off"));
    }
}
