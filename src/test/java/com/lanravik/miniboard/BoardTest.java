/*
 * Robolectric tests that drive HomeActivity through its menu, settings screen, back key, restarts,
 * orientation listener and notification manager. They check views, preferences, files and ink.
 * Each test starts a fresh board through Boards.start. A restart pauses, stops and destroys one
 * controller and starts another, so only what the board stores in preferences or files carries
 * over. Native graphics mode lets Boards.inked read real pixels from the pad.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;

import com.lanravik.miniboard.prefs.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Audience mode, settings, quit, resume, orientation and the watch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {
    private static int visibility(HomeActivity board, int id) {
        return board.findViewById(id).getVisibility();
    }

    @Test
    public void audienceModeSwitchesAndIsRemembered() {
        ActivityController<HomeActivity> controller = Boards.start();
        HomeActivity board = controller.get();
        // The menu is built by hand and passed to the create and prepare callbacks, so item
        // visibility can be read straight from it.
        Menu menu = new RoboMenu(board);
        board.onCreateOptionsMenu(menu);
        board.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.switch_single_mode).isVisible());
        assertFalse(menu.findItem(R.id.switch_multiple_mode).isVisible());
        // Ink is drawn first so that the check at (100, 100) shows the mode switch also empties
        // the pad.
        stroke(board, 20, 100, 200, 100);
        shadowOf(board).clickMenuItem(R.id.switch_single_mode);
        assertEquals(View.INVISIBLE, visibility(board, R.id.status_count));
        for (int id : new int[] { R.id.btn_format, R.id.control_bar, R.id.seekBar })
            assertEquals(View.GONE, visibility(board, id));
        assertFalse(inked(board, 100, 100));
        // Visibility is worked out in onPrepareOptionsMenu, so it must run again to show the new
        // mode's item.
        board.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.switch_multiple_mode).isVisible());
        controller.pause().stop().destroy();
        board = Boards.start().get();
        // The control bar is still gone on a fresh board, so the mode was stored, not just held in
        // the activity.
        assertEquals(View.GONE, visibility(board, R.id.control_bar));
        shadowOf(board).clickMenuItem(R.id.switch_multiple_mode);
        assertEquals(View.VISIBLE, visibility(board, R.id.control_bar));
    }

    @Test
    public void settingsStoreIntsAndTheBoardAppliesThem() {
        HomeActivity board = Boards.start().get();
        shadowOf(board).clickMenuItem(R.id.open_preferences);
        // Runs the exact intent the board started, so the settings screen shares the board's
        // default preferences.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(board);
        EditTextPreference draw = (EditTextPreference) settings.findPreference("DrawTimeout");
        assertEquals("15", draw.getText());
        draw.setText("20");
        ((EditTextPreference) settings.findPreference("SlideshowTimeout")).setText("5");
        // Running the looper lets the board react to the changed preference and update its status
        // text to 20s.
        Boards.idle();
        assertEquals("20s", text(board, R.id.status_timeout));
        // Neither an empty entry nor a non-number is accepted by the int preference, so the stored
        // DrawTimeout stays at 20.
        draw.setText("");
        draw.setText("x");
        assertEquals(20, prefs.getInt("DrawTimeout", 0));
        assertEquals(5, prefs.getInt("SlideshowTimeout", 0));
        CheckBoxPreference autoConnect = (CheckBoxPreference) settings.findPreference("AutoConnect");
        assertTrue(autoConnect.isChecked());
        autoConnect.setChecked(false);
        assertFalse(prefs.getBoolean("AutoConnect", true));
    }

    @Test
    public void backAsksThenSavesAndQuits() {
        HomeActivity board = Boards.start().get();
        stroke(board, 20, 100, 200, 100);
        // true means the board consumed the back key and asked first, instead of finishing at
        // once.
        assertTrue(board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit ?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Boards.idle();
        assertTrue(board.isFinishing());
        // Quitting saved the inked first page as page 0.
        assertTrue(new File(board.getFilesDir(), "0.png").exists());
    }

    @Test
    public void pageAndEmptyLastPageFlagSurviveARestart() {
        ActivityController<HomeActivity> controller = Boards.start();
        HomeActivity board = controller.get();
        // Page 1 and page 2 are both inked before the restart.
        stroke(board, 20, 100, 200, 100);
        click(board, R.id.btn_next);
        stroke(board, 20, 200, 200, 200);
        controller.pause().stop().destroy();
        board = Boards.start().get();
        // The board reopens on the last page with its ink.
        assertEquals("2 / 2", text(board, R.id.status_count));
        assertTrue(inked(board, 100, 200));
        click(board, R.id.btn_next);
        // Page 2 was inked, so next must still add page 3; an empty last page would keep the count
        // at "2 / 2", as PadTest shows.
        assertEquals("3 / 3", text(board, R.id.status_count));
    }

    /** The colour of a control button's background in its normal state. */
    private static int background(HomeActivity board, int id) {
        // getCurrent() gives the drawable for the view's present state, and its top-left pixel
        // identifies which background is in use.
        return ((BitmapDrawable) board.findViewById(id).getBackground().getCurrent()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void landscapeSwapsInTheVerticalBackgrounds() {
        HomeActivity board = Boards.start().get();
        OrientationEventListener listener = ReflectionHelpers.getField(board, "mOrientationEventListener");
        int portrait = 0xFF1E3A5F, landscape = 0xFF1E5F3A;
        // At 300 the board stays in its portrait backgrounds, and 280 then switches to landscape.
        // Back at 300 it stays landscape, and only 330 returns it to portrait. The range between
        // keeps whichever layout is current.
        listener.onOrientationChanged(300);
        assertEquals(portrait, background(board, R.id.btn_clear));
        listener.onOrientationChanged(280);
        for (int id : new int[] { R.id.btn_format, R.id.btn_clear, R.id.btn_play, R.id.btn_previous,
                R.id.btn_first, R.id.btn_last, R.id.btn_next })
            assertEquals(landscape, background(board, id));
        listener.onOrientationChanged(300);
        assertEquals(landscape, background(board, R.id.btn_clear));
        listener.onOrientationChanged(330);
        assertEquals(portrait, background(board, R.id.btn_next));
    }

    @Test
    public void theWatchShowsTheBoardWhileItIsStarted() {
        ActivityController<HomeActivity> controller = Boards.start();
        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        // The only notification is the board's ongoing one, and size() confirms there is exactly
        // one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, shadowOf(manager).size());
        controller.pause().stop();
        // Stopping the activity removed it again.
        assertEquals(0, shadowOf(manager).size());
    }
}
