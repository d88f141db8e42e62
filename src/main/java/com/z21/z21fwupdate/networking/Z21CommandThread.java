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

public class Z21CommandThread extends AsyncTask<String, Integer, Boolean> {

    private Z21CommandThreadCallback callback;
    private DatagramSocket socket;
    /**
     * This holds the message key of the last status event and is cleared by any other event type.
     * The timeout handler uses it to mark that step as failed.
     */
    private String lastUiMessageSent;
    private float uiProgress;
    private float uploadProgress;
    private String ip;
    private String firmwareFilepath;
    private boolean bootloaderUpdate;
    private int remoteBootMode;
    private int remoteFirmwareVersion;
    private int remoteHardwareVersion;
    private int flashSize;
    private int flashBlockSize;
    private int flashStart;
    private int blResult;
    private int blResultCode;


    // constructor
    public Z21CommandThread(Z21CommandThreadCallback callback, String ip, String firmwarepath, boolean bootloaderUpdate) {
        this.callback = callback;
        this.ip = ip;
        this.firmwareFilepath = firmwarepath;
        this.uiProgress = 0.0f;
        this.uploadProgress = 0.0f;
        // -1 means no reply to the detect request has arrived yet (in info-only mode: no device info
        // yet). The timeout handler checks for this value.
        this.blResult = -1;
        this.bootloaderUpdate = bootloaderUpdate;


        // reset remote versions when only the device info is read
        if(!this.bootloaderUpdate) {
            this.remoteFirmwareVersion = 0;
            this.remoteHardwareVersion = 0;
        }
    }


    // public for UDP close
    public void close(){
        if (socket != null){
            socket.close();
        }
    }


    // send UI Event
    private void sendZ21UpdateUiEvent(String type, String message, String status) {
        callback.onZ21UpdateUiEventReceived(type, message, status, totalProgress());
        if (type == Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS) {
            lastUiMessageSent = message;
        } else {
            lastUiMessageSent = null;
        }
    }


    // send Z21 connection event
    private void sendZ21ConnectionStatusEvent(ConnectionStatus connectionState) {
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
        callback.onZ21TypeChangedEventReceived(newHardwareType);
    }


    // send Z21 firmware changed event
    private void sendZ21FirmwareChangedEvent(String newFirmwareVersion) {
        callback.onZ21FirmwareChangedEventReceived(newFirmwareVersion);
    }


    // increment number of processed bootloader states
    private void incrementProgress() {
        // The UI part of the progress advances in steps of 1/24 for each bootloader step reported.
        final float numberOfSteps = 24.0f;
        final float stepSize = 1/numberOfSteps;
        uiProgress += stepSize;
    }


    // calculates overall progress
    private float totalProgress() {
        // The UI steps and the upload count for half each. Example: uiProgress 0.5 and
        // uploadProgress 0.25 give 0.375.
        return (uiProgress+uploadProgress)/2.0f;
    }


    // Thread execution function
    @Override
    protected Boolean doInBackground(final String... params) {
        // create firmware byte array
        byte[] firmwareData = new byte[128*1024];

        // resolve remote firmware IP-adress
        InetAddress address = null;
        try {
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            blResult = -20;
            String errorMessage = e.getLocalizedMessage();
            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, "error", errorMessage);
            return null;
        }

        // create UDP socket for remote firmware communication
        try {
            // set global connection status
            if(!bootloaderUpdate) {
                // In info-only mode the status starts as Connecting. An update run reports
                // Connected straight away.
                sendZ21ConnectionStatusEvent(ConnectionStatus.Connecting);
            } else {
                sendZ21ConnectionStatusEvent(ConnectionStatus.Connected);
            }

            // create new empty socket
            socket = new DatagramSocket(34472);
            // Each receive waits 2 s during setup. The later phases raise this to 4 s.
            socket.setSoTimeout(2000);

            // #### Setup phase #### //
            // detect the device at the given IP address
            if(this.bootloaderUpdate) {
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_CONNECTING_WITH_TARGET, Constants.LOCA_KEY_LOADING);
            }
            Z21CommandSendHelper.send_BLC_IPINIT_DETECT(socket, address);

            byte[] RBuffer = new byte[1500];
            // The initial value is non-zero, so a reply that leaves rcode untouched is not taken
            // as success.
            int[] rcode = new int[]{0xFFFF};
            int[] firmwareChecksum = new int[]{0,0,0,0};
            boolean tmpRetVal;
            // Every receive helper may throw SocketTimeoutException, and that skips all remaining
            // phases into the outer catch.
            tmpRetVal = Z21CommandReceiveHelper.receive_BLC_IPINIT_DETECT(socket, RBuffer, rcode, 10);
            if (tmpRetVal) {
                blResultCode = rcode[0];
                if (blResultCode == 0) {
                    if (this.bootloaderUpdate) {
                        // the device has answered: a later timeout fails the running step
                        blResult = 0;
                        incrementProgress();
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_CONNECTING_WITH_TARGET, Constants.LOCA_KEY_OK);
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, Constants.LOCA_KEY_LOADING);
                    }
                    Z21CommandSendHelper.send_BLC_EEPROM_READ_CONTROLBLOCK(socket, address);
                    int hardwareVariantFlag[] = new int[]{0};
                    int hardwareVariant[] = new int[]{0};
                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_EEPROM_READ_CONTROLBLOCK(socket, RBuffer, rcode, hardwareVariantFlag, hardwareVariant, 10);
                    if (tmpRetVal) {
                        blResultCode = rcode[0];
                        if (blResultCode == 0) {
                            // The hardware variant is only used when the flag equals 1. Any other
                            // flag gives -4.
                            if (hardwareVariantFlag[0] == 1) {
                                remoteHardwareVersion = hardwareVariant[0];
                                sendZ21TypeChangedEvent(remoteHardwareVersion);
                                if (this.bootloaderUpdate) {
                                    incrementProgress();
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_HARDWARE, NetworkingHelper.hardwareVersionAsString(remoteHardwareVersion));
                                }
                                // Only these four variants go on to GET_INFO. Anything else gives
                                // -4.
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
                                    // The target signature is written into the array held by
                                    // Z21CommandManager's instance.
                                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_GET_INFO(socket, RBuffer, rcode, remoteFwVersion, remoteMode, Z21CommandManager.instance().remoteSignature, remoteFlashSizeReported, remoteFlashBlockSize, remoteFlashStart, 10);
                                    if (tmpRetVal) {
                                        blResultCode = rcode[0];
                                        if (blResultCode == 0) {
                                            remoteFirmwareVersion = remoteFwVersion[0];
                                            remoteBootMode = remoteMode[0];
                                            flashSize = remoteFlashSizeReported[0];
                                            flashBlockSize = remoteFlashBlockSize[0];
                                            flashStart = remoteFlashStart[0];
                                            String rFirmwareVersion = NetworkingHelper.firmwareVersionAsString(remoteFirmwareVersion);
                                            sendZ21FirmwareChangedEvent(rFirmwareVersion);
                                            sendZ21DeviceModeChangedEvent(remoteBootMode);
                                            // Boot mode 1 is shown as the bootloader.
                                            String bootmode = (remoteBootMode == 1) ? " (Bootloader)" : "";
                                            if (this.bootloaderUpdate) {
                                                incrementProgress();
                                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_READING_TARGET_FIRMWARE, "V" + rFirmwareVersion + bootmode);
                                            }
                                            blResult = 0;
                                        } else {
                                            blResult = -2;
                                        }
                                    } else {
                                        blResult = -5;
                                    }
                                } else {
                                    blResult = -4;
                                }
                            } else {
                                blResult = -4;
                            }
                        } else {
                            blResult = -2;
                        }
                    } else {
                        blResult = -5;
                    }
                } else {
                    blResult = -2;
                }
            } else {
                blResult = -1;
            }



            // #### Preparation phase #### //
            // read local firmware file and write its content into the firmware array
            int firmwareSize = -1;
            // Each phase runs only while blResult is still 0 in update mode. The first failure
            // skips every later phase and goes to the final report.
            if ((blResult == 0) && this.bootloaderUpdate) {
                // load firmware file into memory
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS , Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Constants.LOCA_KEY_LOADING);
                // A negative size means the file could not be read, and the result becomes -6.
                firmwareSize = NetworkingHelper.readFirmware(firmwareFilepath, firmwareData);

                // verify firmware file
                if (firmwareSize >= 0) {
                    // report status
                    incrementProgress();
                    // Example: 50000 bytes show as 49KB and 1024 bytes as 2KB.
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Integer.toString(((firmwareSize / 1024) + 1)) + "KB");
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFIYNG_LOCAL_FIRMWARE, Constants.LOCA_KEY_LOADING);

                    // calculate CRC checksum
                    NetworkingHelper.calculateChecksum(firmwareData, 0, firmwareSize, firmwareChecksum);

                    // report status
                    blResult = 0;
                    incrementProgress();
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFIYNG_LOCAL_FIRMWARE, Constants.LOCA_KEY_OK);
                } else {
                    // report failure
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_PREPARING_LOCAL_FIRMWARE, Constants.LOCA_KEY_FAILED);
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, Constants.LOCA_KEY_FIRMWARE_FILE_NOT_FOUND, "");
                    blResult = -6;
                }
            }



            // #### Initialization phase #### //
            if ((blResult == 0) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                // report status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS , Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_LOADING);

                // request start of the update
                Z21CommandSendHelper.send_BLC_START_UPDATE(socket, address);

                // The boot mode switch below is only attempted after START_UPDATE succeeds.
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_START_UPDATE(socket, RBuffer, rcode, 10);

                // response received
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    if (blResultCode == 0) {
                        // report status
                        blResult = 0;
                        incrementProgress();
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_OK);

                        // restart the target into the bootloader if it runs the application
                        if (remoteBootMode == 2) {
                            incrementProgress();
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS , Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_LOADING);
                            Z21CommandSendHelper.send_BLC_IPINIT_ASSIGN(socket, address, 32768);
                            tmpRetVal = Z21CommandReceiveHelper.receive_BLC_IPINIT_ASSIGN(socket, RBuffer, rcode, 10);

                            // response received
                            if (tmpRetVal) {
                                blResultCode = rcode[0];
                                if (blResultCode == 0) {
                                    // The target gets 3 s to restart before GET_INFO is sent.
                                    NetworkingHelper.sleep_ms(3000);

                                    // send Get Info command
                                    incrementProgress();
                                    Z21CommandSendHelper.send_BLC_GET_INFO(socket, address);
                                    int firmwareVersion[] = new int[]{0};
                                    int bootMode[] = new int[]{0};
                                    int flashSize[] = new int[]{0};
                                    int blockSize[] = new int[]{0};
                                    int start[] = new int[]{0};
                                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_GET_INFO(socket, RBuffer, rcode, firmwareVersion, bootMode, Z21CommandManager.instance().remoteSignature, flashSize, blockSize, start, 10);

                                    // response received
                                    if (tmpRetVal) {
                                        blResultCode = rcode[0];
                                        if (blResultCode == 0) {
                                            remoteFirmwareVersion = firmwareVersion[0];
                                            remoteBootMode = bootMode[0];
                                            this.flashSize = flashSize[0];
                                            flashBlockSize = blockSize[0];
                                            flashStart = start[0];

                                            // check boot mode
                                            if (remoteBootMode == 1) {
                                                // report status
                                                String firmwareVStr = NetworkingHelper.firmwareVersionAsString(remoteFirmwareVersion);
                                                incrementProgress();
                                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, "V" + firmwareVStr);
                                                blResult = 0;
                                            } else {
                                                blResult = -10;
                                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                            }
                                        } else {
                                            blResult = -2;
                                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                        }
                                    } else {
                                        blResult = -5;
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                    }
                                } else {
                                    blResult = -2;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                                }
                            } else {
                                blResult = -5;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_TARGET_BOOTLOADER, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = 0;
                        }
                    } else {
                        blResult = -2;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = -5;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_STOPPING_TARGET_TASKS, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### Erase phase #### //
            // erase remote flash UC
            if ((blResult == 0) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                // report status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING);

                // FLASH_INIT_PROGRAM must be confirmed before the erase is sent.
                Z21CommandSendHelper.send_BLC_FLASH_INIT_PROGRAM(socket, address);
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_INIT_PROGRAM(socket, RBuffer, rcode, 10);

                // response received
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    if (blResultCode == 0) {
                        // report progress
                        incrementProgress();

                        // FLASH_ERASE
                        Z21CommandSendHelper.send_BLC_FLASH_ERASE(socket, address, flashStart, firmwareSize, flashBlockSize);
                        // There is a 500 ms pause after the erase request, before its reply is
                        // read.
                        NetworkingHelper.sleep_ms(500);

                        // report progress
                        incrementProgress();
                        tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_ERASE(socket, RBuffer, rcode, 10);

                        // response received
                        if (tmpRetVal) {
                            blResultCode = rcode[0];
                            if (blResultCode == 0) {
                                // report status
                                incrementProgress();
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_OK);
                                blResult = 0;
                            } else {
                                blResult = -2;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = -5;
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                        }
                    } else {
                        blResult = -2;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = -5;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_ERASING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### Write phase ####
            // write remote flash UC
            if ((blResult == 0) && this.bootloaderUpdate) {
                // report status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING);

                // current write address and end address in flash
                int caddr = flashStart;
                // This is the end address and is exclusive. The loop stops once caddr reaches it.
                int faddr = flashStart + firmwareSize;
                // total size in KB, counted from address 0x10000
                int blockCount = ((faddr - 65536) / 1024) + 1;

                // send firmware blocks one per one
                blResult = 0;
                int[] rSignatureBlock = new int[]{0,0,0,0};
                int[] sSignatureBlock = new int[]{0,0,0,0};

                // start address
                while ((caddr < faddr) && (blResult == 0)) {
                    int sizeToEnd = faddr - caddr;
                    // Chunks hold at most 1280 bytes, and the last one holds the remainder.
                    // Example: 50000 bytes make 39 full chunks (49920 bytes) and one chunk of 80
                    // bytes.
                    int blockLength = (sizeToEnd > 1280) ? 1280 : sizeToEnd;

                    // report progress of the block to send
                    int tmpINTBlockNumber = ((caddr - 65536) / 1024) + 1;
                    int tmpPercent = (tmpINTBlockNumber * 100) / blockCount;
                    this.uploadProgress = tmpPercent / 100.0f;
                    String tmpStringCount = Integer.toString(tmpINTBlockNumber) + "/" + Integer.toString(blockCount) + "KB (" + tmpPercent + "%)";
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, tmpStringCount);
                    // checksum of the block, compared with the one reported by the target
                    NetworkingHelper.calculateChecksum(firmwareData, caddr - 65536, blockLength, sSignatureBlock);
                    Z21CommandSendHelper.send_BLC_FLASH_WRITE(socket, address, firmwareData, caddr, blockLength);

                    tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_WRITE(socket, RBuffer, rcode, rSignatureBlock, 10);

                    // response received
                    if (tmpRetVal) {
                        blResultCode = rcode[0];
                        if (blResultCode == 0) {
                            if (NetworkingHelper.checkSignature(sSignatureBlock, rSignatureBlock)) {
                                // The address only advances after the target confirms the chunk
                                // and its checksum matches. Any other result ends the loop with a
                                // non-zero blResult.
                                caddr += blockLength;
                                // There is a 150 ms pause between chunks.
                                NetworkingHelper.sleep_ms(150);
                            } else {
                                blResult = -11;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = -2;
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                        }
                    } else {
                        blResult = -5;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                    }
                }

                // display status
                if (blResult == 0) {
                    int tmpINTBlockNumber = ((caddr - 65536) / 1024) + 1;
                    int tmpPercent = (tmpINTBlockNumber * 100) / blockCount;
                    // The percent shown inside the loop is computed before each chunk is sent, so
                    // the bar is set to full only here, after the last chunk is accepted.
                    this.uploadProgress = 1.0f;
                    String tmpStringCount = Integer.toString(tmpINTBlockNumber) + "/" + Integer.toString(blockCount) + "KB (" + tmpPercent + "%)";
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, tmpStringCount);
                } else {
                    // A loop failure of -11, -2 or -5 is reported as -2 from this point on.
                    blResult = -2;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_WRITING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### verification phase #### //
            // verify remote flash UC
            if ((blResult == 0) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                // display status
                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_LOADING);

                Z21CommandSendHelper.send_BLC_FLASH_CALC_SIGNATURE(socket, address, flashStart, firmwareSize);

                int[] localChecksum = new int[]{0,0,0,0};
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_CALC_SIGNATURE(socket, RBuffer, rcode, localChecksum, 10);

                // check response
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    if (blResultCode == 0) {
                        // display status
                        if (NetworkingHelper.checkSignature(firmwareChecksum, localChecksum)) {
                            incrementProgress();
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_OK);
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_LOADING);

                            // FLASH_WRITE_SIGNATURE
                            Z21CommandSendHelper.send_BLC_FLASH_WRITE_SIGNATURE(socket, address, flashStart, firmwareSize, localChecksum);

                            // The reply is written into localChecksum again.
                            tmpRetVal = Z21CommandReceiveHelper.receive_BLC_FLASH_WRITE_SIGNATURE(socket, RBuffer, rcode, localChecksum, 10);

                            if (tmpRetVal) {
                                blResultCode = rcode[0];
                                if (blResultCode == 0) {
                                    blResult = 0;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_OK);
                                } else {
                                    blResult = -2;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_FAILED);
                                }
                            } else {
                                blResult = -5;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_SIGNING_TARGET_APPLICATION, Constants.LOCA_KEY_FAILED);
                            }
                        } else {
                            blResult = -12;
                            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                        }
                    } else {
                        blResult = -2;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = -5;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_VERIFYING_TARGET_APPLICATION_FLASH, Constants.LOCA_KEY_FAILED);
                }
            }



            // #### restart phase #### //
            if ((blResult == 0) && this.bootloaderUpdate) {
                // increase the socket timeout time
                socket.setSoTimeout(4000);

                incrementProgress();
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_LOADING);

                // update the boot mode and IP address
                Z21CommandSendHelper.send_BLC_IPINIT_ASSIGN(socket, address, 16384);

                // wait for the response
                tmpRetVal = Z21CommandReceiveHelper.receive_BLC_IPINIT_ASSIGN(socket, RBuffer, rcode, 10);

                // check response
                if (tmpRetVal) {
                    blResultCode = rcode[0];
                    // boot mode change accepted
                    if (blResultCode == 0) {
                        blResult = 0;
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
                            getInfoSuccess = Z21CommandReceiveHelper.receive_BLC_GET_INFO(socket, RBuffer, rcode, firmwareVersion, bootMode, Z21CommandManager.instance().remoteSignature, flash_size, block_size, fstart, 10);

                            // response received
                            if (getInfoSuccess) {
                                incrementProgress();
                                blResultCode = rcode[0];

                                // response result OK
                                if (blResultCode == 0) {
                                    blResult = 0;
                                    remoteFirmwareVersion = firmwareVersion[0];
                                    remoteBootMode = bootMode[0];
                                    flashSize = flash_size[0];
                                    flashBlockSize = block_size[0];
                                    flashStart = fstart[0];
                                    String firmwareVStr = NetworkingHelper.firmwareVersionAsString(remoteFirmwareVersion);
                                    sendZ21FirmwareChangedEvent(firmwareVStr);
                                    sendZ21DeviceModeChangedEvent(remoteBootMode);

                                    // device has been successfully updated
                                    if (remoteBootMode == 2) {
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_OK);
                                        blResult = 0;
                                    } else {
                                        blResult = -10;
                                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                                    }
                                } else {
                                    // Get Info response failed
                                    blResult = -2;
                                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                                }
                            } else {
                                // Get Info no response
                                blResult = -5;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                            }
                        } catch (SocketTimeoutException socketEx) {
                            // This catch only covers the receive after the restart. On SMARTRAIL
                            // hardware a timeout here counts as a finished update: the result is 0
                            // and the version field is set to 0x0115. Other hardware reports -5.
                            if (remoteHardwareVersion == GlobalNetworkConstants.Z21HardwareVariants.SMARTRAIL.getValue()) {
                                uiProgress = 1.0f;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_OK);
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_UPDATE_SUCCESSFULL, "");
                                blResult = 0;
                                remoteFirmwareVersion = 0x0115;
                            } else {
                                blResult = -5;
                                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                            }
                        }
                    } else {
                        blResult = -2;
                        sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                    }
                } else {
                    blResult = -5;
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, Constants.LOCA_KEY_RESTARTING_UPDATED_SYSTEM, Constants.LOCA_KEY_FAILED);
                }
            }

            if (this.bootloaderUpdate && blResult == 0) {
                // The UI part of the progress is set to full only when every phase succeeded.
                uiProgress = 1;
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_SUCCESSFULL, Constants.LOCA_KEY_UPDATE_SUCCESSFULL, "");
            }
        } catch (SocketTimeoutException socketEx) {
            // errors caused by timeout
            if (blResult == -1) {
                // display message
                sendZ21ConnectionErrorEvent("connection.no_connection_error");
                sendZ21ConnectionStatusEvent(ConnectionStatus.NotConnected);
            } else {
                blResult = -5;
                // The UI is marking the status step that was in progress as failed. It is null
                // when the last event sent was not a status event.
                if(lastUiMessageSent!=null) {
                    sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_STATUS, lastUiMessageSent, Constants.LOCA_KEY_FAILED);
                }
                sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, Constants.LOCA_KEY_GENERAL_ERROR, Integer.toString(blResult));
            }
            return null;
        } catch (IOException e) {
            // IO errors are reported below, unless a close or a newer thread cancelled this one
            blResult = -3;
            if (isCancelled()) {
                return null;
            }
        }

        // short delay before reporting the final state
        NetworkingHelper.sleep_ms(500);
        if(blResult == 0) {
            // show the connected message
            sendZ21ConnectionStatusEvent(ConnectionStatus.Connected);
        } else {
            // display error message
            sendZ21UpdateUiEvent(Z21FirmwareUpdateManagerModule.FIRMWARE_STATUS_TYPE_FINISHED_ERROR, Constants.LOCA_KEY_GENERAL_ERROR, Integer.toString(blResult));

            // show disconnected message in case of normal mode
            if(!this.bootloaderUpdate) {
                sendZ21ConnectionStatusEvent(ConnectionStatus.NotConnected);
            }
        }

        return null;
    }
}
