/*
 * Writes the data array to an NfcV tag one 4-byte block at a time, starting at startBlock, and
 * reports to the meter import service reached through the callback. For each block it pings the
 * tag, sends a write-single-block command with retries, and classifies the response. The first
 * failing block sets the service's reading flag (write failed) and stops the loop. bound2 (write
 * done) is set at the end whether or not a block failed, so reading must be checked to tell the
 * outcome.
 */
package app.nfc.m24lr;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import unit.UnitConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes data block by block to an M24LR tag (NfcV).
 */
public final class M24LRWriteTask implements Runnable {

    public final Tag tag;
    public final int startBlock;
    public final byte[] data;
    public final NfcUtil.NfcResultCallback callback;

    /**
     * activity is not stored, and startBlock is always 0.
     */
    public M24LRWriteTask(Activity activity, Tag tag, byte[] data, NfcUtil.NfcResultCallback callback) {
        this.tag = tag;
        this.startBlock = 0;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean isSucess=true;
        int blockSize = 4;
        // Bytes past a multiple of 4 are not written: 10 bytes give 2 blocks, and the last 2 bytes
        // are dropped.
        int blockCount = data.length / blockSize;
        byte[] m24lrByteAdress = null;
        for (int i = 0; i < blockCount; i++) {
            m24lrByteAdress = UnitConverter.toBytes(startBlock + i);
            byte[] dataToWrite = Arrays.copyOfRange(data, i * blockSize,
                    i * blockSize + blockSize);
            long nbAttemp=0;

            // Each block gets its own ping: once, then up to 11 more pings 10 ms apart while the
            // tag does not answer.
            boolean flag=NfcUtil.pingTag(tag);
            while (!flag && nbAttemp <= 10){
                try{
                    Thread.sleep(10);
                    nbAttemp++;
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                flag=NfcUtil.pingTag(tag);
            }

            if(flag) {
                Log.d("stnfcm24LRBasicOperation"," m24LRWriteBasicOp Action");

                byte[] result = null;
                nbAttemp=0;

                // Repeats the write while the tag answers with the error flag 1, up to 11 sends in
                // all.
                while ((result == null || result[0] == 1) && nbAttemp <= 10) {
                    // write single block, address LSB first
                    byte[] mBuffer = {0x0A, 0x21, m24lrByteAdress[1], m24lrByteAdress[0], dataToWrite[0], dataToWrite[1], dataToWrite[2], dataToWrite[3] };
                    int mBufferLength = mBuffer.length;

                    // 0xff means no answer; it survives when every transceive throws, and the
                    // check after the loop reports that case.
                    result = new byte[]{(byte) 0xff};
                    DateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                    Log.e("???????0429_Start write block ", dataFormat.format(new Date()));
                    Log.e("???????0429_Start write block_len ", String.valueOf(mBufferLength));

                    byte MaximumCount = 1;
                    NfcV sTNfcV = null;
                    // Ends once the tag answers. An exception raises MaximumCount from 1 to 2
                    // and ends the loop, so a throwing tag gets one try per pass.
                    while (MaximumCount != 0) {
                        try {
                            sTNfcV = NfcV.get(tag);
                            sTNfcV.close();
                            sTNfcV.connect();
                            Log.d("stnfcm24LRBasicOperation"," m24LRWriteBasicOp Action");

                            Log.e("???????0429_write block _Response Start", dataFormat.format(new Date()));
                            result = sTNfcV.transceive(mBuffer);
                            Log.e("???????0429_write block _Response End", dataFormat.format(new Date()));

                            if (result[0] == 0 || result[0] == 1) {
                                MaximumCount = 0;
                            } else {
                                break;
                            }

                        } catch (Exception ex) {
                            ++MaximumCount;
                            if (MaximumCount == 2) {
                                break;
                            }
                            continue;
                        }
                    }
                    if (sTNfcV != null) {
                        try {
                            sTNfcV.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (MaximumCount == 0) {
                        Log.e("???????0429_Start write block _end", dataFormat.format(new Date()));
                    }
                    nbAttemp++;
                }
                // A 1-flagged response carries the ISO 15693 error code in its second byte, which
                // the branches below match.
                if (result == null || result[0] == (byte) 0xff) {
                    Log.d("TAG", "ERROR Write (No tag answer) ");
                    isSucess = false;
                }
                else if (result[0] == 1 && result[1] ==0x0f) {
                    Log.d("TAG", "ERROR Write:error with no information given ");
                    isSucess = false;
                }
                else if (result[0] == 1 && result[1] ==0x10) {
                    Log.d("TAG", "ERROR Write:the specified block is not available ");
                    isSucess = false;
                }
                else if (result[0] == 1 && result[1] == 0x12) {
                    // counted as a failed block
                    Log.d("TAG", "ERROR Write:the specified block is locked and its contents cannot be changed ");
                    isSucess = false;
                }
                else if (result[0] == 1 && result[1] == 0x13) {
                    // counted as a failed block
                    Log.d("TAG", "ERROR Write:the specified block was not successfully programmed ");
                    isSucess = false;
                }
                else if (result[0] != 0) {
                    Log.d("TAG", "Write ERROR ");
                    isSucess = false;
                }
                else{
                    Log.d("TAG", "Write Sucessfull ");
                }
            }else {
                Log.d("TAG", "Tag not on the field...");
                isSucess = false;
            }

            // The first failing block ends the loop, so the blocks after it are not written.
            if (!isSucess) {
                callback.getService().reading = true;
                break;
            }
        }

        callback.getService().bound2 = true;
    }
}
