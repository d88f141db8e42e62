/*
 * Talks to a remote device over UDP on a background task, either only reading its hardware
 * variant, firmware version and boot mode, or, when bootloaderUpdate is set, going on to flash a
 * local firmware image. doInBackground runs fixed phases in order: setup, preparation,
 * initialization, erase, write, verification and restart. Every phase after setup runs only while
 * blResult is still blResultOK, so the first failing step sets a failure code and all later phases
 * are skipped. Each step is a send helper call followed by the matching receive helper, which
 * returns the reply code in a one-element rcode array. Results reach the caller through the
 * callback, and the signature through the shared Z21CommandManager instance; the sendZ21...
 * wrappers add the combined progress and remember the last status message for the timeout handler.
 */
package com.z21.z21fwupdate.networking;

import android.os.AsyncTask;

import com.z21.z21fwupdate.Constants;
import com.z21.z21fwupdate.networking.helpers.NetworkingHelper;
import com.z21.z21fwupdate.networking.helpers.Z21CommandReceiveHelper;
import com.z21.z21fwupdate.networking.helpers.Z21CommandSendHelper;
import com.z21.z21fwupdate.z21firmwareupdatemanager.ConnectionStatus;
import com.z21.z21fwupdate.z21firmwareupdatemanager.Z21FirmwareUpdateManagerModule;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Progress goes through the callback rather than the AsyncTask progress channel, and
 * doInBackground returns null on every exit.
 */
public class Z21CommandThread extends AsyncTask<String, Integer, Boolean> {

    /**
     * Receives every UI, connection, mode, type and firmware event, and is called from the
     * background thread that runs doInBackground, not from the UI thread.
     */
    private Z21CommandThreadCallback callback;
    /**
     * Created in doInBackground and left open there. close() may be called from another thread,
     * and closing a DatagramSocket makes a blocked receive throw a SocketException, which is an
     * IOException handled at the end of doInBackground.
     */
    private DatagramSocket socket;
    /**
     * Status text of the last STATUS event, or null once an event of any other type was sent. The
     * timeout handler re-sends it with LOCA_KEY_FAILED so that the step left showing as loading is
     * marked failed.
     */
    private String lastUiMessageSent;
    /**
     * Step progress, raised by incrementProgress and forced to 1 on success; it makes up half of
     * the reported total.
     */
    private float uiProgress;
    /**
     * Fraction of the image written, set only by the write phase; it is the other half of the
     * total.
     */
    private float uploadProgress;
    private String ip;
    /**
     * Read only in update mode, by NetworkingHelper.readFirmware in the preparation phase.
     */
    private String firmwareFilepath;
    private boolean bootloaderUpdate;
    /**
     * Boot mode from the latest accepted GET_INFO reply. It is compared with D_BOOTMODE_FIRMWARE
     * and D_BOOTMODE_BOOTLOADER to decide whether a restart into the bootloader is needed and
     * whether each restart worked.
     */
    private int remoteBootMode;
    private int remoteFirmwareVersion;
    /**
     * Raw hardware variant from the control block, also checked in the restart timeout handler to
     * single out SMARTRAIL.
     */
    private int remoteHardwareVersion;
    /**
     * Flash geometry from the latest accepted GET_INFO. flashStart and flashBlockSize feed the
     * erase, write and signature commands, which all address the image from flashStart.
     */
    private int flashSize;
    private int flashBlockSize;
    private int flashStart;
    /**
     * Overall result code shared by all phases. Besides gating the phases, it picks the branch
     * taken by the timeout handler and by the final report.
     */
    private int blResult;
    /**
     * Raw reply code of the last command received, kept apart from blResult and compared only with
     * LAN_BLR_OK.
     */
    private int blResultCode;


    // constructor
    public Z21CommandThread(Z21CommandThreadCallback callback, String ip, String firmwarepath, boolean bootloaderUpdate) {
        // Only stores the arguments; no socket is opened and nothing is sent until the task runs
        // doInBackground.
        this.callback = callback;
        this.ip = ip;
        this.firmwareFilepath = firmwarepath;
        this.uiProgress = 0.0f;
        this.uploadProgress = 0.0f;
        // blResultNone means no reply to the detect request has arrived yet (in info-only mode: no
        // device info yet). The timeout handler checks for this value.
        this.blResult = GlobalNetworkConstants.blResultNone;
        // False means info-only mode: the setup phase runs and every later phase is skipped.
        this.bootloaderUpdate = bootloaderUpdate;


        // reset remote versions when only the device info is read
        if(!this.bootloaderUpdate) {
            this.remoteFirmwareVersion = 0;
            this.remoteHardwareVersion = 0;
        }
    }


    // public for UDP close
    public void close(){
        // Null before doInBackground has created the socket, for example when the address lookup
        // failed.
        if (socket != null){
            socket.close();
        }
    }


    // send UI Event
    private void sendZ21UpdateUiEvent(String type, String message, String status) {
        // Progress is passed as its value at call time, which is why callers call
        // incrementProgress before the status send that belongs to the step.
        callback.onZ21UpdateUiEventReceived(type, message, status, totalProgress());
        // Only STATUS messages are remembered; FINISHED events clear the memory, so the timeout
        // handler then has nothing to mark as failed.
        if (type == Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS) {
            lastUiMessageSent = message;
        } else {
            lastUiMessageSent = null;
        }
    }


    // send Z21 connection event
    private void sendZ21ConnectionStatusEvent(ConnectionStatus connectionState) {
        // This and the next four wrappers forward straight to the callback without touching
        // progress or lastUiMessageSent.
        callback.onZ21ConnectionStatusEventReceived(connectionState);
    }


    // send Z21 connection error event
    private void sendZ21ConnectionErrorEvent(String errorMessage) {
        callback.onZ21ConnectionErrorEventReceived(errorMessage);
    }


    // send Z21 device mode changed event
    private void sendZ21DeviceModeChangedEvent(int newMode) {
        callback.onZ21DeviceModeChangedEventReceived(newMode);
    }


    // send Z21 type changed event
    private void sendZ21TypeChangedEvent(int newHardwareType) {
        // Gets the raw variant number from the control block, not display text.
        callback.onZ21TypeChangedEventReceived(newHardwareType);
    }


    // send Z21 firmware changed event
    private void sendZ21FirmwareChangedEvent(String newFirmwareVersion) {
        // Takes the version already formatted by NetworkingHelper.firmwareVersionAsString, not the
        // raw number.
        callback.onZ21FirmwareChangedEventReceived(newFirmwareVersion);
    }


    // increment number of processed bootloader states
    private void incrementProgress() {
        // The UI part of the progress advances in steps of 1/MAX_UI_PROGRESS for each bootloader
        // step reported.
        uiProgress += 1.0f / GlobalNetworkConstants.MAX_UI_PROGRESS;
    }


    // calculates overall progress
    private float totalProgress() {
        // Averages both halves: uiProgress 0.5 and uploadProgress 0.25 give 0.375. Before the
        // write phase uploadProgress is 0, so the total is uiProgress/2.
        return (uiProgress+uploadProgress)/2.0f;
    }


    // Thread execution function
    @Override
    protected Boolean doInBackground(final String... params) {
        // create firmware byte array
        byte[] firmwareData = new byte[GlobalNetworkConstants.ImageMaxSize];

        // resolve remote firmware IP-adress
        InetAddress address = null;
        // The address is resolved before any socket exists, so a lookup failure returns at once
        // with blResultIPAddressWrong and sends no connection status event.
        try {
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            blResult = GlobalNetworkConstants.blResultIPAddressWrong;
            // The FINISHED_ERROR event carries the literal message "error" and the exception text
            // as its status. Returning here also skips the final report at the end of the method.
            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, "error", e.getLocalizedMessage());
            return null;
        }

        // create UDP socket for remote firmware communication
        try {
            // set global connection status
            if(!bootloaderUpdate) {
                // Info mode reports Connecting here and turns it into Connected or NotConnected at
                // the end. Update mode reports Connected at once and reports NotConnected only
                // when a timeout hits before the device answered.
                sendZ21ConnectionStatusEvent(ConnectionStatus.Connecting);
            } else {
                sendZ21ConnectionStatusEvent(ConnectionStatus.Connected);
            }

            // create new empty socket
            socket = new DatagramSocket(GlobalNetworkConstants.PORT);
            // A receive that blocks past this limit can throw SocketTimeoutException, which leaves
            // the phases and lands in the timeout handler below.
            socket.setSoTimeout(2000);

            // #### Setup phase #### //
            // detect the device at the given IP address
            if(this.bootloaderUpdate) {
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_CONNECTING_WITH_TARGET, Constants.LOCA_KEY_LOADING);
            }
            // The detect request is sent in both modes; only the progress step and status message
            // before it are update-only.
            Z21CommandSendHelper.send_BLC_IPINIT_DETECT(socket, address);

            // One 1500-byte buffer and one rcode array are reused by every receive in the method,
            // so each reply code is copied into blResultCode before the next receive overwrites
            // it.
            byte[] RBuffer = new byte[1500];
            int[] rcode = new int[]{GlobalNetworkConstants.LAN_BLR_NONE};
            // Stays all zero in info mode. In update mode it receives the checksum of the whole
            // local image, which the verification phase compares with the device's own signature.
            int[] firmwareChecksum = new int[]{0,0,0,0};
            boolean tmpRetVal;
            // A false return is treated as no reply. Here it leaves blResult at blResultNone,
            // while later steps record blResultErrTimout instead.
            tmpRetVal = Z21CommandReceiveHelper.receive_BLC_IPINIT_DETECT(socket, RBuffer, rcode, 10);
            if (tmpRetVal) {
                // From here each step has the same shape: copy rcode[0], accept only LAN_BLR_OK,
                // and otherwise record blResultCodeFailed.
                blResultCode = rcode[0];
                if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                    if (this.bootloaderUpdate) {
                        // the device has answered: a later timeout fails the running step
                        blResult = GlobalNetworkConstants.blResultOK;
                        incrementProgress();
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_CONNECTING_WITH_TARGET, Constants.LOCA_KEY_OK);
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, Constants.LOCA_KEY_LOADING);
                    }
                    // The control block read also runs in both modes; it returns a flag and the
                    // hardware variant through one-element arrays used as out-parameters.
                    Z21CommandSendHelper.send_BLC_EEPROM_READ_CONTROLBLOCK(socket, address);
                    int hardwareVariantFlag[] = new int[]{0};
                    int hardwareVariant[] = new int[]{0};
                    // In info mode blResult is still blResultNone here, so a
                    // SocketTimeoutException during this read or the GET_INFO that follows is
                    // reported by the handler as no connection rather than as a failed step.
                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_EEPROM_READ_CONTROLBLOCK(socket, RBuffer, rcode, hardwareVariantFlag, hardwareVariant, 10);
                    if (tmpRetVal) {
                        blResultCode = rcode[0];
                        if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                            // The hardware variant is only used when the flag equals 1. Any other
                            // flag gives blResultHwWrong.
                            if (hardwareVariantFlag[0] == 1) {
                                remoteHardwareVersion = hardwareVariant[0];
                                // The type event goes out before the variant is checked against
                                // the accepted list, so the listener also learns about a rejected
                                // variant.
                                sendZ21TypeChangedEvent(remoteHardwareVersion);
                                if (this.bootloaderUpdate) {
                                    incrementProgress();
                                    // hardwareVersionAsString gives display text only for this
                                    // status line; the field keeps the raw number.
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, NetworkingHelper.hardwareVersionAsString(remoteHardwareVersion));
                                }
                                // Only these four variants go on to GET_INFO. Anything else gives
                                // blResultHwWrong.
                                if ((remoteHardwareVersion == GlobalNetworkConstants.Z21HardwareVariants.Z21.getValue()) ||
                                        (remoteHardwareVersion == GlobalNetworkConstants.Z21HardwareVariants.z21_SMALL.getValue()) ||
                                        (remoteHardwareVersion == GlobalNetworkConstants.Z21HardwareVariants.SMARTRAIL.getValue()) ||
                                        (remoteHardwareVersion == GlobalNetworkConstants.Z21HardwareVariants.z21_START.getValue())) {
                                    Z21CommandSendHelper.send_BLC_GET_INFO(socket, address);
                                    int remoteFwVersion[] = new int[]{0};
                                    int remoteMode[] = new int[]{0};
                                    int remoteFlashSizeReported[] = new int[]{0};
                                    int remoteFlashBlockSize[] = new int[]{0};
                                    int remoteFlashStart[] = new int[]{0};
                                    if (this.bootloaderUpdate) {
                                        incrementProgress();
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_FIRMWARE, Constants.LOCA_KEY_LOADING);
                                    }
                                    // GET_INFO fills the version, mode and flash geometry arrays
                                    // and writes the signature straight into the shared
                                    // Z21CommandManager.instance().remoteSignature array.
                                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_GET_INFO(socket, RBuffer, rcode, remoteFwVersion, remoteMode, Z21CommandManager.instance().remoteSignature, remoteFlashSizeReported, remoteFlashBlockSize, remoteFlashStart, 10);
                                    if (tmpRetVal) {
                                        blResultCode = rcode[0];
                                        if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                                            // Fields are copied only after LAN_BLR_OK, so a failed
                                            // reply leaves their earlier values untouched.
                                            remoteFirmwareVersion = remoteFwVersion[0];
                                            remoteBootMode = remoteMode[0];
                                            flashSize = remoteFlashSizeReported[0];
                                            flashBlockSize = remoteFlashBlockSize[0];
                                            flashStart = remoteFlashStart[0];
                                            String rFirmwareVersion = NetworkingHelper.firmwareVersionAsString(remoteFirmwareVersion);
                                            // Firmware and mode events are sent in both modes; in
                                            // info mode they are the main output of the run.
                                            sendZ21FirmwareChangedEvent(rFirmwareVersion);
                                            sendZ21DeviceModeChangedEvent(remoteBootMode);
                                            // Appends " (Bootloader)" to the shown version when
                                            // the device already runs its bootloader.
                                            String bootmode = (remoteBootMode == GlobalNetworkConstants.D_BOOTMODE_BOOTLOADER) ? " (Bootloader)" : "";
                                            if (this.bootloaderUpdate) {
                                                incrementProgress();
                                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_FIRMWARE, "V" + rFirmwareVersion + bootmode);
                                            }
                                            // Setting blResultOK here is what ends info mode with
                                            // a Connected event and, in update mode, opens the
                                            // preparation phase.
                                            blResult = GlobalNetworkConstants.blResultOK;
                                        } else {
                                            blResult = GlobalNetworkConstants.blResultCodeFailed;
                                        }
                                    } else {
                                        blResult = GlobalNetworkConstants.blResultErrTimout;
                                    }
                                } else {
                                    blResult = GlobalNetworkConstants.blResultHwWrong;
                                }
                            } else {
                                blResult = GlobalNetworkConstants.blResultHwWrong;
                            }
                        } else {
                            blResult = GlobalNetworkConstants.blResultCodeFailed;
                        }
                    } else {
                        blResult = GlobalNetworkConstants.blResultErrTimout;
                    }
                } else {
                    blResult = GlobalNetworkConstants.blResultCodeFailed;
                }
            } else {
                // No detect reply: all later phases are skipped and the final report sends
                // FINISHED_ERROR, plus NotConnected in info mode.
                blResult = GlobalNetworkConstants.blResultNone;
            }



            // #### Preparation phase #### //
            // read local firmware file and write its content into the firmware array
            int firmwareSize = -1;
            // firmwareSize stays -1 in info mode or after a setup failure, and every phase that
            // uses it is gated on this same blResultOK check.
            if ((blResult == GlobalNetworkConstants.blResultOK) && this.bootloaderUpdate) {
                // load firmware file into memory
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS , Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Constants.LOCA_KEY_LOADING);
                // A negative size means the file could not be read, and the result becomes
                // blResultNoFirmware.
                firmwareSize = NetworkingHelper.readFirmware(firmwareFilepath, firmwareData);

                // verify firmware file
                if (firmwareSize >= 0) {
                    // report status
                    incrementProgress();
                    // The size is shown as firmwareSize/1024 + 1 KB, so 5000 bytes show as 5KB and
                    // exactly 2048 bytes as 3KB.
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Integer.toString(((firmwareSize / 1024) + 1)) + "KB");
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFIYNG_LOCAL_FIRMWARE, Constants.LOCA_KEY_LOADING);

                    // calculate CRC checksum
                    NetworkingHelper.calculateChecksum(firmwareData, 0, firmwareSize, firmwareChecksum);

                    // report status
                    blResult = GlobalNetworkConstants.blResultOK;
                    // The checksum just computed covers bytes 0 to firmwareSize of firmwareData
                    // and is kept in firmwareChecksum for the verification phase.
                    incrementProgress();
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFIYNG_LOCAL_FIRMWARE, Constants.LOCA_KEY_OK);
                } else {
                    // report failure
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Constants.LOCA_KEY_FAILED);
                    // This path sends its own FINISHED_ERROR with the file-not-found key. The
                    // final report after the try then adds a general FINISHED_ERROR carrying
                    // blResultNoFirmware.
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, Constants.LOCA_KEY_FIRMWARE_FILE_NOT_FOUND, "");
                    blResult = GlobalNetworkConstants.blResultNoFirmware;
                }
            }



            // #### Initialization phase #### //
            if ((blResult == GlobalNetworkConstants.blResultOK) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                // report status
                incrementProgress();
                // From this phase on, each receive waits up to 4000 ms; the same value is set
                // again before the erase, verification and restart phases.
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS , Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_LOADING);

                // request start of the update
                Z21CommandSendHelper.send_BLC_START_UPDATE(socket, address);

                // START_UPDATE must succeed before anything is erased. A false return records
                // blResultErrTimout and marks the STOPPING_TARGET_TASKS step as failed.
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_START_UPDATE(socket, RBuffer, rcode, 10);

                // response received
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                        // report status
                        blResult = GlobalNetworkConstants.blResultOK;
                        incrementProgress();
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_OK);

                        // restart the target into the bootloader if it runs the application
                        if (remoteBootMode == GlobalNetworkConstants.D_BOOTMODE_FIRMWARE) {
                            // Only a device in D_BOOTMODE_FIRMWARE is restarted. Any other mode,
                            // including one already in the bootloader, takes the else branch below
                            // and stays blResultOK.
                            incrementProgress();
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS , Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_LOADING);
                            // IPINIT_ASSIGN with IPIF_RESTART_BOOTLOADER asks for a reboot into
                            // the bootloader; whether the reboot happened is checked only by the
                            // GET_INFO that follows.
                            Z21CommandSendHelper.send_BLC_IPINIT_ASSIGN(socket, address, GlobalNetworkConstants.IPIF_RESTART_BOOTLOADER);
                            tmpRetVal = Z21CommandReceiveHelper.receive_BLC_IPINIT_ASSIGN(socket, RBuffer, rcode, 10);

                            // response received
                            if (tmpRetVal) {
                                blResultCode = rcode[0];
                                if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                                    // Waits 3000 ms for the reboot; after that, the GET_INFO reply
                                    // must arrive within the 4000 ms receive timeout.
                                    NetworkingHelper.sleep_ms(3000);

                                    // send Get Info command
                                    incrementProgress();
                                    Z21CommandSendHelper.send_BLC_GET_INFO(socket, address);
                                    int firmwareVersion[] = new int[]{0};
                                    int bootMode[] = new int[]{0};
                                    int flashSize[] = new int[]{0};
                                    int blockSize[] = new int[]{0};
                                    int start[] = new int[]{0};
                                    // An accepted reply overwrites the version, mode and flash
                                    // geometry fields, so the erase and write below use the
                                    // geometry reported after the restart.
                                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_GET_INFO(socket, RBuffer, rcode, firmwareVersion, bootMode, Z21CommandManager.instance().remoteSignature, flashSize, blockSize, start, 10);

                                    // response received
                                    if (tmpRetVal) {
                                        blResultCode = rcode[0];
                                        if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                                            remoteFirmwareVersion = firmwareVersion[0];
                                            remoteBootMode = bootMode[0];
                                            // The this. prefix is needed because the local array
                                            // flashSize hides the field of the same name.
                                            this.flashSize = flashSize[0];
                                            flashBlockSize = blockSize[0];
                                            flashStart = start[0];

                                            // check boot mode
                                            if (remoteBootMode == GlobalNetworkConstants.D_BOOTMODE_BOOTLOADER) {
                                                // report status
                                                String firmwareVStr = NetworkingHelper.firmwareVersionAsString(remoteFirmwareVersion);
                                                // The restart counts as done only when the device
                                                // now reports D_BOOTMODE_BOOTLOADER; any other mode
                                                // gives blResultResetBLFailed and stops the update.
                                                incrementProgress();
                                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, "V" + firmwareVStr);
                                                blResult = GlobalNetworkConstants.blResultOK;
                                            } else {
                                                blResult = GlobalNetworkConstants.blResultResetBLFailed;
                                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                            }
                                        } else {
                                            blResult = GlobalNetworkConstants.blResultCodeFailed;
                                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                        }
                                    } else {
                                        blResult = GlobalNetworkConstants.blResultErrTimout;
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                    }
                                } else {
                                    blResult = GlobalNetworkConstants.blResultCodeFailed;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                }
                            } else {
                                blResult = GlobalNetworkConstants.blResultErrTimout;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            // No restart was needed, so the update goes on with the geometry read
                            // during setup.
                            blResult = GlobalNetworkConstants.blResultOK;
                        }
                    } else {
                        blResult = GlobalNetworkConstants.blResultCodeFailed;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = GlobalNetworkConstants.blResultErrTimout;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### Erase phase #### //
            // erase remote flash UC
            if ((blResult == GlobalNetworkConstants.blResultOK) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                // report status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING);

                // FLASH_INIT_PROGRAM must return LAN_BLR_OK before the erase command is sent.
                Z21CommandSendHelper.send_BLC_FLASH_INIT_PROGRAM(socket, address);
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_INIT_PROGRAM(socket, RBuffer, rcode, 10);

                // response received
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                        // report progress
                        incrementProgress();

                        // FLASH_ERASE
                        Z21CommandSendHelper.send_BLC_FLASH_ERASE(socket, address, flashStart, firmwareSize, flashBlockSize);
                        // The erase is sent with flashStart, firmwareSize and flashBlockSize. The
                        // 500 ms pause runs before the reply is read, and a reply that arrives
                        // meanwhile waits in the socket's receive buffer.
                        NetworkingHelper.sleep_ms(500);

                        // report progress
                        incrementProgress();
                        // The two incrementProgress calls around the erase send no event of their
                        // own, so their progress only shows with the next UI event.
                        tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_ERASE(socket, RBuffer, rcode, 10);

                        // response received
                        if (tmpRetVal) {
                            blResultCode = rcode[0];
                            if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                                // report status
                                incrementProgress();
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_OK);
                                blResult = GlobalNetworkConstants.blResultOK;
                            } else {
                                blResult = GlobalNetworkConstants.blResultCodeFailed;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = GlobalNetworkConstants.blResultErrTimout;
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                        }
                    } else {
                        blResult = GlobalNetworkConstants.blResultCodeFailed;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = GlobalNetworkConstants.blResultErrTimout;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### Write phase ####
            // write remote flash UC
            if ((blResult == GlobalNetworkConstants.blResultOK) && this.bootloaderUpdate) {
                // report status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING);

                // current write address and end address in flash
                int caddr = flashStart;
                // faddr is the first address past the image, so the loop writes from flashStart up
                // to faddr - 1.
                int faddr = flashStart + firmwareSize;
                // total size in KB, counted from address 0x10000
                int blockCount = ((faddr - GlobalNetworkConstants.ImageSkipOffset) / 1024) + 1;

                // send firmware blocks one per one
                blResult = GlobalNetworkConstants.blResultOK;
                // sSignatureBlock holds the checksum computed here for the current block and
                // rSignatureBlock the one the device returns; both arrays are reused for every
                // block.
                int[] rSignatureBlock = new int[]{0,0,0,0};
                int[] sSignatureBlock = new int[]{0,0,0,0};

                // start address
                while ((caddr < faddr) && (blResult == GlobalNetworkConstants.blResultOK)) {
                    // The loop stops at the end of the image or at the first failed block; a
                    // failed block is not retried.
                    int sizeToEnd = faddr - caddr;
                    // Blocks are at most 1280 bytes, the last one shorter: a 3000-byte image goes
                    // out as 1280, 1280 and 440 bytes.
                    int blockLength = (sizeToEnd > 1280) ? 1280 : sizeToEnd;

                    // report progress of the block to send
                    int tmpINTBlockNumber = ((caddr - GlobalNetworkConstants.ImageSkipOffset) / 1024) + 1;
                    // Block numbers count KB from ImageSkipOffset, as blockCount does. If faddr -
                    // ImageSkipOffset is 5000, blockCount is 5000/1024 + 1 = 5. With caddr -
                    // ImageSkipOffset at 2560, the block is 2560/1024 + 1 = 3 and the percent is
                    // 300/5 = 60.
                    int tmpPercent = (tmpINTBlockNumber * 100) / blockCount;
                    // The percent is taken before the block is sent, so uploadProgress runs one
                    // block ahead of the bytes the device has confirmed.
                    this.uploadProgress = tmpPercent / 100.0f;
                    String tmpStringCount = Integer.toString(tmpINTBlockNumber) + "/" + Integer.toString(blockCount) + "KB (" + tmpPercent + "%)";
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, tmpStringCount);
                    // checksum of the block, compared with the one reported by the target
                    NetworkingHelper.calculateChecksum(firmwareData, caddr - GlobalNetworkConstants.ImageSkipOffset, blockLength, sSignatureBlock);
                    // The block goes to flash address caddr, while its checksum is taken from
                    // firmwareData at caddr - ImageSkipOffset, so the image buffer is indexed
                    // relative to ImageSkipOffset.
                    Z21CommandSendHelper.send_BLC_FLASH_WRITE(socket, address, firmwareData, caddr, blockLength);

                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_WRITE(socket, RBuffer, rcode, rSignatureBlock, 10);

                    // response received
                    if (tmpRetVal) {
                        blResultCode = rcode[0];
                        if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                            // caddr advances only when the device's signature for the block
                            // matches the local one; a mismatch gives blResultWriteFailed and ends
                            // the loop.
                            if (NetworkingHelper.checkSignature(sSignatureBlock, rSignatureBlock)) {
                                caddr += blockLength;
                                // Accepted blocks are separated by a 150 ms pause.
                                NetworkingHelper.sleep_ms(150);
                            } else {
                                blResult = GlobalNetworkConstants.blResultWriteFailed;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = GlobalNetworkConstants.blResultCodeFailed;
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                        }
                    } else {
                        blResult = GlobalNetworkConstants.blResultErrTimout;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                    }
                }

                // display status
                if (blResult == GlobalNetworkConstants.blResultOK) {
                    // Here caddr equals faddr, so the block number equals blockCount and the shown
                    // percent is 100.
                    int tmpINTBlockNumber = ((caddr - GlobalNetworkConstants.ImageSkipOffset) / 1024) + 1;
                    int tmpPercent = (tmpINTBlockNumber * 100) / blockCount;
                    this.uploadProgress = 1.0f;
                    String tmpStringCount = Integer.toString(tmpINTBlockNumber) + "/" + Integer.toString(blockCount) + "KB (" + tmpPercent + "%)";
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, tmpStringCount);
                } else {
                    // A loop failure of blResultWriteFailed, blResultCodeFailed or blResultErrTimout
                    // is reported as blResultCodeFailed from this point on.
                    blResult = GlobalNetworkConstants.blResultCodeFailed;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### verification phase #### //
            // verify remote flash UC
            if ((blResult == GlobalNetworkConstants.blResultOK) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                // display status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING);

                // The device computes a signature over firmwareSize bytes from flashStart, and the
                // receive below returns it in localChecksum.
                Z21CommandSendHelper.send_BLC_FLASH_CALC_SIGNATURE(socket, address, flashStart, firmwareSize);

                int[] localChecksum = new int[]{0,0,0,0};
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_CALC_SIGNATURE(socket, RBuffer, rcode, localChecksum, 10);

                // check response
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                        // display status
                        if (NetworkingHelper.checkSignature(firmwareChecksum, localChecksum)) {
                            // The update is accepted only if the device's signature equals
                            // firmwareChecksum from the local file; otherwise the result is
                            // blResultVerfiyFailed.
                            incrementProgress();
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_OK);
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_LOADING);

                            // FLASH_WRITE_SIGNATURE
                            Z21CommandSendHelper.send_BLC_FLASH_WRITE_SIGNATURE(socket, address, flashStart, firmwareSize, localChecksum);

                            // WRITE_SIGNATURE sends the verified signature back with the same
                            // start and size, and the reply reuses localChecksum as its
                            // out-parameter.
                            tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_WRITE_SIGNATURE(socket, RBuffer, rcode, localChecksum, 10);

                            if (tmpRetVal) {
                                blResultCode = rcode[0];
                                if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                                    blResult = GlobalNetworkConstants.blResultOK;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_OK);
                                } else {
                                    blResult = GlobalNetworkConstants.blResultCodeFailed;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_FAILED);
                                }
                            } else {
                                blResult = GlobalNetworkConstants.blResultErrTimout;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = GlobalNetworkConstants.blResultVerfiyFailed;
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                        }
                    } else {
                        blResult = GlobalNetworkConstants.blResultCodeFailed;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = GlobalNetworkConstants.blResultErrTimout;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### restart phase #### //
            if ((blResult == GlobalNetworkConstants.blResultOK) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_LOADING);

                // update the boot mode and IP address
                Z21CommandSendHelper.send_BLC_IPINIT_ASSIGN(socket, address, GlobalNetworkConstants.IPIF_RESTART_NORMAL);

                // wait for the response
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_IPINIT_ASSIGN(socket, RBuffer, rcode, 10);

                // check response
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    // boot mode change accepted
                    if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                        // IPIF_RESTART_NORMAL asks for a restart into the application. Once it is
                        // accepted, the code waits 4000 ms before GET_INFO checks that the device
                        // came back.
                        blResult = GlobalNetworkConstants.blResultOK;
                        incrementProgress();

                        // delay for the device to start
                        NetworkingHelper.sleep_ms(4000);
                        Z21CommandSendHelper.send_BLC_GET_INFO(socket, address);

                        // read device info after the restart
                        boolean getInfoSuccess;
                        int firmwareVersion[] = new int[]{0};
                        int bootMode[] = new int[]{0};
                        int flash_size[] = new int[]{0};
                        int block_size[] = new int[]{0};
                        int fstart[] = new int[]{0};

                        try {
                            // Only this receive has its own SocketTimeoutException catch; a
                            // timeout on the IPINIT_ASSIGN reply above still goes to the outer
                            // handler.
                            getInfoSuccess = Z21CommandReceiveHelper.receive_BLC_GET_INFO(socket, RBuffer, rcode, firmwareVersion, bootMode, Z21CommandManager.instance().remoteSignature, flash_size, block_size, fstart, 10);

                            // response received
                            if (getInfoSuccess) {
                                // Progress is counted as soon as a reply arrives, before its code
                                // is checked.
                                incrementProgress();
                                blResultCode = rcode[0];

                                // response result OK
                                if (blResultCode == GlobalNetworkConstants.LAN_BLR_OK) {
                                    blResult = GlobalNetworkConstants.blResultOK;
                                    remoteFirmwareVersion = firmwareVersion[0];
                                    remoteBootMode = bootMode[0];
                                    flashSize = flash_size[0];
                                    flashBlockSize = block_size[0];
                                    flashStart = fstart[0];
                                    String firmwareVStr = NetworkingHelper.firmwareVersionAsString(remoteFirmwareVersion);
                                    sendZ21FirmwareChangedEvent(firmwareVStr);
                                    sendZ21DeviceModeChangedEvent(remoteBootMode);

                                    // device has been successfully updated
                                    if (remoteBootMode == GlobalNetworkConstants.D_BOOTMODE_FIRMWARE) {
                                        // Success requires the restarted device to report
                                        // D_BOOTMODE_FIRMWARE; a device still in the bootloader
                                        // gives blResultResetBLFailed.
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_OK);
                                        blResult = GlobalNetworkConstants.blResultOK;
                                    } else {
                                        blResult = GlobalNetworkConstants.blResultResetBLFailed;
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                                    }
                                } else {
                                    // Get Info response failed
                                    blResult = GlobalNetworkConstants.blResultCodeFailed;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                                }
                            } else {
                                // Get Info no response
                                blResult = GlobalNetworkConstants.blResultErrTimout;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                            }
                        } catch (SocketTimeoutException socketEx) {
                            // This catch only covers the receive after the restart. On SMARTRAIL
                            // hardware a timeout here counts as a finished update: the result is
                            // blResultOK and the version field is set to Version_smartRail. Other
                            // hardware reports blResultErrTimout.
                            if (remoteHardwareVersion == GlobalNetworkConstants.Z21HardwareVariants.SMARTRAIL.getValue()) {
                                uiProgress = 1.0f;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_OK);
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_UPDATE_SUCCESSFULL, "");
                                blResult = GlobalNetworkConstants.blResultOK;
                                // Because blResult is now blResultOK, the FINISHED_SUCCESSFULL
                                // event below follows these two status events.
                                remoteFirmwareVersion = NetworkingHelper.Version_smartRail;
                            } else {
                                blResult = GlobalNetworkConstants.blResultErrTimout;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                            }
                        }
                    } else {
                        blResult = GlobalNetworkConstants.blResultCodeFailed;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = GlobalNetworkConstants.blResultErrTimout;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                }
            }

            // Runs after a confirmed restart and after the SMARTRAIL timeout case. uiProgress 1
            // together with uploadProgress 1 from the write phase makes the reported total exactly
            // 1.
            if (this.bootloaderUpdate && blResult == GlobalNetworkConstants.blResultOK) {
                uiProgress = 1;
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL, Constants.LOCA_KEY_UPDATE_SUCCESSFULL, "");
            }
        } catch (SocketTimeoutException socketEx) {
            // errors caused by timeout
            if (blResult == GlobalNetworkConstants.blResultNone) {
                // display message
                sendZ21ConnectionErrorEvent("connection.no_connection_error");
                // Timeout before any device answer: the run counts as no connection and sends only
                // the error and NotConnected, with no FINISHED_ERROR.
                sendZ21ConnectionStatusEvent(ConnectionStatus.NotConnected);
            } else {
                blResult = GlobalNetworkConstants.blResultErrTimout;
                // lastUiMessageSent is null after a FINISHED event, so no FAILED line is added in
                // that case.
                if(lastUiMessageSent!=null) {
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, lastUiMessageSent, Constants.LOCA_KEY_FAILED);
                }
                // The code shown is blResultErrTimout as text. Returning here skips the 500 ms
                // delay and the final report.
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, Constants.LOCA_KEY_GENERAL_ERROR, Integer.toString(blResult));
            }
            return null;
        } catch (IOException e) {
            // IO errors are reported below, unless a close or a newer thread cancelled this one
            blResult = GlobalNetworkConstants.blResultExcp;
            // A cancelled task returns without any event. Otherwise blResultExcp falls through to
            // the final report as a general error.
            if (isCancelled()) {
                return null;
            }
        }

        // short delay before reporting the final state
        NetworkingHelper.sleep_ms(500);
        // Info mode ends here with Connected after a full device read; update mode sends Connected
        // again after its FINISHED_SUCCESSFULL.
        if(blResult == GlobalNetworkConstants.blResultOK) {
            // show the connected message
            sendZ21ConnectionStatusEvent(ConnectionStatus.Connected);
        } else {
            // display error message
            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, Constants.LOCA_KEY_GENERAL_ERROR, Integer.toString(blResult));

            // show disconnected message in case of normal mode
            if(!this.bootloaderUpdate) {
                // Update mode keeps its Connected status on failure; only info mode falls back to
                // NotConnected.
                sendZ21ConnectionStatusEvent(ConnectionStatus.NotConnected);
            }
        }

        // Returns null on success and on failure alike, so callers learn the outcome from the
        // events, not from the result.
        return null;
    }
}
