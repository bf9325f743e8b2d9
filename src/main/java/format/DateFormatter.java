package format;

import android.content.Context;
import android.content.res.AssetManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import exceptions.LinkException;
import lab.CholesterolMeasurement;
import lab.GlucoseMeasurement;
import lab.HematocritMeasurement;
import lab.HemoglobinMeasurement;
import lab.IndexedMeasurement;
import lab.KetoneMeasurement;
import lab.LactateMeasurement;
import lab.Measurement;
import lab.NamedMeasurement;
import lab.PlainSamples;
import lab.TriglycerideMeasurement;
import lab.UricAcidMeasurement;
import measure.ResultSource;
import measure.StripType;

/**
 * Date helpers (day bounds, day counts, display texts), the file and XML helpers of the
 * questionnaire, and the meter frame codec.
 * <p>
 * Meter frame: {@code [0] 0x51, [1] CMD, [2..5] D0..D3, [6] STOP, [7] CHK} with STOP 0xA3 from
 * the phone and 0xA5 from the meter, and CHK = sum of all bytes before it, & 0xFF. Replies echo
 * CMD; words are little-endian; the user byte is {@link ResultSource#code}. Dates are packed as
 * {@code P0 = day | (month & 7) << 5, P1 = month >> 3 | (year - 2000) << 1, P2 = minute,
 * P3 = hour} (bit 7 of P3 = average flag in records).
 */
public class DateFormatter {

    private static final int START = 0x51;
    private static final int STOP_OUT = 0xA3;
    private static final int STOP_IN = 0xA5;

    public DateFormatter() {
    }

    // ---------------------------------------------------------------- dates

    /** Today at 00:00. */
    public static Date getToday() {
        return startOfDay(new Date());
    }

    /** Now. */
    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /** 23:59:59.999 of the day of {@code date}. */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Number of calendar days from {@code from} to {@code to}, both counted: the same day gives 1,
     * the next day 2; {@code to} before {@code from} gives 0 or less.
     */
    public static long daysBetween(Date from, Date to) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        setStartOfDay(start);
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        setStartOfDay(end);
        // whole days between the two midnights; rounding absorbs daylight-saving hours
        long days = Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        return days + 1;
    }

    // ---------------------------------------------------------------- texts

    /**
     * The date as text: numeric short date when {@code compact}, else the medium date of the
     * locale; {@code withTime} appends " HH:mm".
     */
    public static String formatDate(Context context, Locale locale, Date date, boolean withTime, boolean compact) {
        Locale userLocale = locale != null ? locale : Locale.getDefault();
        DateFormat dateFormat = DateFormat.getDateInstance(compact ? DateFormat.SHORT : DateFormat.MEDIUM, userLocale);
        String text = dateFormat.format(date);
        if (withTime) {
            text += " " + new SimpleDateFormat("HH:mm", userLocale).format(date);
        }
        return text;
    }

    /** Month and day, "MM/dd". */
    public static String formatShortDate(Context context, Date date) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        return new SimpleDateFormat("MM/dd", locale).format(date);
    }

    // ---------------------------------------------------------------- files

    /** Copies the asset folder {@code assetDir} (recursively) into {@code destParent}/{@code assetDir}. */
    public static void copyAssetFolder(Context context, String assetDir, String destParent) {
        AssetManager assets = context.getAssets();
        File target = new File(destParent, assetDir);
        try {
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                copyAsset(assets, assetDir, target);
                return;
            }
            if (!target.exists()) {
                target.mkdirs();
            }
            for (String name : names) {
                copyAssetFolder(context, assetDir + "/" + name, destParent);
            }
        } catch (IOException e) {
            // an asset that cannot be copied whole is removed, so the caller finds it missing
            deleteFile(target);
        }
    }

    private static void copyAsset(AssetManager assets, String path, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = assets.open(path);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** The files and folders in {@code dir}; empty when it does not exist. */
    public static ArrayList<File> listFiles(File dir) {
        ArrayList<File> files = new ArrayList<>();
        File[] list = dir == null ? null : dir.listFiles();
        if (list != null) {
            for (File file : list) {
                files.add(file);
            }
        }
        return files;
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    // ---------------------------------------------------------------- XML

    /** Removes the whitespace-only text nodes of {@code element}; child elements stay. */
    public static void clearElement(Element element) {
        if (element == null) {
            return;
        }
        NodeList children = element.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().length() == 0) {
                element.removeChild(child);
            }
        }
    }

    /** The first child element named {@code name}, created when there is none. */
    public static Element appendElement(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    /** The child element {@code name} (created when absent) with the text of {@code value}. */
    public static Element appendTextElement(Document document, Element parent, String name, Object value) {
        Element element = null;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                element = (Element) child;
                break;
            }
        }
        if (element == null) {
            element = document.createElement(name);
            parent.appendChild(element);
        }
        element.setTextContent(String.valueOf(value));
        return element;
    }

    // ---------------------------------------------------------------- meter frames

    /** The frame body followed by its checksum (sum of the body, & 0xFF). */
    public static int[] frame(int[] body) {
        int[] packet = new int[body.length + 1];
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            packet[i] = body[i] & 0xFF;
            sum += packet[i];
        }
        packet[body.length] = sum & 0xFF;
        return packet;
    }

    /** True for a received frame that starts with 0x51 and whose last byte is its checksum. */
    public static boolean isValid(List<Byte> bytes) {
        if (bytes == null || bytes.size() < 8) {
            return false;
        }
        if ((bytes.get(0) & 0xFF) != START) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < bytes.size() - 1; i++) {
            sum += bytes.get(i) & 0xFF;
        }
        return (sum & 0xFF) == (bytes.get(bytes.size() - 1) & 0xFF);
    }

    /**
     * Checks each reply against the command it answers; throws LinkException on a short frame,
     * a wrong start byte, a wrong echo, a wrong stop byte or a bad checksum.
     */
    public static void verifyResponses(List<int[]> replies, List<Integer> cmds) {
        if (replies == null || cmds == null || replies.size() < cmds.size()) {
            throw new LinkException("Missing reply");
        }
        for (int i = 0; i < cmds.size(); i++) {
            int[] reply = replies.get(i);
            int cmd = cmds.get(i);
            if (reply == null || reply.length < 8) {
                throw new LinkException(String.format(Locale.US, "Reply to 0x%02X too short.", cmd));
            }
            if (reply[0] != START || reply[1] != cmd || reply[reply.length - 2] != STOP_IN) {
                throw new LinkException(String.format("%s content incorrect.", describe(reply)));
            }
            int sum = 0;
            for (int j = 0; j < reply.length - 1; j++) {
                sum += reply[j];
            }
            if ((sum & 0xFF) != reply[reply.length - 1]) {
                throw new LinkException(String.format("%s checksum incorrect.", describe(reply)));
            }
        }
    }

    private static void verify(int[] reply, int cmd) {
        List<int[]> replies = new ArrayList<>();
        replies.add(reply);
        List<Integer> cmds = new ArrayList<>();
        cmds.add(cmd);
        verifyResponses(replies, cmds);
    }

    /** The frame as hex bytes, e.g. "51 26 7B 00 00 40 A5 D9". */
    public static String describe(int[] packet) {
        if (packet == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < packet.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", packet[i] & 0xFF));
        }
        return sb.toString();
    }

    public static int highByte(int value) {
        return (value >> 8) & 0xFF;
    }

    public static int lowByte(int value) {
        return value & 0xFF;
    }

    private static int[] command(int cmd, int d0, int d1, int d2, int d3) {
        return frame(new int[]{START, cmd, d0, d1, d2, d3, STOP_OUT});
    }

    private static ArrayList<int[]> listOf(int[]... replies) {
        ArrayList<int[]> list = new ArrayList<>();
        for (int[] reply : replies) {
            list.add(reply);
        }
        return list;
    }

    /** Model request (0x24). */
    public static int[] buildInfoCommand() {
        return command(0x24, 0, 0, 0, 0);
    }

    /** Model reply: name "%02X%02X"(D1, D0), code = firmware D2, count = flags D3. */
    public static NamedMeasurement parseNamed(int[] reply) {
        verify(reply, 0x24);
        String name = String.format(Locale.US, "%02X%02X", reply[3], reply[2]);
        return new NamedMeasurement(listOf(reply), name, String.valueOf(reply[4]), reply[5]);
    }

    /** Record count request (0x2B) of a user. */
    public static int[] buildIndexCommand(ResultSource user) {
        return command(0x2B, 0, 0, 0, user.code);
    }

    /** Record count reply: index = count, offset = count - 1. */
    public static IndexedMeasurement parseIndexed(ResultSource user, int[] reply, boolean flag) {
        verify(reply, 0x2B);
        int count = reply[2] + 256 * reply[3];
        return new IndexedMeasurement(listOf(reply), user, count, count - 1);
    }

    /** Set-clock request (0x33) carrying the packed date. */
    public static int[] buildTimeCommand(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int p0 = (day & 0x1F) | ((month & 7) << 5);
        int p1 = ((month >> 3) & 1) | ((year & 0x7F) << 1);
        return command(0x33, p0, p1, calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY));
    }

    /** Checks the set-clock echo. */
    public static void checkTimeSync(int[] reply) {
        verify(reply, 0x33);
    }

    /** Record date request (0x25): record i (0 = newest) of a user. */
    public static int[] buildRecordCommand(int index, ResultSource user) {
        return command(0x25, lowByte(index), highByte(index), 0, user.code);
    }

    /** Record value request (0x26): record i (0 = newest) of a user. */
    public static int[] buildRecordDataCommand(int index, ResultSource user) {
        return command(0x26, lowByte(index), highByte(index), 0, user.code);
    }

    /** The packed date in D0..D3 of a reply. */
    public static Date parseDate(int[] reply) {
        int p0 = reply[2];
        int p1 = reply[3];
        int day = p0 & 0x1F;
        int month = ((p1 & 1) << 3) | (p0 >> 5);
        int year = (p1 >> 1) + 2000;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, reply[5] & 0x1F, reply[4] & 0x3F, 0);
        return calendar.getTime();
    }

    /**
     * A record from its date reply (0x25) and value reply (0x26): value D0..D1, result byte D3
     * (bits 7-6 kind General/AC/PC/QC, bits 5-2 test type).
     */
    public static Measurement parseRecordWithFlag(ResultSource user, int[] dateReply, int[] valueReply, boolean flag) {
        List<int[]> replies = listOf(dateReply, valueReply);
        List<Integer> cmds = new ArrayList<>();
        cmds.add(0x25);
        cmds.add(0x26);
        verifyResponses(replies, cmds);
        Date date = parseDate(dateReply);
        boolean average = ((dateReply[5] >> 7) & 1) == 1;
        int value = valueReply[2] + 256 * valueReply[3];
        int code = valueReply[4] + ((valueReply[5] & 3) << 8);
        int resultByte = valueReply[5];
        StripType kind;
        switch (resultByte >> 6) {
            case 1:
                kind = StripType.AC;
                break;
            case 2:
                kind = StripType.PC;
                break;
            case 3:
                kind = StripType.QC;
                break;
            default:
                kind = StripType.General;
                break;
        }
        StripType type = stripTypeOf((resultByte >> 2) & 0xF);
        ArrayList<int[]> raw = listOf(dateReply, valueReply);
        switch (type) {
            case HEMATOCRIT:
                return new HematocritMeasurement(raw, date, average, value, code, kind, 0);
            case KETONE:
                return new KetoneMeasurement(raw, date, average, value, code, kind, 0);
            case HB:
                return new HemoglobinMeasurement(raw, date, average, value, code, kind, 0);
            case UA:
                return new UricAcidMeasurement(raw, date, average, value, code, kind, 0);
            case CHOL:
                return new CholesterolMeasurement(raw, date, average, value, code, kind, 0);
            case LACTATE:
                return new LactateMeasurement(raw, date, average, value, code, kind, 0);
            case TG:
                return new TriglycerideMeasurement(raw, date, average, value, code, kind, 0);
            default:
                return new GlucoseMeasurement(raw, date, value, kind, type);
        }
    }

    public static Measurement parseSimpleRecord(ResultSource user, int[] dateReply, int[] valueReply) {
        return parseRecordWithFlag(user, dateReply, valueReply, false);
    }

    public static Measurement parseRecordPair(ResultSource user, int[] dateReply, int[] valueReply, boolean flag) {
        return parseRecordWithFlag(user, dateReply, valueReply, flag);
    }

    public static Measurement parseRecordPairLegacy(ResultSource user, int[] dateReply, int[] valueReply) {
        return parseRecordWithFlag(user, dateReply, valueReply, false);
    }

    /** A record kept as its two raw replies, dated by the first. */
    public static Measurement parseSummary(int[] dateReply, int[] valueReply) {
        return new PlainSamples(listOf(dateReply, valueReply), parseDate(dateReply));
    }

    /** Nothing to prepare before a storage read. */
    public static void prepareStorage(int index) {
    }

    /** A storage record kept as its raw replies. */
    public static Measurement parseStorageRecord(List<int[]> replies, int[] reply) {
        return new PlainSamples(new ArrayList<>(replies), new Date());
    }

    /** Status request (0x21) with selector D0. */
    public static int[] buildStatusCommand(int selector) {
        return command(0x21, selector, 0, 0, 0);
    }

    /** Status reply: name and count = status D2, code = D0. */
    public static NamedMeasurement parseStatus(int[] reply) {
        verify(reply, 0x21);
        return new NamedMeasurement(listOf(reply), String.valueOf(reply[4]), String.valueOf(reply[2]), reply[4]);
    }

    /** Measured-object kind of a thermometer record; only one kind is known. */
    public static int parseObjectType(int b4, int b5) {
        return 1;
    }

    /** Power-off frame (0x50). */
    public static int[] buildResetCommand() {
        return command(0x50, 0, 0, 0, 0);
    }

    /** A request with the index as a little-endian word in D0..D1. */
    public static int[] buildRequest(byte cmd, int index) {
        return command(cmd & 0xFF, lowByte(index), highByte(index), 0, 0);
    }

    /** Strip type of a 4-bit test-type code. */
    public static StripType stripTypeOf(int testCode) {
        switch (testCode) {
            case 0:
                return StripType.General;
            case 6:
                return StripType.HEMATOCRIT;
            case 7:
                return StripType.KETONE;
            case 8:
                return StripType.UA;
            case 9:
                return StripType.CHOL;
            case 11:
                return StripType.HB;
            case 12:
                return StripType.LACTATE;
            case 13:
                return StripType.TG;
            default:
                return StripType.UNKNOWN;
        }
    }
}
