/*
 * Uploads pending meter records to a tele-health server over HTTPS, one POST per record, and
 * writes each outcome back into the local record table. uploadRecords reads the rows from
 * MedicalRecordTable, turns each into a plain-text body of "Key=Value" lines, sends it, parses the
 * numbered reply, then updates the row's status and posts progress or error messages to the
 * UploadRecordService UiHandler. Device ids that the server answers with 2002 are collected in a
 * static list shared across calls. That list stops further sends for those devices during the run
 * and ends the run with an UploadFailedException. validateUrl is a separate check on the
 * configured URL.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.UploadRecordService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.database.PrefsUtils;
import app.health.db.MedicalRecordTable;
import app.health.db.TeleHealthUrlTable;
import app.telehealth.DefaultSettings;
import app.telehealth.UploadStatus;
import exceptions.UploadFailedException;
import measure.StripType;
import model.LocaleEntry;
import model.MedicalRecord;
import exceptions.HttpsRequiredException;
import unit.UnitConverter;
import db.RecordDao;

public final class RecordUploader {

    // Fields
    public final MedicalRecordTable recordDao;
    public final TeleHealthUrlTable syncDao;

    /**
     * Device ids that got error code 2002 during the current run. It is static, so every instance
     * shares it, and each uploadRecords call empties it first.
     */
    public static ArrayList unmappedDeviceIds;

    // Constructor

    public RecordUploader(SQLiteDatabase db) {
        // Both tables wrap the same database handle passed in by the caller.
        this.recordDao = new MedicalRecordTable(db, 0);
        this.syncDao = new TeleHealthUrlTable(db, 2);
    }


    // Methods - Validate URL

    public static UploadStatus validateUrl(HashMap teleHealthSettings) {
        // The result is UnknownURL when the TELEHEALTH_URL entry is missing or empty, InvalidURL
        // when it does not match Patterns.WEB_URL, and NoError otherwise. For example, "not a url"
        // gives InvalidURL.
        UploadStatus status = UploadStatus.NoError;

        // Get upload URL
        String favoriteId = teleHealthSettings.get("TELEHEALTH_URL") == null ? "" : String.valueOf(teleHealthSettings.get("TELEHEALTH_URL"));

        if (status.equals(UploadStatus.NoError)) {
            if (!TextUtils.isEmpty(favoriteId)) {
                status = (favoriteId.length() != 0) ? status : UploadStatus.InvalidURL;
                // matches() requires the whole string to fit the pattern, so trailing junk after a
                // valid host still gives InvalidURL.
                status = (Patterns.WEB_URL.matcher(favoriteId).matches()) ? status : UploadStatus.InvalidURL;
            } else {
                status = UploadStatus.UnknownURL;
            }
        }

        return status;
    }


    // Methods - Upload Record

    public final void uploadRecords(HashMap hashMap, UploadRecordService.UiHandler uiHandler, boolean hasAutoRetry, Context context) throws Exception {
        // The list is cleared at the start of each run, so a device rejected in an earlier run is
        // tried again.
        if (unmappedDeviceIds == null)
            unmappedDeviceIds = new ArrayList<>();
        else
            unmappedDeviceIds.clear();

        // Get upload URL
        String uploadUrl = String.valueOf(hashMap.get("TELEHEALTH_URL"));

        // Get gateway id
        String gatewayId = String.valueOf(hashMap.get("GATEWAY_ID"));

        // Get URL object
        List urlList = (List) hashMap.get("TELE_HEALTH_SYSTEM_URL");
        for (Object item : urlList) {
            if (((LocaleEntry) item).url.equals(uploadUrl))
                break;
        }

        Boolean includeUrlLog = uploadUrl.contains("http://203.0.113.10/care/");
        includeUrlLog = includeUrlLog || uploadUrl.contains("203.0.113.10");

        // Status
        uiHandler.sendEmptyMessage(1);

        // [A] Read record
        ArrayList<Object[]> objects = recordDao.queryMeterRecords(hasAutoRetry);

        // This is the device id and type saved after the last accepted upload. It is compared
        // after each success so the preferences are written only when the device changes.
        String deviceId = PrefsUtils.getPreference(context, "DEVICE_ID", "").toString();
        String deviceType = PrefsUtils.getPreference(context, "DEVICE_TYPE", "").toString();

        // [B] Upload records in request
        if (objects.size() > 0) {
            // i counts records that got an answer that was either a success or a failure without a
            // "40" prefix, and drives the progress message. j counts only those failures. Both
            // decide the final message.
            int i = 0, j = 0;
            for (Object[] object : objects) {
                //prepareRequest
                int isModifyData = Integer.valueOf(object[11].toString());

                // Check values
                String dataSysId = "";
                String groupId = "";
                String patientId = "";

                // Rows whose column 11 is 2 are sent as ModifyData and must carry the server ids
                // in columns 13 to 15. Any other value sends AddNewData without ids.
                String functionName = "AddNewData";

                // Data sysId
                if (isModifyData == 2) {
                    // A modify row missing any of the three ids is skipped with no request, so it
                    // counts in neither i nor j.
                    if (object[13] == null || object[14] == null || object[15] == null)
                        continue;

                    dataSysId = object[13].toString();
                    groupId = object[14].toString();
                    patientId = object[15].toString();
                    functionName = "ModifyData";
                }

                // The row layout is positional: 0 main id, 22 sub id, 1 type, 2 epoch millis, 3 to
                // 5 float readings, 6 and 7 ints, 8 meal flag, 9 and 10 device type and id. A null
                // or non-numeric cell throws NumberFormatException out of the whole run.
                int mainRecordId = Integer.parseInt(String.valueOf(object[0]));
                int subRecordId = Integer.parseInt(String.valueOf(object[22]));
                int type = Integer.parseInt(String.valueOf(object[1]));

                Calendar datetime = Calendar.getInstance();
                datetime.setTimeInMillis(Long.parseLong(String.valueOf(object[2])));
                float value1 = Float.parseFloat(String.valueOf(object[3]));
                float value2 = Float.parseFloat(String.valueOf(object[4]));
                float value3 = Float.parseFloat(String.valueOf(object[5]));
                int value4 = Integer.parseInt(String.valueOf(object[6]));
                int value5 = Integer.parseInt(String.valueOf(object[7]));
                int mealFlag = Integer.parseInt(String.valueOf(object[8]));
                String currentDeviceType = String.valueOf(object[9]);
                // Rows from a device already answered 2002 in this run, or with an empty device
                // id, are skipped before any request is made.
                String currentDeviceId = String.valueOf(object[10]);

                // Filter device id
                if (unmappedDeviceIds.contains(currentDeviceId) || TextUtils.isEmpty(currentDeviceId))
                    continue;

                int extensionId = Integer.parseInt(String.valueOf(object[16]));

                // Set data type
                int dataType;
                // Only six local types are renumbered for the server, for example type 92 is sent
                // as DataType 11. Every other type, such as 2 or 8, is sent unchanged.
                if (type == 92) {
                    dataType = 11;

                } else if (type == 95) {
                    dataType = 12;

                } else if (type == 94) {
                    dataType = 13;

                } else if (type == 93) {
                    dataType = 17;

                } else if (type == 91) {
                    dataType = 15;

                } else if (type == 96) {
                    dataType = 18;

                } else {
                    dataType = type;
                }

                // Create post request
                StringBuilder postParam = new StringBuilder();
                // The body is CRLF-separated "Key=Value" lines and is not form-encoded. The order
                // of the lines follows the appends below.
                postParam.append("GatewayType=U_HM_A\r\n");
                postParam.append("GatewayID=" + gatewayId + "\r\n");
                postParam.append("DeviceType=" + currentDeviceType + "\r\n");
                postParam.append("DeviceID=" + currentDeviceId + "\r\n");
                postParam.append("ExtensionID=" + extensionId + "\r\n");

                Float normalHigh = Float.parseFloat(String.valueOf(object[18]));
                Float normalLow = Float.parseFloat(String.valueOf(object[19]));
                // status and showDeviceSetting decide the OutOfSpec line further down.
                int status = Integer.parseInt(String.valueOf(object[20]));
                int showDeviceSetting = Integer.parseInt(String.valueOf(object[23]));

                String noteStr = (String) object[17];
                if (noteStr != null) {
                    // NO_WRAP keeps the Base64 text on one line, so a note with line breaks cannot
                    // split the line-based body. getBytes uses the platform default charset.
                    noteStr = Base64.encodeToString(noteStr.getBytes(), Base64.NO_WRAP);
                    postParam.append("Note=" + noteStr + "\r\n");
                }

                // GroupID and PatientID are sent only for ModifyData and only when a group id is
                // present.
                if (functionName.equals("ModifyData") && !TextUtils.isEmpty(groupId)) {
                    postParam.append("GroupID=" + groupId + "\r\n");
                    postParam.append("PatientID=" + patientId + "\r\n");
                }

                postParam.append("FunctionName=" + functionName + "\r\n");
                if (!TextUtils.isEmpty(dataSysId))
                    postParam.append("DataSysID=" + dataSysId + "\r\n");

                // The timestamp fields are sent only for new data and use the device's default
                // time zone. MONTH is zero-based, so March is stored as 2 and sent as Month=3.
                if (isModifyData != 2) {
                    postParam.append("Year=" + datetime.get(Calendar.YEAR) + "\r\n");
                    postParam.append("Month=" + (datetime.get(Calendar.MONTH) + 1) + "\r\n");
                    postParam.append("Day=" + datetime.get(Calendar.DAY_OF_MONTH) + "\r\n");
                    postParam.append("Hour=" + datetime.get(Calendar.HOUR_OF_DAY) + "\r\n");
                    postParam.append("Minute=" + datetime.get(Calendar.MINUTE) + "\r\n");
                    postParam.append("Second=" + datetime.get(Calendar.SECOND) + "\r\n");
                }

                postParam.append("DataType=" + dataType + "\r\n");

                // These seven types send a single reading in Value1, plus Value4 and, when
                // positive, Value5.
                if (type == 1 || type == 92 || type == 95 || type == 94
                        || type == 91 || type == 93 || type == 96) {

                    if (type == 1) {
                        if (mealFlag == 0) {
                            // For a type-1 record with meal flag 0, a measure slot is worked out
                            // from the user's daily schedule preferences. Each preference falls
                            // back to the default shown when it is unset.
                            int targetTimeMins = UnitConverter.toEatOffset((Float) PrefsUtils.getPreference(context, "EAT_TIME", DefaultSettings.DEFAULT_ONE_FLOAT));

                            HashMap<String, String> hashMap2 = new HashMap<>();
                            hashMap2.put("GET_UP_TIME", String.valueOf(PrefsUtils.getPreference(context, "GET_UP_TIME", "07:00")));
                            hashMap2.put("BREAKFAST_TIME", String.valueOf(PrefsUtils.getPreference(context, "BREAKFAST_TIME", "08:00")));
                            hashMap2.put("LUNCH_TIME", String.valueOf(PrefsUtils.getPreference(context, "LUNCH_TIME", "12:00")));
                            hashMap2.put("DINNER_TIME", String.valueOf(PrefsUtils.getPreference(context, "DINNER_TIME", "18:00")));
                            hashMap2.put("SLEEP_TIME", String.valueOf(PrefsUtils.getPreference(context, "SLEEP_TIME", "23:00")));

                            StripType stripType;

                            // Apply measure slot
                            switch (value4) {
                                // value4 selects the strip type: 0, 1 and 2 map directly, and any
                                // other value, including negatives, becomes QC.
                                case 0:
                                    stripType = StripType.General;
                                    break;

                                case 1:
                                    stripType = StripType.AC;
                                    break;

                                case 2:
                                    stripType = StripType.PC;
                                    break;

                                default:
                                    stripType = StripType.QC;
                                    break;
                            }

                            int[] measureSlot = UnitConverter.classify(stripType, datetime.getTimeInMillis(), hashMap2, targetTimeMins);

                            // The slot sent is the second element of classify's result minus 2.
                            // For example, a returned 3 sends Slot=1.
                            postParam.append("Slot=" + (measureSlot[1] - 2) + "\r\n");
                        }

                        // The cast truncates toward zero, so a reading of 123.7 is sent as 123.
                        postParam.append("Value1=" + (int) value1 + "\r\n");
                    } else if (type == 92) {
                        postParam.append("Value1=" + (int) value1 + "\r\n");

                    } else if (type == 91) {
                        // Dividing by 10.0 gives a double, so a stored 365 is sent as 36.5.
                        postParam.append("Value1=" + (value1 / 10.0) + "\r\n");

                    } else if (type == 95) {
                        postParam.append("Value1=" + value1 + "\r\n");

                    } else if (type == 94) {
                        // A stored 5.5 becomes 55.0 and is sent with its decimal part, as "55.0".
                        value1 *= 10;
                        postParam.append("Value1=" + value1 + "\r\n");

                    } else if (type == 93 || type == 96) {
                        postParam.append("Value1=" + value1 + "\r\n");

                    }

                    postParam.append("Value4=" + value4 + "\r\n");
                    if (value5 > 0)
                        postParam.append("Value5=" + value5 + "\r\n");
                } else if (type == 2) {
                    // Type 2 sends three truncated readings. The int from column 6 goes out as
                    // Value6 and the one from column 7 as Value5.
                    postParam.append("Value1=" + (int) value1 + "\r\n");
                    postParam.append("Value2=" + (int) value2 + "\r\n");
                    postParam.append("Value3=" + (int) value3 + "\r\n");
                    postParam.append("Value5=" + value5 + "\r\n");
                    postParam.append("Value6=" + value4 + "\r\n");
                } else if (type == 8) {
                    // Type 8 sends readings 1 and 3 as floats, and other types not listed send no
                    // value lines.
                    postParam.append("Value1=" + value1 + "\r\n");
                    postParam.append("Value3=" + value3 + "\r\n");
                }

                String outSpecStr;

                // OutOfSpec is added only when the row's showDeviceSetting is 1 and its status is
                // 1, 2 or 3. Other status values add nothing.
                if (showDeviceSetting == 1) {
                    switch (status) {
                        case 1:
                            outSpecStr = "N";
                            break;

                        case 2:
                            outSpecStr = "H";
                            break;

                        case 3:
                            outSpecStr = "L";
                            break;

                        default:
                            outSpecStr = "";
                            break;
                    }

                    if (!TextUtils.isEmpty(outSpecStr))
                        postParam.append("OutOfSpec=" + outSpecStr + "\r\n");
                }

                // Skip a modified record that lacks its patient information
                if (isModifyData == 2 && (TextUtils.isEmpty(groupId)
                        || TextUtils.isEmpty(patientId) || TextUtils.isEmpty(dataSysId)))
                    continue;

                String urlStr;

                // Write post request
                URL url = new URL(urlStr = uploadUrl);

                // A non-HTTPS URL throws out of the loop and ends the run. Rows already updated
                // before it keep their new status.
                if (!url.getProtocol().toLowerCase(Locale.US).equals("https")) {
                    throw new HttpsRequiredException();
                }

                String param = postParam.toString();

                HttpsURLConnection connection = null;
                String result = "", errorCode = "";
                int responseCode = -1;

                try {
                    URL serverUrl = new URL(urlStr);

                    SSLContext sslContext;

                    // Passing nulls to init gives the default key and trust managers.
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());

                    // UrlHostVerifier
                    HostnameVerifier hv = new UrlHostVerifier(serverUrl);

                    connection = (HttpsURLConnection) serverUrl.openConnection();
                    // The verifier built from the server URL replaces the connection's default
                    // hostname check.
                    connection.setHostnameVerifier(hv);
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");

                    // The connect timeout is 120 seconds when the device locale's country is
                    // Taiwan and 30 seconds otherwise. Reads always time out after 5 seconds.
                    String country = context.getResources().getConfiguration().locale.getCountry();
                    if (country.equals(Locale.TAIWAN.getCountry()))
                        connection.setConnectTimeout(120 * 1000);
                    else
                        connection.setConnectTimeout(1000 * 30);

                    connection.setReadTimeout(5000);

                    OutputStream os = connection.getOutputStream();
                    try {
                        // The bytes are encoded as UTF-8 to match the charset declared in the
                        // Content-Type header.
                        byte[] outBuf = param.getBytes("utf-8");

                        os.write(outBuf, 0, outBuf.length);
                        os.flush();
                        os.close();
                    } finally {
                        if (os != null) os.close();
                    }

                    // Any non-200 status reads the error stream, so the server's code line is
                    // still parsed for failures.
                    responseCode = connection.getResponseCode();

                    BufferedInputStream in;

                    if (responseCode == 200)
                        in = new BufferedInputStream(connection.getInputStream());
                    else
                        in = new BufferedInputStream(connection.getErrorStream());

                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    try {
                        while ((inputStr = br.readLine()) != null)
                            responseStrBuilder.append(inputStr + "\r\n");
                    } finally {
                        br.close();
                    }

                    // Any exception in this block is swallowed. result then stays empty and
                    // responseCode keeps whatever value it had reached.
                    result = responseStrBuilder.toString();
                } catch (Exception e) {
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }

                // The reply's first line is a numeric code. When the reply has exactly four lines,
                // the next three are taken as the group, patient and data ids.
                String[] uploadResult = result.split("\r\n");

                // Check error code and show information depends on result of request
                try {
                    int errorLevel = Integer.parseInt(uploadResult[0]);
                    errorCode = uploadResult[0].trim();

                    if (uploadResult.length == 4) {
                        groupId = uploadResult[1].trim();
                        patientId = uploadResult[2].trim();
                        dataSysId = uploadResult[3].trim();
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric or empty first line, including the empty result of a failed
                    // connection, ends the whole run as UnknownHostException.
                    throw new UnknownHostException();
                }

                boolean uploadSuccess = false;

                // responseCode = 200 and an accepted error code
                if (responseCode == 200 && (errorCode.length() == 0 || errorCode.equals("2000")
                        || !errorCode.equals("2002") && (errorCode.equals("200") || errorCode.equals("2003")
                        || errorCode.equals("2004"))))
                    uploadSuccess = true;

                if (uploadSuccess) {
                    // Save setting after upload when this step success
                    if (deviceId.equals(currentDeviceId) == false) {
                        PrefsUtils.savePreference(context, "DEVICE_ID", currentDeviceId);
                        PrefsUtils.savePreference(context, "DEVICE_TYPE", currentDeviceType);
                        deviceId = currentDeviceId;
                    }

                    // The row is marked with rec_status 1 along with the ids in hand, which are
                    // either sent or returned by the server. Empty group and patient ids are left
                    // unchanged.
                    HashMap hashMap1 = new HashMap();
                    hashMap1.put("rec_status", 1);
                    hashMap1.put("data_sys_id", dataSysId);

                    if (!TextUtils.isEmpty(groupId))
                        hashMap1.put("gid", groupId);
                    if (!TextUtils.isEmpty(patientId))
                        hashMap1.put("pid", patientId);

                    // Start update status
                    for (int idx = 0; idx < 2; idx++) {
                        int temp = idx == 1 ? subRecordId : mainRecordId;
                        if (temp > 0) {
                            HashMap hashMap2 = new HashMap();
                            hashMap2.put("_id", String.valueOf(temp));
                            recordDao.update(hashMap1, hashMap2);
                        }
                    }

                    // Message 2 carries the total row count and the number processed so far, for
                    // progress display.
                    i += 1;
                    if (i > 0) {
                        Bundle data = new Bundle();
                        Message msg = uiHandler.obtainMessage(2);
                        data.clear();
                        data.putInt("UPLOAD_RECORD_SIZE", objects.size());
                        data.putInt("UPLOAD_RECORDS", i);
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                    }
                } else {
                    // Fail on upload
                    if (errorCode.startsWith("40")) {
                        // A code starting with "40" is stored as the row's numeric rec_status, so
                        // "4001" becomes 4001. These failures leave i and j unchanged.
                        int rec_status = Integer.parseInt(errorCode);

                        HashMap hashMap1 = new HashMap<>();
                        hashMap1.put("rec_status", rec_status);
                        hashMap1.put("data_sys_id", dataSysId);
                        hashMap1.put("gid", groupId);
                        hashMap1.put("pid", patientId);

                        HashMap hashMap2 = new HashMap<>();
                        hashMap2.put("_id", String.valueOf(mainRecordId));
                        recordDao.update(hashMap1, hashMap2);

                        // The search window [time, time + 1) finds the other rows saved at exactly
                        // the same millisecond. The flag's value selects isdemo 1 or 0.
                        long time = datetime.getTimeInMillis();
                        String targetRegion = String.format(Locale.getDefault(), "%d", time);
                        String newTragetRegion = String.format(Locale.getDefault(), "%d", time + 1L);

                        ArrayList<String> arrayList = new ArrayList();

                        String columns = RecordDao.joinColumns(MedicalRecordTable.getColumns());
                        StringBuilder query = new StringBuilder();
                        query.append(" SELECT " + columns);
                        query.append(" FROM medical_record WHERE 1 = 1  AND isdemo = ? ");
                        arrayList.add(hasAutoRetry ? "1" : "0");
                        if (!TextUtils.isEmpty(null)) {
                            query.append(" AND m_type = ? ");
                            arrayList.add(null);
                        }
                        if (!TextUtils.isEmpty(targetRegion)) {
                            query.append(" AND m_datetime >= ? ");
                            arrayList.add(String.valueOf(targetRegion));
                        }
                        if (!TextUtils.isEmpty(newTragetRegion)) {
                            query.append(" AND m_datetime < ? ");
                            arrayList.add(String.valueOf(newTragetRegion));
                        }

                        // Newest rows come first because of ORDER BY _id DESC. The cursor is read
                        // fully and then closed before any updates.
                        Cursor cursor = recordDao.query(query.append(" ORDER BY _id DESC ").toString(), arrayList);

                        ArrayList<MedicalRecord> medicalRecords = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            MedicalRecord medicalRecord = new MedicalRecord();
                            medicalRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            medicalRecord.type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
                            medicalRecord.datetime = cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime"));
                            medicalRecord.value1 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_1"));
                            medicalRecord.value2 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_2"));
                            medicalRecord.value3 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_3"));
                            medicalRecord.value4 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_4"));
                            medicalRecord.value5 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_5"));
                            medicalRecord.value6 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_6"));
                            medicalRecord.value7 = cursor.getDouble(cursor.getColumnIndexOrThrow("value_7"));
                            medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
                            medicalRecord.measureSlot = cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot"));
                            medicalRecord.meterProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id"));
                            medicalRecord.rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
                            medicalRecord.recStatus = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status"));
                            medicalRecord.recStatus2 = cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2"));
                            medicalRecord.dataSysId = cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id"));
                            cursor.getString(cursor.getColumnIndexOrThrow("gid"));
                            cursor.getString(cursor.getColumnIndexOrThrow("pid"));
                            medicalRecord.isDemo = cursor.getInt(cursor.getColumnIndexOrThrow("isdemo"));
                            medicalRecord.extensionId = cursor.getInt(cursor.getColumnIndexOrThrow("extension_id"));
                            medicalRecord.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                            medicalRecord.type1 = cursor.getInt(cursor.getColumnIndexOrThrow("type1"));
                            medicalRecord.type2 = cursor.getInt(cursor.getColumnIndexOrThrow("type2"));
                            medicalRecord.supportMeterSpecRange = cursor.getInt(cursor.getColumnIndexOrThrow("support_meter_specrange"));

                            medicalRecord.setValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));

                            medicalRecords.add(medicalRecord);
                        }

                        cursor.close();

                        HashMap hashMap3;

                        // Only rows of type 91 or 90 within that millisecond get the same error
                        // status.
                        for (MedicalRecord rec: medicalRecords) {
                            if (rec.type == 91 || rec.type == 90) {
                                hashMap1 = new HashMap();
                                hashMap1.put("rec_status", rec_status);

                                hashMap3 = new HashMap();
                                hashMap3.put("_id", String.valueOf(rec.id));

                                recordDao.update(hashMap1, hashMap3);
                            }
                        }

                        // Message 12 reports the server's error code to the handler.
                        Message msg = uiHandler.obtainMessage(12);
                        Bundle bundle = new Bundle();
                        bundle.putString("UPLOAD_FALI_ERRCODE", errorCode);
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);
                    } else {
                        // Failures without a "40" prefix count in both j and i, so they also
                        // advance the progress count.
                        j += 1;

                        Message msg = uiHandler.obtainMessage(12);
                        Bundle bundle = new Bundle();
                        bundle.putString("UPLOAD_FALI_ERRCODE", errorCode);
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);

                        // After a 2002, later rows from the same device are skipped by the filter
                        // near the top of the loop.
                        if (errorCode.equals("2002")) {
                            if (!unmappedDeviceIds.contains(currentDeviceId)) {
                                unmappedDeviceIds.add(currentDeviceId);
                            }
                        }

                        // Update progress counter
                        i += 1;
                        if (i > 0) {
                            Bundle data = new Bundle();
                            Message msg1 = uiHandler.obtainMessage(2);
                            data.clear();
                            data.putInt("UPLOAD_RECORD_SIZE", objects.size());
                            data.putInt("UPLOAD_RECORDS", i);
                            msg1.setData(data);
                            uiHandler.sendMessage(msg1);
                        }
                    }
                }
            }

            // Finish upload
            if (unmappedDeviceIds != null && unmappedDeviceIds.size() > 0) {
                // Any unmapped device takes precedence over every other outcome. The thrown
                // message is the localized heading followed by each rejected device id on its own
                // line.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(context.getResources().getString(R.string.upload_message_no_mapping_result));
                stringBuffer.append("\r\n");

                Iterator iterator = unmappedDeviceIds.iterator();
                while (iterator.hasNext()) {
                    stringBuffer.append(" " + (String) iterator.next());
                    stringBuffer.append("\r\n");
                }

                stringBuffer.append("\r\n");

                // Throw upload failed exception
                throw new UploadFailedException(stringBuffer.toString());
            } else {
                // A plain Exception is thrown only when every fetched row was a failure without a
                // "40" prefix. For example, 3 rows with 1 success and 2 such failures give i=3 and
                // j=2, which sends message 3.
                if (j == objects.size()) {
                    throw new Exception();
                } else if (j != 0 || i != 0) {
                    uiHandler.sendEmptyMessage(3);
                } else {
                    // Message 5 is sent when no row was counted, such as when every row was
                    // skipped or failed with a "40" code.
                    uiHandler.sendEmptyMessage(5);
                }
            }
        } else {
            // When the query returns no rows, message 5 is sent and no request is made.
            uiHandler.sendEmptyMessage(5);
        }
    }
}
