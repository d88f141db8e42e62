/*
 * Bridges Z21 connection and firmware-update activity to React Native JavaScript as named device
 * events. It works in one of two modes: it either drives a Z21CommandThread or, when simulation is
 * switched on, replays scripted events with fixed delays. JavaScript calls connect, updateFirmware
 * and closeConnection. The real path starts a command thread that reports back through the
 * Z21CommandThreadCallback methods, which forward to the same send methods the simulation calls
 * directly, so both paths emit the same event shapes. Device mode, Z21 type and firmware version
 * are cached and re-sent together on every change, while update progress is kept as a list of rows
 * keyed by message text and emitted whole each time. The update thread is built with the IP that
 * connect caches, so connect is expected to run first.
 */
package com.z21.z21fwupdate.z21firmwareupdatemanager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.z21.z21fwupdate.Constants;
import com.z21.z21fwupdate.networking.Z21CommandThread;
import com.z21.z21fwupdate.networking.Z21CommandThreadCallback;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Passes itself as the callback to each new Z21CommandThread, so every report from the thread
 * lands in this object's send methods.
 */
public class Z21FirmwareUpdateManagerModule extends ReactContextBaseJavaModule implements Z21CommandThreadCallback {
    /**
     * Event names JavaScript listeners subscribe to for connection status, connection errors,
     * update progress and device info; renaming one silently disconnects any listener that still
     * uses the old name.
     */
    private static String EVENT_Z21_CONNECTION_STATUS_CHANGED = "Z21ConnectionStatusChangedEvent";
    private static String EVENT_Z21_CONNECTION_ERROR = "Z21ConnectionErrorEvent";
    private static String EVENT_Z21_UPDATE_FIRMWARE_STATUS = "Z21UpdateFirmwareStatusEvent";
    private static String EVENT_Z21_DEVICE_INFO = "Z21DeviceInfoEvent";

    /**
     * Values written to the "type" field of each update-progress row; the simulation sends status
     * for every intermediate step and finishedSuccessful for its last event.
     */
    public static String FIRMWARE_STATUS_TYPE_STATUS = "status";
    public static String FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL = "finishedSuccessful";
    public static String FIRMWARE_STATUS_TYPE_FINISHED_ERROR = "finishedError";

    /**
     * Progress rows in first-appearance order, each a map of type, message, value and
     * totalProgress strings; it holds at most one row per message text and is cleared at the start
     * of each updateFirmware call.
     */
    private ArrayList<HashMap<String, String>> updateStatusQueue = new ArrayList<HashMap<String, String>>();
    /**
     * -1 and null mean "not yet reported" and make sendCachedZ21DeviceInfo leave the matching key
     * out; connect resets all three so a new connection does not re-send values from the previous
     * device.
     */
    private int cachedDeviceMode = -1;
    private int cachedZ21Type = -1;
    private String cachedFirmwareVersion = null;

    /**
     * The only command-thread reference; startNewZ21CommandThread replaces it and closeConnection
     * cancels, closes and nulls it.
     */
    private Z21CommandThread commandThread;
    /**
     * Set by updateFirmware and reset to null by connect, so a connection-only thread is built
     * with a null path.
     */
    private String cachedFirmwareFilepath = null;
    /**
     * Chooses between the scripted simulation and the real command thread in connect,
     * closeConnection and updateFirmware; it is false until JavaScript sets it.
     */
    private boolean simulateZ21Communication;
    /**
     * Set only by connect and reused by updateFirmware, which builds its thread with whatever IP
     * the last connect stored, or null if connect has not run.
     */
    private String cachedIp = null;

    /**
     * Only hands the context to the base class; getReactApplicationContext later uses it to reach
     * the JavaScript event emitter.
     */
    public Z21FirmwareUpdateManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Shared by connect and updateFirmware, so only the newest thread stays referenced; starting
     * an update therefore cancels and closes the connection thread and starts a fresh one with the
     * update flag set.
     */
    private void startNewZ21CommandThread(boolean updateFirmware){
        if (commandThread != null) {
            // The old thread is cancelled with true and then closed before the field is
            // overwritten; skipping this would drop the last reference to it with no way left to
            // stop it from here.
            commandThread.cancel(true);
            commandThread.close();
        }

        // The thread receives this module as callback plus the IP and firmware path as they stand
        // now, so callers must set those fields before calling, as connect and updateFirmware do.
        commandThread = new Z21CommandThread(this, cachedIp, cachedFirmwareFilepath, updateFirmware);
        commandThread.execute();
    }

    /**
     * Only flips the flag; changing it mid-session neither stops a running command thread nor a
     * simulation already in progress.
     */
    @ReactMethod
    public void simulateZ21Communication(boolean simulate){
        simulateZ21Communication = simulate;
    }

    /**
     * Clears all cached device info and the firmware path before storing the new IP, then either
     * plays a scripted connection or starts a connection-only command thread; nothing is emitted
     * for the reset itself.
     */
    @ReactMethod
    public void connect(String ip) {
        cachedDeviceMode = -1;
        cachedZ21Type = -1;
        cachedFirmwareVersion  = null;
        cachedFirmwareFilepath = null;

        cachedIp = ip;

        // The simulated branch sleeps on the thread that invoked connect, so the call returns only
        // after about 3.8 s (1000 + 1000 + 1000 + 500 + 300 ms), emitting Connecting, Connected,
        // then device info that grows from mode alone to mode, z21 and firmware.
        if (simulateZ21Communication){
            try {
                Thread.sleep(1000);
                sendZ21ConnectionStatusChanged(ConnectionStatus.Connecting);
                Thread.sleep(1000);
                sendZ21ConnectionStatusChanged(ConnectionStatus.Connected);
                Thread.sleep(1000);
                sendDeviceMode(1);
                Thread.sleep(500);
                sendZ21Type(1);
                Thread.sleep(300);
                sendFirmware("1.30");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else {
            // Passing false starts a thread without an update; it later reports status and device
            // info through the callback methods at the end of this class.
            startNewZ21CommandThread(false);
        }
    }

    /**
     * With simulation on it only emits NotConnected after a one-second sleep on the calling thread
     * and leaves commandThread untouched; otherwise it stops and releases the thread first.
     */
    @ReactMethod
    public void closeConnection() {

        if (simulateZ21Communication){
            try {
                Thread.sleep(1000);
                sendZ21ConnectionStatusChanged(ConnectionStatus.NotConnected);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else {
            if (commandThread != null) {
                commandThread.cancel(true);
                commandThread.close();
                // Nulling the field lets a later startNewZ21CommandThread skip its cancel step and
                // keeps a second closeConnection from calling cancel or close on an already closed
                // thread.
                commandThread = null;
            }

            // Emitted even when no thread existed, so JavaScript receives NotConnected after every
            // non-simulated call.
            sendZ21ConnectionStatusChanged(ConnectionStatus.NotConnected);
        }
    }

    /**
     * Sends the enum's ordinal, so listeners compare numbers that follow the declaration order of
     * ConnectionStatus; reordering its constants changes what JavaScript sees.
     */
    public void sendZ21ConnectionStatusChanged(ConnectionStatus status){
        WritableMap event = Arguments.createMap();
        event.putInt("status", status.ordinal());
        // Each send method looks up the RCTDeviceEventEmitter JavaScript module and emits by event
        // name, building a new payload map per call.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_Z21_CONNECTION_STATUS_CHANGED, event);
    }

    /**
     * The error key is passed through unchanged; translating it into text is left to the
     * JavaScript side.
     */
    public void sendZ21ConnectionErrorKey(String errorKey){
        WritableMap event = Arguments.createMap();
        event.putString("errorKey", errorKey);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_Z21_CONNECTION_ERROR, event);
    }

    /**
     * The queue is cleared before anything else so rows from an earlier update run do not show up
     * in the new run's events.
     */
    @ReactMethod
    public void updateFirmware(String filepath){
        updateStatusQueue.clear();
        cachedFirmwareFilepath = filepath;

        // The simulated update runs on a new plain Thread so this method returns at once, unlike
        // the simulated connect; the script's sleeps add up to roughly thirty seconds.
        if (simulateZ21Communication){
            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    simulateUpdateProcess();
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
        }else {
            // The real update replaces any running thread with one flagged for update, using
            // cachedIp from the last connect and the path just stored.
            startNewZ21CommandThread(true);
        }
    }

    // Replays a fixed sequence of update status events without talking to a real Z21.
    private void simulateUpdateProcess() {
        // Each step sleeps, then emits. Steps that share a message update one row instead of
        // adding a new one. totalProgress rises in steps of about 0.0077 from 0.007692 to 1.0,
        // repeating a value where a step makes no progress. An interrupt ends the script at
        // whatever step it reached, without a finished event.
        try {
            Thread.sleep(100);
            // Hardware and firmware are each read twice, and the second read after the long pause
            // reuses the rows created here, so the JavaScript list does not grow.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, Constants.LOCA_KEY_OK, 0.007692F);
            Thread.sleep(123);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, "hw_Z21", 0.015385F);

            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_FIRMWARE, Constants.LOCA_KEY_LOADING, 0.023077F);
            Thread.sleep(126);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_FIRMWARE, "V1.33", 0.030769F);

            // A 3435 ms pause comes before the second read; the repeated hardware message then
            // overwrites its row's value and progress in place.
            Thread.sleep(3435);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, Constants.LOCA_KEY_OK, 0.038462F);
            Thread.sleep(118);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, "hw_Z21", 0.046154F);

            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_FIRMWARE, Constants.LOCA_KEY_LOADING, 0.053846F);
            Thread.sleep(127);
            // Progress repeats 0.053846 here, so a new row appears without the overall bar moving.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Constants.LOCA_KEY_LOADING, 0.053846F);
            Thread.sleep(166);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, "125KB", 0.061538F);
            Thread.sleep(130);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFIYNG_LOCAL_FIRMWARE, Constants.LOCA_KEY_OK, 0.069231F);

            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_LOADING, 0.076923F);
            Thread.sleep(141);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_OK, 0.084615F);

            Thread.sleep(100);
            // The dot strings, the loading key and the version string all fill the value field of
            // one bootloader row, which changes in place about once a second.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_LOADING, 0.084615F);
            Thread.sleep(1018);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, ".", 0.092308F);
            Thread.sleep(1003);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, "..", 0.1F);
            Thread.sleep(1003);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_LOADING, 0.107692F);
            Thread.sleep(178);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, "....", 0.115385F);
            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, "V1.03", 0.123077F);

            Thread.sleep(100);
            // The erase row cycles through dots, loading and ok; the next loading call at the same
            // progress sets that same row back to loading just before writing begins.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, ".", 0.130769F);
            Thread.sleep(128);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, "..", 0.138462F);
            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING, 0.146154F);
            Thread.sleep(512);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_OK, 0.153846F);

            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING, 0.153846F);
            Thread.sleep(100);
            // About a hundred events rewrite the single writing row roughly 160 ms apart, so this
            // phase takes about sixteen seconds; the KB counts and percentages are fixed strings,
            // and progress climbs from 0.153846 to 0.923077.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "1/125 KB (0%)", 0.153846F);
            Thread.sleep(159);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "2/125 KB (1%)", 0.161538F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "3/125 KB (2%)", 0.169231F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "4/125 KB (3%)", 0.176923F);
            Thread.sleep(201);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "6/125 KB (4%)", 0.184615F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "7/125 KB (5%)", 0.192308F);
            Thread.sleep(165);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "8/125 KB (6%)", 0.2F);
            Thread.sleep(166);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "9/125 KB (7%)", 0.207692F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "11/125 KB (8%)", 0.215385F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "12/125 KB (9%)", 0.223077F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "13/125 KB (10%)", 0.230769F);
            Thread.sleep(159);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "14/125 KB (11%)", 0.238462F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "16/125 KB (12%)", 0.246154F);
            Thread.sleep(180);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "17/125 KB (13%)", 0.253846F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "18/125 KB (14%)", 0.261538F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "19/125 KB (15%)", 0.269231F);
            Thread.sleep(168);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "21/125 KB (16%)", 0.276923F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "22/125 KB (17%)", 0.284615F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "23/125 KB (18%)", 0.292308F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "24/125 KB (19%)", 0.3F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "26/125 KB (20%)", 0.307692F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "27/125 KB (21%)", 0.315385F);
            Thread.sleep(167);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "28/125 KB (22%)", 0.323077F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "29/125 KB (23%)", 0.330769F);
            Thread.sleep(177);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "31/125 KB (24%)", 0.338462F);
            Thread.sleep(203);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "32/125 KB (25%)", 0.346154F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "33/125 KB (26%)", 0.353846F);
            Thread.sleep(165);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "34/125 KB (27%)", 0.361538F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "36/125 KB (28%)", 0.369231F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "37/125 KB (29%)", 0.376923F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "38/125 KB (30%)", 0.384615F);
            Thread.sleep(189);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "39/125 KB (31%)", 0.392308F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "41/125 KB (32%)", 0.4F);
            Thread.sleep(164);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "42/125 KB (33%)", 0.407692F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "43/125 KB (34%)", 0.415385F);
            Thread.sleep(164);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "44/125 KB (35%)", 0.423077F);
            Thread.sleep(165);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "46/125 KB (36%)", 0.430769F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "47/125 KB (37%)", 0.438462F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "48/125 KB (38%)", 0.446154F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "49/125 KB (39%)", 0.453846F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "51/125 KB (40%)", 0.461538F);
            Thread.sleep(174);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "52/125 KB (41%)", 0.469231F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "53/125 KB (42%)", 0.476923F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "54/125 KB (43%)", 0.484615F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "56/125 KB (44%)", 0.492308F);
            Thread.sleep(163);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "57/125 KB (45%)", 0.5F);
            Thread.sleep(167);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "58/125 KB (46%)", 0.507692F);
            Thread.sleep(163);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "59/125 KB (47%)", 0.515385F);
            Thread.sleep(159);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "61/125 KB (48%)", 0.523077F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "62/125 KB (49%)", 0.530769F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "63/125 KB (50%)", 0.538462F);
            Thread.sleep(196);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "64/125 KB (51%)", 0.546154F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "66/125 KB (52%)", 0.553846F);
            Thread.sleep(161);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "67/125 KB (53%)", 0.561538F);
            Thread.sleep(166);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "68/125 KB (54%)", 0.569231F);
            Thread.sleep(181);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "69/125 KB (55%)", 0.576923F);
            Thread.sleep(160);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "71/125 KB (56%)", 0.584615F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "72/125 KB (57%)", 0.592308F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "73/125 KB (58%)", 0.6F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "74/125 KB (59%)", 0.607692F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "76/125 KB (60%)", 0.615385F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "77/125 KB (61%)", 0.623077F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "78/125 KB (62%)", 0.630769F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "79/125 KB (63%)", 0.638462F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "81/125 KB (64%)", 0.646154F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "82/125 KB (65%)", 0.653846F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "83/125 KB (66%)", 0.661538F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "84/125 KB (67%)", 0.669231F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "86/125 KB (68%)", 0.676923F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "87/125 KB (69%)", 0.684615F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "88/125 KB (70%)", 0.692308F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "89/125 KB (71%)", 0.7F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "91/125 KB (72%)", 0.707692F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "92/125 KB (73%)", 0.715385F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "93/125 KB (74%)", 0.723077F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "94/125 KB (75%)", 0.730769F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "96/125 KB (76%)", 0.738462F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "97/125 KB (77%)", 0.746154F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "98/125 KB (78%)", 0.753846F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "99/125 KB (79%)", 0.761538F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "101/125 KB (80%)", 0.769231F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "102/125 KB (81%)", 0.776923F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "103/125 KB (82%)", 0.784615F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "104/125 KB (83%)", 0.792308F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "106/125 KB (84%)", 0.8F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "107/125 KB (85%)", 0.807692F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "108/125 KB (86%)", 0.815385F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "109/125 KB (87%)", 0.823077F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "111/125 KB (88%)", 0.830769F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "112/125 KB (89%)", 0.838462F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "113/125 KB (90%)", 0.846154F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "114/125 KB (91%)", 0.853846F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "116/125 KB (92%)", 0.861538F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "117/125 KB (93%)", 0.869231F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "118/125 KB (94%)", 0.876923F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "119/125 KB (95%)", 0.884615F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "121/125 KB (96%)", 0.892308F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "122/125 KB (97%)", 0.9F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "123/125 KB (98%)", 0.907692F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "124/125 KB (99%)", 0.915385F);
            Thread.sleep(162);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, "125/125 KB (100%)", 0.923077F);

            Thread.sleep(162);
            // Verify and sign each get their own row; signing emits 0.938462 for both its loading
            // and ok steps.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING, 0.930769F);
            Thread.sleep(120);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_OK, 0.938462F);
            Thread.sleep(100);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_LOADING, 0.938462F);
            Thread.sleep(126);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_OK, 0.938462F);

            Thread.sleep(100);
            // The first restart step has an empty value; the dots and the loading key then rewrite
            // that row about once per second.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, "", 0.946154F);
            Thread.sleep(1012);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, ".", 0.953846F);
            Thread.sleep(1004);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, "..", 0.961538F);
            Thread.sleep(1004);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_LOADING, 0.969231F);
            Thread.sleep(1004);
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, "....", 0.976923F);
            Thread.sleep(95);
            // This row is matched by its literal text rather than a key, so it updates an existing
            // row only if that row's message is exactly this text, and otherwise appends one at
            // progress 1.0.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_STATUS, "Restarting updated system with firmware V1.33", Constants.LOCA_KEY_OK, 1.0F);
            Thread.sleep(200);
            // The last event uses the finished type with an empty value and is appended unless a
            // row already carries that message.
            sendZ21UpdateFirmwareEvent(FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL, Constants.LOCA_KEY_UPDATE_SUCCESSFULL, "", 1.0F);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Replaces the queue entry with the same message (or appends a new one) and emits the whole queue.
    public void sendZ21UpdateFirmwareEvent(String type, String firmwareUpdateText, String firmwareUpdateStatus, float totalProgress){
        // Float.toString turns 0.5F into "0.5" and 1.0F into "1.0", so JavaScript receives
        // progress as text and has to parse it.
        String totalProgressString = Float.toString(totalProgress);

        boolean itemExists = false;

        // Matching uses exact message text. The loop does not stop at the first hit, but a row is
        // only appended when nothing matches, so the list never holds two rows with one message. A
        // row keeps the position where its message first appeared; the writing row, for example,
        // stays in place while its value goes from "1/125 KB (0%)" to "125/125 KB (100%)".
        for (int i = 0; i < updateStatusQueue.size(); i++){
            if (updateStatusQueue.get(i).get("message").equals(firmwareUpdateText)){
                HashMap<String, String> item = new HashMap<>();
                item.put("type", type);
                item.put("message", firmwareUpdateText);
                item.put("value", firmwareUpdateStatus);
                item.put("totalProgress", totalProgressString);

                // A new map replaces the old one, so every field can change, including type, which
                // lets a status row turn into a finished row.
                updateStatusQueue.set(i, item);
                itemExists = true;
            }
        }

        // Unmatched messages go to the end, which keeps the list in first-appearance order.
        if (itemExists == false) {
            HashMap<String, String> item = new HashMap<>();
            item.put("type", type);
            item.put("message", firmwareUpdateText);
            item.put("value", firmwareUpdateStatus);
            item.put("totalProgress", totalProgressString);

            updateStatusQueue.add(item);
        }

        // The full queue is copied into a new WritableArray on every call, so each event carries
        // the complete current list rather than only the changed row, and listeners can replace
        // their list wholesale.
        WritableArray statusQueue = Arguments.createArray();

        for (int i = 0; i < updateStatusQueue.size(); i++){
            WritableMap statusItem = Arguments.createMap();
            statusItem.putString("type", updateStatusQueue.get(i).get("type"));
            statusItem.putString("message", updateStatusQueue.get(i).get("message"));
            statusItem.putString("value", updateStatusQueue.get(i).get("value"));
            statusItem.putString("totalProgress", updateStatusQueue.get(i).get("totalProgress"));
            statusQueue.pushMap(statusItem);
        }

        // Emits on the calling thread: the background Thread in simulation, otherwise whichever
        // thread invokes onZ21UpdateUiEventReceived.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_Z21_UPDATE_FIRMWARE_STATUS, statusQueue);
    }

    /**
     * Each of these three setters updates one cached field and re-emits everything known. In the
     * simulated connect, for example, the three calls emit {mode:1}, then {mode:1, z21:1}, then
     * the same plus firmware "1.30".
     */
    public void sendDeviceMode(int mode){
        this.cachedDeviceMode = mode;
        sendCachedZ21DeviceInfo();
    }

    public void sendZ21Type(int z21Type){
        this.cachedZ21Type = z21Type;
        sendCachedZ21DeviceInfo();
    }

    public void sendFirmware(String firmwareVersion){
        this.cachedFirmwareVersion = firmwareVersion;
        sendCachedZ21DeviceInfo();
    }

    /**
     * Fields still at -1 or null are left out rather than sent as placeholders, so listeners must
     * treat a missing key as unknown; a negative mode or type value would be left out the same
     * way.
     */
    public void sendCachedZ21DeviceInfo(){
        WritableMap deviceInfo = Arguments.createMap();

        // The check is >= 0, so 0 is a reported value and is sent; only negatives are skipped.
        if (this.cachedDeviceMode >= 0) {
            deviceInfo.putInt("mode", cachedDeviceMode);
        }
        if (this.cachedZ21Type >= 0){
            deviceInfo.putInt("z21", cachedZ21Type);
        }

        if (this.cachedFirmwareVersion != null){
            deviceInfo.putString("firmware", cachedFirmwareVersion);
        }

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_Z21_DEVICE_INFO, deviceInfo);
    }

    /**
     * Called by the command thread; it only forwards to the same queue logic the simulation uses,
     * so real and simulated progress events have the same shape.
     */
    @Override
    public void onZ21UpdateUiEventReceived(String type, String firmwareUpdateText, String firmwareUpdateStatus, float totalProgress) {
        sendZ21UpdateFirmwareEvent(type, firmwareUpdateText, firmwareUpdateStatus, totalProgress);
    }

    /**
     * Forwards the thread's status to the ordinal-based event, the same one closeConnection emits
     * for NotConnected.
     */
    @Override
    public void onZ21ConnectionStatusEventReceived(ConnectionStatus connectionStatus) {
        sendZ21ConnectionStatusChanged(connectionStatus);
    }

    /**
     * Forwards the thread's error key to JavaScript listeners unchanged.
     */
    @Override
    public void onZ21ConnectionErrorEventReceived(String errorKey) {
        sendZ21ConnectionErrorKey(errorKey);
    }

    /**
     * Mode, type and firmware reports from the thread go through the same caching setters as the
     * simulation, so each report emits a full snapshot of all known values.
     */
    @Override
    public void onZ21DeviceModeChangedEventReceived(int deviceMode) {
        sendDeviceMode(deviceMode);
    }

    @Override
    public void onZ21TypeChangedEventReceived(int z21Type) {
        sendZ21Type(z21Type);
    }

    @Override
    public void onZ21FirmwareChangedEventReceived(String firmware) {
        sendFirmware(firmware);
    }

    /**
     * React Native exposes the module to JavaScript under this name in NativeModules; renaming it
     * breaks every JavaScript lookup of the module.
     */
    @Override
    @Nonnull
    public String getName() {
        return "Z21FirmwareUpdateManager";
    }
}
