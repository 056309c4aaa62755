/*
 * Runs a drawing board whose strokes arrive as pen-down and pen-up messages and are drawn on a
 * PadView, and keeps a numbered series of saved images that can be browsed, played as a slideshow
 * or wiped. Nearly all state changes pass through one Handler, mHandler, which handles messages in
 * queue order on the main thread. The Bluetooth service, the PadView, the buttons, the seek bar
 * and the handler itself all post to it. Draw and slideshow countdowns are tick messages that
 * reschedule themselves, and the stop methods cancel them. setup must run before the UI fields are
 * used, because it fetches the views, reads the preferences and creates the service.
 */
package com.lanravik.miniboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravik.miniboard.prefs.PreferencesActivity;

import java.io.File;

/**
 * Uses the seek bar callbacks to browse images and the preference callback to reload timeouts,
 * audience mode and auto connection. The PadView callback reports on-screen touch downs.
 */
public class HomeActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, PadView.PadViewListener {
    // Debugging
    private static final String TAG = "HomeActivity";
    private static final boolean D = false;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_DRAW_TIMEOUT_TICK = 6;
    public static final int MESSAGE_DRAW_TIMEOUT_START = 7;
    public static final int MESSAGE_DRAW_TIMEOUT_STOP = 8;
    public static final int MESSAGE_CLEAN_ALL = 9;
    public static final int MESSAGE_GOTO_PREVIOUS = 10;
    public static final int MESSAGE_GOTO_NEXT = 11;
    public static final int MESSAGE_GOTO_FIRST = 12;
    public static final int MESSAGE_GOTO_LAST = 13;
    public static final int MESSAGE_GOTO_POS = 14;
    public static final int MESSAGE_COUNT_SAVED_IMG = 15;
    public static final int MESSAGE_SLIDESHOW_TIMEOUT_TICK = 16;
    public static final int MESSAGE_SLIDESHOW_TIMEOUT_START = 17;
    public static final int MESSAGE_SLIDESHOW_TIMEOUT_STOP = 18;
    public static final int MESSAGE_CONNECT_DEVICE = 19;
    public static final int MESSAGE_READ_PEN_DOWN = 20;
    public static final int MESSAGE_READ_PEN_UP = 21;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Pen states
    protected static final int STATE_PEN_UP = 0;
    protected static final int STATE_PEN_DOWN = 1;

    // Constants for bluetooth comm
    protected static final int TOKEN_PEN_DOWN = 0xF9;
    protected static final int TOKEN_PEN_UP = 0xF6;

    // Default timeout values
    public static final int DEFAULT_DRAW_TIMEOUT = 15;
    public static final int DEFAULT_SLIDESHOW_TIMEOUT = 3;

    // Draw sizes
    private static final int PADVIEW_DEFAULT_IDX = 1;
    private static final int[] PADVIEW_DRAW_SIZES = { 2, 4, 6 };

    // Layouts on which the home activity is executing
    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;

    // Home activity state
    public static int sCurImage = 0;
    private int mDrawSizeIdx = PADVIEW_DEFAULT_IDX;
    int mPenState = STATE_PEN_UP;
    // --- Audience mode
    int AUDIENCE_MODE_MULTIPLE_PERSONS  = 0;
    int AUDIENCE_MODE_SINGLE_PERSON = 1;
    int mAudienceMode = AUDIENCE_MODE_MULTIPLE_PERSONS;
    // --- Activity eperimental prefs
    private String mDeviceAddress = "";
    /**
     * Both timeouts are in milliseconds. The matching last-time fields hold the
     * SystemClock.elapsedRealtime value at which each countdown started.
     */
    private int mDrawTimeout = DEFAULT_DRAW_TIMEOUT * 1000;
    private long mLastDrawTime = 0;
    private int mSlideshowTimeout = DEFAULT_SLIDESHOW_TIMEOUT * 1000;
    private long mLastSlideTime = 0;
    private boolean mSlideshowOn = false;
    // --- Activity preferences
    public static final String PREF_LAST_IMAGE_IS_EMPTY = "LastImageIsEmpty";
    public static final String PREF_AUDIENCE_MODE = "AudienceMode";
    public static final String PREF_LAST_DEVICE_MAC = "LastDeviceId";
    public static final String PREF_CURRENT_IMAGE = "CurrentImage";
    public static final String PREF_AUTO_CONNECTION = "AutoConnect";
    private static final String PREF_DRAW_WIDTH_IDX = "DrawWidthIdx";
    private boolean mAutoConnection = false;
    /**
     * mNbImages is at least 1 and counts the current image even when it is unsaved.
     * mLastImageIsEmpty tells whether the image at index mNbImages - 1 has no drawing yet, which
     * stops GOTO_NEXT from adding another empty image after it.
     */
    private int mNbImages = 1;
    public boolean mLastImageIsEmpty = true;

    // View that will be refreshed when connected (green color)
    private View mStatusConnection;
    // Status bar information
    private TextView mStatusCount;
    private TextView mStatusTimeout;
    // Application's PadView
    private PadView mPadView;
    // Slideshow bar seek control
    private SeekBar mSeekBar;
    // Application's control bar buttons
    private DrawWidthButton mDrawWidthBn;
    private ImageButton mBtnPlay, mBtnPause;
    private Button mFormatButton;
    private View mControlBar;
    // Detect the screen orientation
    private OrientationEventListener mOrientationEventListener;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the services
    private BluetoothService mBtService = null;
    // Watch controller
    private WearController mWearController;
    // Layout in which the application is (landscape or portrait)
    private int mWinOrientation = PORTRAIT;

    /**
     * Only builds the orientation listener and checks for Bluetooth. The views and the service are
     * created later by setup, called from onStart or after the enable request returns OK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the window layout
        setContentView(R.layout.main);

        // Sensor angles are in degrees, 0..359. The band 270..359 uses hysteresis: from portrait
        // the layout turns landscape only at 295 or below, and from landscape it turns back only
        // at 320 or above, so 300 keeps whichever layout is current. 235..269 gives landscape,
        // 0..180 gives portrait, and 181..234 keeps the current layout.
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
            private static final int PORTRAIT_LOWER = 180;

            private static final int PL_LOWER = 270; // [270, 295]
            private static final int PL_UPPER = 295;
            private static final int LP_LOWER = 320; // [320, 359];
            private static final int LP_UPPER = 359;

            private static final int LANDSCAPE_LOWER = 235;

            public void onOrientationChanged(int orientation) {

                if (orientation == ORIENTATION_UNKNOWN)
                    return;

                // Set current window orientation
                int newOrientation = mWinOrientation;
                if (orientation >= PL_LOWER && orientation <= LP_UPPER) { // If
                    // (Portrait-Lanscape),
                    // use a hysteresis to switch
                    // view orientation
                    if (mWinOrientation == LANDSCAPE)
                        newOrientation = orientation >= LP_LOWER ? PORTRAIT : LANDSCAPE;
                    else
                        newOrientation = orientation <= PL_UPPER ? LANDSCAPE : PORTRAIT;
                } else if (orientation >= LANDSCAPE_LOWER && orientation < LP_LOWER) {
                    newOrientation = LANDSCAPE;
                } else if (orientation >= PL_UPPER || orientation <= PORTRAIT_LOWER) {
                    newOrientation = PORTRAIT;
                }

                // Only a real layout change triggers the background swap, so repeated sensor
                // events in the same band do nothing.
                if (newOrientation != mWinOrientation) {
                    mWinOrientation = newOrientation;
                    onScreenOrientationChange();
                }
            }
        };

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter the activity finishes here, and the watch controller is not
            // created.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Create the watch controller
        mWearController = new WearController(this);
    }

    /**
     * setup runs here only when Bluetooth is already on; otherwise it waits for REQUEST_ENABLE_BT
     * to return OK. The mBtService check stops later onStart calls from running setup again.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // If Bluetooth is not turned on, ask the user to enable it
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // Request to user to enable bt
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

            // Otherwise, set up if not done yet
        } else if (mBtService == null) {
            setup();
        }
        // Check watch connection
        mWearController.connect();
    }

    /**
     * Keeps the screen on and starts listening to orientation. A service left in STATE_NONE is
     * started again; a null service, meaning setup has not run yet, is skipped.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        // Screen is always on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mOrientationEventListener.enable();

        // Only if the state is none, do we know that we haven't started
        // already
        if (mBtService != null) {
            if (mBtService.getState() == BluetoothService.STATE_NONE) {
                mBtService.start();
            }
        }
    }

    /**
     * Setup the APP.
     */
    private void setup() {
    	//
    	// UI elements initialization
    	//
        mStatusCount = findViewById(R.id.status_count); 
        // The views must be fetched before the preference block below, because
        // updateAudienceModeDisplay, setDrawSize and setDrawWidthIdx use them.
        mStatusTimeout = findViewById(R.id.status_timeout);
        mStatusConnection = findViewById(R.id.status_connection);
        mPadView = findViewById(R.id.magicDraw);
        mPadView.setApplicationHandlerAndListener(mHandler, this);
        mSeekBar = findViewById(R.id.seekBar);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnPause = findViewById(R.id.btn_pause);
        mDrawWidthBn = findViewById(R.id.btn_drawwidth);
        mFormatButton = findViewById(R.id.btn_format);
        mControlBar = findViewById(R.id.control_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        //
        // Preferences initialization
        //
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy. From now on every preference commit,
        // including the ones this class makes, calls onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Get last device address
        mDeviceAddress = prefs.getString(PREF_LAST_DEVICE_MAC,"");
        // Get Audience Mode
        mAudienceMode = prefs.getInt(PREF_AUDIENCE_MODE, AUDIENCE_MODE_MULTIPLE_PERSONS);
        // When single person mode was saved, this also clears the pad and stops both timers.
        updateAudienceModeDisplay();
        // Get auto connect mode
        mAutoConnection = prefs.getBoolean(PREF_AUTO_CONNECTION, true);
        // Last image is empty?
        mLastImageIsEmpty = prefs.getBoolean(PREF_LAST_IMAGE_IS_EMPTY, true);
        // Timeouts
        mDrawTimeout = 1000*prefs.getInt("DrawTimeout", DEFAULT_DRAW_TIMEOUT);
        // Preferences hold seconds; for example, a stored 20 gives a 20000 ms countdown.
        mSlideshowTimeout = 1000*prefs.getInt("SlideshowTimeout", DEFAULT_SLIDESHOW_TIMEOUT);
        // Pen draw size
        mDrawSizeIdx = prefs.getInt(PREF_DRAW_WIDTH_IDX, PADVIEW_DEFAULT_IDX);
        // The stored index must be 0, 1 or 2, and onBtnDrawWidth only writes values in that range.
        // For example, index 2 selects size 6.
        mPadView.setDrawSize(PADVIEW_DRAW_SIZES[mDrawSizeIdx]);
        mDrawWidthBn.setDrawWidthIdx(mDrawSizeIdx);

        //
        // Bluetooth initialization
        //
        // set the connection indicator color
        mStatusConnection.setBackgroundColor(Color.RED);
        // Initialize the BluetoothService to perform bluetooth connections
        mBtService = new BluetoothService(this, mHandler);
        // Count saved snapshots (position is updated shortly after)
        mHandler.sendEmptyMessage(MESSAGE_COUNT_SAVED_IMG);
        // Display current image
        sCurImage = prefs.getInt(PREF_CURRENT_IMAGE, 0);
        // Both messages are handled in queue order. The count first sets mNbImages and the seek
        // bar range. GOTO_POS then opens the stored index and grows mNbImages if that index lies
        // beyond the count.
        Message msg = Message.obtain();
        msg.what = MESSAGE_GOTO_POS;
        msg.arg1 = sCurImage;
        mHandler.sendMessage(msg);
        
        // Auto connect
        if (mAutoConnection) {
            // Queued behind the navigation messages. connectDevice(Intent) and the state-change
            // case remove it if they start a connection attempt first.
            mHandler.sendEmptyMessage(MESSAGE_CONNECT_DEVICE);
        }
    }

    
	@Override
    public synchronized void onPause() {
		// Cancels pending slide ticks so no image change happens while the activity is paused.
		stopSlideshow();
		
        super.onPause();
        
        mOrientationEventListener.disable();

        // commit writes synchronously, so the index and the empty flag are stored before the
        // activity can be killed. This commit also reaches onSharedPreferenceChanged, which stops
        // both timers and reapplies the audience mode.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putInt(PREF_CURRENT_IMAGE, sCurImage);
        e.putBoolean(PREF_LAST_IMAGE_IS_EMPTY, mLastImageIsEmpty);
        e.commit();
    }

    /**
     * Saves only when PadView reports a change, so an untouched image keeps its stored file. Both
     * timers are cancelled so that no pending tick can save or clear after the stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If the current image was modified, save it
    	if ((mPadView != null) && mPadView.currentDrawChanged()) {
            mPadView.saveImage(sCurImage);
    	}
        stopDrawTimeout();
        stopSlideshow();
        
        // Stop watch connection
        mWearController.disconnect();        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        
        stopDrawTimeout();
        stopSlideshow();

        // If Single Person mode is selected, we need to leave the padview in clear state
        if (AUDIENCE_MODE_SINGLE_PERSON == mAudienceMode) {
            mPadView.clear();
        }

        // Stop the Bluetooth service
        if (mBtService != null)
            mBtService.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirmation dialog, and returning true consumes the key so the default
        // back action does not run. On OK, finish only schedules the close, so the save, clear and
        // timer cancels after it still run before the process is killed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Psychic Miniboard")
                    .setMessage("Do you want to quit ?").setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();

                            // If the current image was modified, save it
                        	if ((mPadView != null) && mPadView.currentDrawChanged()) {
                                mPadView.saveImage(sCurImage);
                        	}

                            // If Single Person mode is selected, we need to leave the padview in clear state
                            if ((AUDIENCE_MODE_SINGLE_PERSON == mAudienceMode) && (mPadView != null))
                                mPadView.clear();

                            stopDrawTimeout();
                            stopSlideshow();

                            // Kill the process
                            try {
                                // Ends the whole process at once, so later lifecycle callbacks
                                // such as onStop may not run. The save and clear above are
                                // therefore done here.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (Exception e) {
                            }
                        }
                    }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case runs on the thread that owns mHandler, one message at a time. Any messages
            // a case posts are handled only after that case returns.
            switch (msg.what) {
            // In any state but connected or connecting, with auto-connect on and a known address,
            // a reconnect is tried at once (insecure) and any pending delayed connect is dropped.
            case MESSAGE_STATE_CHANGE:
                setStatus(msg.arg1);
                if (mAutoConnection && (BluetoothService.STATE_CONNECTED != msg.arg1)
                        && (BluetoothService.STATE_CONNECTING != msg.arg1) && (mDeviceAddress.length()>0)) {
                    removeMessages(MESSAGE_CONNECT_DEVICE);
                    connectDevice(mDeviceAddress,false);
                }
                // Every state change ends a stroke in progress. The pen-up case does nothing if
                // the pen is already up; otherwise it closes the stroke and starts the draw
                // countdown.
                sendEmptyMessage(MESSAGE_READ_PEN_UP);
                break;

            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT)
                        .show();
                break;

            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;

            // Restarts the countdown from now. Removing queued ticks first keeps only one tick
            // chain alive.
            case MESSAGE_DRAW_TIMEOUT_START:
                mLastDrawTime = SystemClock.elapsedRealtime();
                removeMessages(MESSAGE_DRAW_TIMEOUT_TICK);
                sendEmptyMessage(MESSAGE_DRAW_TIMEOUT_TICK);
                break;

            case MESSAGE_DRAW_TIMEOUT_TICK:
                long now = SystemClock.elapsedRealtime();
                // Example with a 15000 ms timeout: 4500 ms after the last stroke, leftsec = 15 - 4
                // = 11, so "11s" is shown and another tick is queued one second later. Once more
                // than 15000 ms have passed, no tick is queued, which ends the chain.
                if (now > (mLastDrawTime + mDrawTimeout)) {
                    mStatusTimeout.setText("0s");
                    // In multiple persons mode the drawing is saved and the next image opens. In
                    // single person mode the drawing stays and PadView is told to clear on the
                    // next pen down.
                    if (AUDIENCE_MODE_MULTIPLE_PERSONS == mAudienceMode)
                        saveCurrentAndGotoNext();
                    else
                        mPadView.cleanOnNextPenDown();
                } else {
                    int leftsec = mDrawTimeout / 1000 - (int) ((now - mLastDrawTime) / 1000);
                    mStatusTimeout.setText("" + leftsec + "s");
                    sendEmptyMessageDelayed(MESSAGE_DRAW_TIMEOUT_TICK, 1000);
                }
                break;

            case MESSAGE_DRAW_TIMEOUT_STOP:
                stopDrawTimeout();
                break;

            // Resets everything to a single empty image 0: clears the pad, deletes every file in
            // the internal files directory and stores index 0.
            case MESSAGE_CLEAN_ALL:
                stopDrawTimeout();
                mPadView.clear();
                sCurImage = 0;
                mNbImages = 1;
                mLastImageIsEmpty = true;
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
                e.putInt(PREF_CURRENT_IMAGE, sCurImage);
                e.commit();
                deleteLocalFiles();
                updateCurrentImageCntDisplay();
                break;

            case MESSAGE_GOTO_PREVIOUS:
                stopDrawTimeout();
                // At image 0 nothing happens, not even a save.
                if (sCurImage > 0) {
                    // If the current image was modified, save it
                	if (mPadView.currentDrawChanged()) {
                		mPadView.saveImage(sCurImage);
                	}
                	sCurImage--;
                    mPadView.openImage(sCurImage);
                    updateCurrentImageCntDisplay();
                }
                break;

            case MESSAGE_GOTO_NEXT:
                stopDrawTimeout();
                // Moving on is allowed inside the existing range, or past the last image only if
                // it holds a drawing. Example: with 3 images at index 2 and an empty last image,
                // nothing happens. Once that image is drawn on, next opens index 3, mNbImages
                // becomes 4 and the new last image is marked empty.
                if ((sCurImage < (mNbImages - 1)) || !mLastImageIsEmpty) {
                    // If the current image was modified, save it
                	if (mPadView.currentDrawChanged()) {
                		mPadView.saveImage(sCurImage);
                	}
                	sCurImage++;
                    if (sCurImage >= mNbImages) {
                        mNbImages = sCurImage + 1;
                        // A new empty image was created
                        mLastImageIsEmpty = true;
                    }
                    mPadView.openImage(sCurImage);
                    updateCurrentImageCntDisplay();
                }
                break;

            case MESSAGE_GOTO_POS:
                stopDrawTimeout();
                // If the current image was modified, save it
            	if (mPadView.currentDrawChanged()) {
            		mPadView.saveImage(sCurImage);
            	}
                // arg1 comes from the stored index in setup or from the seek bar, and an index
                // past the count grows mNbImages. Only the text counter is refreshed; the seek bar
                // callbacks set the thumb themselves.
                sCurImage = msg.arg1;
                if (sCurImage >= mNbImages)
                    mNbImages = sCurImage + 1;
                mPadView.openImage(sCurImage);
                updateCurrentImageCntDisplayNoSeekBar();
                break;

            case MESSAGE_GOTO_FIRST:
                stopDrawTimeout();
                // If the current image was modified, save it
            	if (mPadView.currentDrawChanged()) {
            		mPadView.saveImage(sCurImage);
            	}
                sCurImage = 0;
                mPadView.openImage(sCurImage);
                updateCurrentImageCntDisplay();
                break;

            case MESSAGE_GOTO_LAST:
                // At the last image already, nothing happens: there is no save, and the draw
                // countdown keeps running, unlike the other navigation cases.
                if (sCurImage != (mNbImages - 1)) {
                    stopDrawTimeout();
                    // If the current image was modified, save it
                	if (mPadView.currentDrawChanged()) {
                		mPadView.saveImage(sCurImage);
                	}
                	sCurImage = mNbImages - 1;
                    mPadView.openImage(sCurImage);
                    updateCurrentImageCntDisplay();
                }
                break;

            case MESSAGE_COUNT_SAVED_IMG:
                countSavedImages();
                break;

            case MESSAGE_SLIDESHOW_TIMEOUT_START:
                mLastSlideTime = SystemClock.elapsedRealtime();
                removeMessages(MESSAGE_SLIDESHOW_TIMEOUT_TICK);
                sendEmptyMessage(MESSAGE_SLIDESHOW_TIMEOUT_TICK);
                setSlideShow(true);
                break;

            case MESSAGE_SLIDESHOW_TIMEOUT_TICK:
                long now2 = SystemClock.elapsedRealtime();
                // When a slide's time is up, the navigation message is queued before the restart,
                // so the next image opens first and its countdown starts after it. At the last
                // image the show wraps to image 0. GOTO_NEXT and GOTO_FIRST stop only the draw
                // timeout, so the slideshow chain survives them.
                if (now2 > (mLastSlideTime + mSlideshowTimeout)) {
                    mStatusTimeout.setText("0s");

                    // Goto next, and restart from first if we are at the end
                    if (sCurImage < mNbImages - 1)
                        sendEmptyMessage(MESSAGE_GOTO_NEXT);
                    else
                        sendEmptyMessage(MESSAGE_GOTO_FIRST);

                    // Reset timeout (simulate START)
                    sendEmptyMessage(MESSAGE_SLIDESHOW_TIMEOUT_START);
                } else {
                    // Same arithmetic as the draw countdown: with 3000 ms and 1200 ms elapsed, 3 -
                    // 1 = 2 gives "2s".
                    int leftsec = mSlideshowTimeout / 1000 - (int) ((now2 - mLastSlideTime) / 1000);
                    mStatusTimeout.setText("" + leftsec + "s");
                    sendEmptyMessageDelayed(MESSAGE_SLIDESHOW_TIMEOUT_TICK, 1000);
                }
                break;

            case MESSAGE_SLIDESHOW_TIMEOUT_STOP:
                stopSlideshow();
                break;

            // Secure connect to the saved address; it is skipped when no address has been stored.
            case MESSAGE_CONNECT_DEVICE:
                if (mDeviceAddress.length()>0)
                    connectDevice(mDeviceAddress,true);
                break;

            case MESSAGE_READ_PEN_DOWN:
                // arg1 and arg2 carry the coordinates. The first pen down after a pen up starts a
                // stroke and stops the slideshow and the draw countdown. On the last image it also
                // marks that image as no longer empty.
                int x = msg.arg1;
                int y = msg.arg2;
                if (mPenState == STATE_PEN_DOWN) {
                    mPadView.touchMoveTo(x,y);
                } else {
                    mPenState = STATE_PEN_DOWN;
                    mPadView.touchDown(x, y);
                    stopSlideshow();
                    stopDrawTimeout();

                    // Last image will not be empty
                    if (sCurImage >= (mNbImages - 1)) {
                        mLastImageIsEmpty = false;
                    }
                }
                break;

            case MESSAGE_READ_PEN_UP:
                // Closes the stroke and starts the draw countdown inline, with the same steps as
                // MESSAGE_DRAW_TIMEOUT_START.
                if (mPenState != STATE_PEN_UP) {
                    mPenState = STATE_PEN_UP;
                    mPadView.touchUp();
                    stopSlideshow();
                    mLastDrawTime = SystemClock.elapsedRealtime();
                    removeMessages(MESSAGE_DRAW_TIMEOUT_TICK);
                    sendEmptyMessage(MESSAGE_DRAW_TIMEOUT_TICK);
                }
                break;
            }
        }

    };

    /**
     * Green only while connected, red otherwise.
     */
    private void setStatus(int state) {
        if (BluetoothService.STATE_CONNECTED == state)
            mStatusConnection.setBackgroundColor(Color.GREEN);
        else
            mStatusConnection.setBackgroundColor(Color.RED);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(data);
            }
            break;
        // If the user refuses, setup never runs, so the activity finishes instead.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                setup();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Establish connection with other device
     * 
     * @param data
     *            An {@link Intent} with
     *            {@link DeviceListActivity#EXTRA_DEVICE_ADDRESS} extra.
     */
    private void connectDevice(Intent data) {
    	// Cancel any pending auto connection
        mHandler.removeMessages(MESSAGE_CONNECT_DEVICE);

        // Get the device MAC address
        mDeviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Save the MAC address
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The stored address lets setup and the state-change case reconnect to this device later
        // without the device picker.
        e.putString(PREF_LAST_DEVICE_MAC, mDeviceAddress);
        e.commit();
        
        // Connect to the device
        connectDevice(mDeviceAddress,true);
    }

    /**
     * Connections started by the user or by the queued MESSAGE_CONNECT_DEVICE use secure true. The
     * reconnect in the state-change case uses secure false.
     */
    private void connectDevice(String address, boolean secure) {
        // Get the BLuetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBtService.connect(device, secure);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Show "switch" mode menu according to current audience mode
        if (AUDIENCE_MODE_MULTIPLE_PERSONS == mAudienceMode) {
            // Only the item that switches to the other mode is shown.
            menu.findItem(R.id.switch_multiple_mode).setVisible(false);
            menu.findItem(R.id.switch_single_mode).setVisible(true);
        } else {
            menu.findItem(R.id.switch_multiple_mode).setVisible(true);
            menu.findItem(R.id.switch_single_mode).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent = null;
        switch (item.getItemId()) {
        case R.id.connect_scan:
            // Launch the DeviceListActivity to see devices and do scan
            serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;
            
        case R.id.open_preferences:
            serverIntent = new Intent(this, PreferencesActivity.class);
            startActivity(serverIntent);
            return true;

        // Committing PREF_AUDIENCE_MODE also triggers onSharedPreferenceChanged, which reads the
        // same mode back and refreshes the display a second time.
        case R.id.switch_multiple_mode:
            mAudienceMode = AUDIENCE_MODE_MULTIPLE_PERSONS;
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
            e.putInt(PREF_AUDIENCE_MODE, mAudienceMode);
            e.commit();
            updateAudienceModeDisplay();
            return true;

        case R.id.switch_single_mode:
            mAudienceMode = AUDIENCE_MODE_SINGLE_PERSON;
            SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
            e2.putInt(PREF_AUDIENCE_MODE, mAudienceMode);
            e2.commit();
            updateAudienceModeDisplay();
            return true;
        }
        return false;
    }

    /**
     * Runs when the draw timeout expires in multiple persons mode. It saves without checking for
     * changes, then opens the next index. Stepping past the end grows the count: at index 4 of 5
     * images it opens index 5, mNbImages becomes 6 and the new image is marked empty.
     */
    private void saveCurrentAndGotoNext() {
        mPadView.saveImage(sCurImage);

        // Increment image indice, and consider that a new image is created
        // (with empty content)
        sCurImage++;
        if (sCurImage >= mNbImages) {
            mNbImages = sCurImage + 1;
            mLastImageIsEmpty = true;
        }

        updateCurrentImageCntDisplay();
        mPadView.openImage(sCurImage);
    }

    /**
     * The text is one-based and the seek bar zero-based: index 2 of 4 images shows "3 / 4" with
     * max 3 and progress 2. Setting the progress in code gives onProgressChanged fromUser false,
     * so no GOTO_POS is posted back.
     */
    private void updateCurrentImageCntDisplay() {
        mStatusCount.setText("" + (sCurImage + 1) + " / " + mNbImages);
        mSeekBar.setMax(mNbImages - 1);
        mSeekBar.setProgress(sCurImage);
    }

    private void updateCurrentImageCntDisplayNoSeekBar() {
        mStatusCount.setText("" + (sCurImage + 1) + " / " + mNbImages);
    }

    /**
     * Cancels both queued start and tick messages and resets the label to the full timeout, for
     * example "15s". The null check covers calls made before setup has fetched the views.
     */
    public void stopDrawTimeout() {
        this.mHandler.removeMessages(MESSAGE_DRAW_TIMEOUT_START);
        this.mHandler.removeMessages(MESSAGE_DRAW_TIMEOUT_TICK);
        if (mStatusTimeout != null)
            mStatusTimeout.setText("" + (mDrawTimeout / 1000) + "s");
    }

    /**
     * Cancels the slide messages and shows the play button again; the draw countdown is left
     * alone.
     */
    public void stopSlideshow() {
        this.mHandler.removeMessages(MESSAGE_SLIDESHOW_TIMEOUT_START);
        this.mHandler.removeMessages(MESSAGE_SLIDESHOW_TIMEOUT_TICK);
        setSlideShow(false);
    }

    private void setSlideShow(boolean b) {
        mSlideshowOn = b;
        if ((mBtnPlay != null) && (mBtnPause != null)) {
            if (mSlideshowOn) {
                mBtnPlay.setVisibility(View.GONE);
                mBtnPause.setVisibility(View.VISIBLE);
            } else {
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The two messages are handled in order, so the show starts from image 0 with a fresh
     * countdown.
     */
    public void onBtnPlay(View view) {
        stopDrawTimeout();
        mHandler.sendEmptyMessage(MESSAGE_GOTO_FIRST);
        mHandler.sendEmptyMessage(MESSAGE_SLIDESHOW_TIMEOUT_START);
    }

    public void onBtnPause(View view) {
        stopSlideshow();
    }

    /**
     * Clearing the last image marks it empty again, so GOTO_NEXT will not create another image
     * after it.
     */
    public void onBtnClear(View view) {
        stopSlideshow();
        stopDrawTimeout();
        mPadView.clear();
        if (sCurImage >= (mNbImages - 1)) {
            mLastImageIsEmpty = true;
        }
    }

    /**
     * The wipe happens only through MESSAGE_CLEAN_ALL after OK. The dialog is not cancelable, so
     * it closes only through one of its two buttons.
     */
    public void onBtnFormat(View view) {
        stopSlideshow();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.format_msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mHandler.sendEmptyMessage(MESSAGE_CLEAN_ALL);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onBtnDrawWidth(View view) {
        // Goto next width (restart to first at the end)
        mDrawSizeIdx = (mDrawSizeIdx + 1) % PADVIEW_DRAW_SIZES.length;
        // Example: from index 2, (2 + 1) % 3 = 0 selects size 2.
        mPadView.setDrawSize(PADVIEW_DRAW_SIZES[mDrawSizeIdx]);
        mDrawWidthBn.setDrawWidthIdx(mDrawSizeIdx);
        // onSharedPreferenceChanged returns early for this key, so this commit does not stop the
        // timers.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(PREF_DRAW_WIDTH_IDX, mDrawSizeIdx);
        editor.commit();
    }

    /**
     * Each navigation button stops the slideshow first, then leaves the move, with its save and
     * bounds checks, to the handler.
     */
    public void onBtnPrevious(View view) {
        stopSlideshow();
        mHandler.sendEmptyMessage(MESSAGE_GOTO_PREVIOUS);
    }

    public void onBtnNext(View view) {
        stopSlideshow();
        mHandler.sendEmptyMessage(MESSAGE_GOTO_NEXT);
    }

    public void onBtnFirst(View view) {
        stopSlideshow();
        mHandler.sendEmptyMessage(MESSAGE_GOTO_FIRST);
    }

    public void onBtnLast(View view) {
        stopSlideshow();
        mHandler.sendEmptyMessage(MESSAGE_GOTO_LAST);
    }

    /**
     * Each byte is masked to 0..255; b0 is the low byte and b1 the high byte, so the result lies
     * in 0..65535. Example: 0x2C, 0x01 gives 300.
     */
    public static int unsigned2BytesToInt(byte b0, byte b1) {
        return ((0x000000FF & b1) << 8) + (0x000000FF & b0);
    }

    /**
     * Example: byte -1 (0xFF) gives 255, because the mask drops the sign extension.
     */
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Removes every entry in the app's internal files directory. A delete that fails is skipped,
     * and any exception silently ends the loop.
     */
    private void deleteLocalFiles() {
        try {
            File dir = getFilesDir();
            String[] filelist = dir.list();
            if (filelist != null) {
                for (int i = 0; i < filelist.length; i++) {
                    File file = new File(dir.getAbsolutePath() + '/' + filelist[i]);
                    Log.i(TAG, "deleteLocalFiles - " + file.getAbsolutePath());
                    file.delete();
                }
            }
        } catch (Exception exc) {
            /* Can't do much... */
        }
    }

    /**
     * Count number of images saved in internal storage
     */
    private void countSavedImages() {
        // Every entry in the internal files directory counts as one image. Zero entries or an
        // unreadable listing still gives 1, for the image on screen.
        try {
            // Read saved images
            File dir = getFilesDir();
            String[] filelist = dir.list();

            if (filelist != null) {
                // Get the number of images
                mNbImages = filelist.length;
                // At least the current empty image we display
                mNbImages = Math.max(mNbImages, 1);
            } else {
                // At least a displayed image
                mNbImages = 1;
            }
            // Update the image count display
            updateCurrentImageCntDisplay();
        } catch (Exception exc) {
            // Well... if there was an error, don't update the image count
        }
    }

    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags navigate. A GOTO_POS still in the queue is replaced, so fast dragging
		// opens only the latest position.
		if (fromUser) {
			mHandler.removeMessages(MESSAGE_GOTO_POS);
			Message msg = Message.obtain();
			msg.what = MESSAGE_GOTO_POS;
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Index shown when a drag or tap began, compared in onStopTrackingTouch.
	 */
	private int mCurImageWhenTrackingTouchStart = 0;
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mCurImageWhenTrackingTouchStart = sCurImage;
		stopSlideshow();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int secImIndice = seekBar.getProgress();
		// Releasing on the starting index steps forward one image, so a tap on the bar advances.
		// Example: starting at 2 of 5 images and releasing at 2 opens index 3; at the last index
		// it stays put.
		if ((secImIndice == mCurImageWhenTrackingTouchStart) && (mCurImageWhenTrackingTouchStart < mNbImages-1)) {
			secImIndice++;
		}
		
		mHandler.removeMessages(MESSAGE_GOTO_POS);
		Message msg = Message.obtain();
		msg.what = MESSAGE_GOTO_POS;
		msg.arg1 = secImIndice;
		mHandler.sendMessage(msg);

		// Keep the seekbar on the selected position
		seekBar.setProgress(secImIndice);
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The draw width key is skipped because onBtnDrawWidth has already applied it. Every other
        // key reloads the timeouts, stops both timers and reapplies the audience mode; this
        // includes the index and flag written in onPause and the device address.
        if ((null != key) && (key.compareTo(PREF_DRAW_WIDTH_IDX) == 0))
            return;

        mDrawTimeout = 1000*sharedPreferences.getInt("DrawTimeout", DEFAULT_DRAW_TIMEOUT);
        mSlideshowTimeout = 1000*sharedPreferences.getInt("SlideshowTimeout", DEFAULT_SLIDESHOW_TIMEOUT);
        stopDrawTimeout();
        stopSlideshow();

        // Reset audience mode
        mAudienceMode = sharedPreferences.getInt(PREF_AUDIENCE_MODE, AUDIENCE_MODE_MULTIPLE_PERSONS);
        updateAudienceModeDisplay();

        // Handle auto connection to device (last connected device)
        if ((null != key) && (key.compareTo(PREF_AUTO_CONNECTION) == 0)) {
            // Turning auto connection on while idle, with a stored address, queues a connect at
            // once. Turning it off only changes the flag, so an existing link stays up.
            mAutoConnection = sharedPreferences.getBoolean(PREF_AUTO_CONNECTION, true);
            if (mAutoConnection && (mBtService.getState() != BluetoothService.STATE_CONNECTED)
                    && (mBtService.getState() != BluetoothService.STATE_CONNECTING) && (mDeviceAddress.length()>0)) {
                mHandler.removeMessages(MESSAGE_CONNECT_DEVICE);
                mHandler.sendEmptyMessage(MESSAGE_CONNECT_DEVICE);
            }
        }
    }

    /**
     * Hide all buttons and seekbar if Single person mode or show it for Multiple Persons mode
     */
    private void updateAudienceModeDisplay() {
        // Single person mode hides the counter, format button, control bar and seek bar. It also
        // clears the pad and stops both timers on every call, including each preference change.
        if (AUDIENCE_MODE_MULTIPLE_PERSONS == mAudienceMode) {
            mStatusCount.setVisibility(View.VISIBLE);
            mFormatButton.setVisibility(View.VISIBLE);
            mControlBar.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
        } else {
            mStatusCount.setVisibility(View.INVISIBLE);
            mFormatButton.setVisibility(View.GONE);
            mControlBar.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mPadView.clear();
            stopDrawTimeout();
            stopSlideshow();
        }
    }
    
    /**
     * Called by PadView for on-screen drawing, with the same empty-last-image rule as
     * MESSAGE_READ_PEN_DOWN.
     */
    @Override
	public void onPadViewTouchDown() {
		// Last image will not be empty if we start to draw in it
        if (sCurImage >= (mNbImages - 1)) {
            mLastImageIsEmpty = false;
        }
	}

    // Adapt screen display to new window orientation
    private void onScreenOrientationChange() {
        // The listener runs only between onResume and onPause. If setup has not run yet, the
        // button fields are null; the resulting exception is caught and the backgrounds stay
        // unchanged.
        try {
            // Get views
            Button clearButton = findViewById(R.id.btn_clear);
            ImageButton leftButton = findViewById(R.id.btn_previous);
            ImageButton firstButton = findViewById(R.id.btn_first);
            ImageButton lastButton = findViewById(R.id.btn_last);
            ImageButton rightButton = findViewById(R.id.btn_next);

            // Set appropriate backgrounds to views
            if (mWinOrientation == PORTRAIT) {
                mFormatButton.setBackgroundResource(R.drawable.format_selector);
                clearButton.setBackgroundResource(R.drawable.clear_selector);
                mBtnPlay.setBackgroundResource(R.drawable.play_selector);
                leftButton.setBackgroundResource(R.drawable.previous_selector);
                firstButton.setBackgroundResource(R.drawable.first_selector);
                lastButton.setBackgroundResource(R.drawable.last_selector);
                rightButton.setBackgroundResource(R.drawable.next_selector);
            } else {
                mFormatButton.setBackgroundResource(R.drawable.format_vertical_selector);
                clearButton.setBackgroundResource(R.drawable.clear_vertical_selector);
                mBtnPlay.setBackgroundResource(R.drawable.play_vertical_selector);
                leftButton.setBackgroundResource(R.drawable.previous_vertical_selector);
                firstButton.setBackgroundResource(R.drawable.first_vertical_selector);
                lastButton.setBackgroundResource(R.drawable.last_vertical_selector);
                rightButton.setBackgroundResource(R.drawable.next_vertical_selector);
            }
        } catch (Exception exc) {
            // Well... Should not block the application
        }
    }
}
