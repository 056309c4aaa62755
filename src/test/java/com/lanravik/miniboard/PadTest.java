/*
 * Robolectric tests of drawing, the draw countdown, page saving and navigation, the slideshow,
 * clear, format and the width button, each on a fresh board from Boards.start. Time is advanced on
 * the paused main looper with idleFor, so timeouts fire without real waiting. Ink is checked by
 * rendering the pad with Boards.inked, and page positions are read from status_count as current /
 * total.
 */
package com.lanravik.miniboard;

import static com.lanravik.miniboard.Boards.click;
import static com.lanravik.miniboard.Boards.inked;
import static com.lanravik.miniboard.Boards.stroke;
import static com.lanravik.miniboard.Boards.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** Drawing and pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PadTest {
    private static void idleFor(int millis) {
        // Moves the looper's clock forward and runs every message that falls due, including the
        // board's delayed timeout messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String count(HomeActivity board) {
        return text(board, R.id.status_count);
    }

    @Test
    public void touchDrawsAndRunsTheCountdown() {
        HomeActivity board = Boards.start().get();
        // Starting the slideshow first shows that a stroke stops it, because the play button is
        // visible again afterwards.
        click(board, R.id.btn_play);
        stroke(board, 20, 100, 200, 100);
        // With the default width 4, a line along y 100 covers row 101 but not row 102.
        assertTrue(inked(board, 100, 101));
        assertFalse(inked(board, 100, 102));
        assertEquals(View.VISIBLE, board.findViewById(R.id.btn_play).getVisibility());
        idleFor(4500);
        // After 4.5 s of the 15 s draw timeout, the status reads 11s.
        assertEquals("11s", text(board, R.id.status_timeout));
        stroke(board, 20, 150, 30, 150);
        // A new stroke restarts the countdown at the full 15s.
        assertEquals("15s", text(board, R.id.status_timeout));
    }

    @Test
    public void timeoutSavesAndOpensANewPage() {
        HomeActivity board = Boards.start().get();
        stroke(board, 20, 100, 200, 100);
        // 17 s is past the 15 s timeout: page 1 is saved as 0.png, and a new empty page 2 of 2 is
        // shown.
        idleFor(17000);
        assertEquals("2 / 2", count(board));
        assertTrue(new File(board.getFilesDir(), "0.png").exists());
        assertFalse(inked(board, 100, 100));
    }

    @Test
    public void singlePersonTimeoutCleansAtTheNextPenDown() {
        HomeActivity board = Boards.start().get();
        shadowOf(board).clickMenuItem(R.id.switch_single_mode);
        stroke(board, 20, 100, 200, 100);
        idleFor(17000);
        // In single mode the countdown ends but the page stays visible until the next pen-down.
        assertEquals("0s", text(board, R.id.status_timeout));
        assertTrue(inked(board, 100, 100));
        stroke(board, 20, 200, 200, 200);
        // The second stroke erased the earlier ink before drawing its own.
        assertFalse(inked(board, 100, 100));
        assertTrue(inked(board, 100, 200));
    }

    @Test
    public void buttonsAndSeekBarMoveThroughPages() {
        HomeActivity board = Boards.start().get();
        stroke(board, 20, 100, 200, 100);
        click(board, R.id.btn_next);
        assertEquals("2 / 2", count(board));
        click(board, R.id.btn_next);
        // Next on an empty last page does not add another page.
        assertEquals("2 / 2", count(board));
        stroke(board, 20, 200, 200, 200);
        click(board, R.id.btn_next);
        assertEquals("3 / 3", count(board));
        click(board, R.id.btn_first);
        assertEquals("1 / 3", count(board));
        assertTrue(inked(board, 100, 100));
        assertFalse(inked(board, 100, 200));
        click(board, R.id.btn_last);
        assertEquals("3 / 3", count(board));
        click(board, R.id.btn_previous);
        assertEquals("2 / 3", count(board));
        assertTrue(inked(board, 100, 200));

        SeekBar seekBar = board.findViewById(R.id.seekBar);
        // Releasing the bar without moving it leaves the board on 3 / 3, not on the page shown
        // before the drag.
        board.onStartTrackingTouch(seekBar);
        board.onStopTrackingTouch(seekBar);
        Boards.idle();
        assertEquals("3 / 3", count(board));
        board.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        // Dragging to progress 0 opens page 1 once the drag ends.
        board.onProgressChanged(seekBar, 0, true);
        board.onStopTrackingTouch(seekBar);
        Boards.idle();
        assertEquals("1 / 3", count(board));
    }

    @Test
    public void slideshowWrapsUntilPaused() {
        HomeActivity board = Boards.start().get();
        // Two inked pages, then an empty third one opened by the last next, give three pages.
        for (int i = 0; i < 2; i++) {
            stroke(board, 20, 100, 200, 100);
            click(board, R.id.btn_next);
        }
        click(board, R.id.btn_play);
        // Play starts from page 1 and swaps the play button for pause.
        assertEquals("1 / 3", count(board));
        assertEquals(View.VISIBLE, board.findViewById(R.id.btn_pause).getVisibility());
        idleFor(4000);
        assertEquals("2 / 3", count(board));
        idleFor(8000);
        // Within the next 8 s the slideshow passes page 3 and wraps back to page 1.
        assertEquals("1 / 3", count(board));
        click(board, R.id.btn_pause);
        idleFor(8000);
        // Once paused, no page turns even after 8 s.
        assertEquals("1 / 3", count(board));
    }

    @Test
    public void clearEmptiesThePage() {
        HomeActivity board = Boards.start().get();
        stroke(board, 20, 100, 200, 100);
        click(board, R.id.btn_clear);
        assertFalse(inked(board, 100, 100));
    }

    @Test
    public void formatDeletesEveryPageAfterConfirmation() {
        HomeActivity board = Boards.start().get();
        stroke(board, 20, 100, 200, 100);
        click(board, R.id.btn_next);
        click(board, R.id.btn_format);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Boards.idle();
        // Cancelling kept the single file, 0.png, saved when next left page 1.
        assertEquals(1, board.getFilesDir().list().length);
        click(board, R.id.btn_format);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(board.getString(R.string.format_msg), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Boards.idle();
        // Confirming deleted every page file and reset the board to one page.
        assertEquals(0, board.getFilesDir().list().length);
        assertEquals("1 / 1", count(board));
    }

    @Test
    public void widthButtonCyclesAndIsRemembered() {
        ActivityController<HomeActivity> controller = Boards.start();
        HomeActivity board = controller.get();
        assertEquals("Width 4", text(board, R.id.btn_drawwidth));
        click(board, R.id.btn_drawwidth);
        // Each click moves to the next width: 4, then 6, then wrapping to 2.
        assertEquals("Width 6", text(board, R.id.btn_drawwidth));
        stroke(board, 20, 100, 200, 100);
        // A width-6 line along y 100 reaches row 102, which width 4 does not.
        assertTrue(inked(board, 100, 102));
        controller.pause().stop().destroy();
        board = Boards.start().get();
        // The chosen width survived the restart.
        assertEquals("Width 6", text(board, R.id.btn_drawwidth));
        click(board, R.id.btn_drawwidth);
        assertEquals("Width 2", text(board, R.id.btn_drawwidth));
        stroke(board, 20, 200, 200, 200);
        // A width-2 line along y 200 leaves row 201 blank.
        assertFalse(inked(board, 100, 201));
    }
}
