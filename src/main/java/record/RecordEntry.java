package record;

/**
 * A record placed on a chart: the record and the position of its dot.
 */
public class RecordEntry {

    public RecordItem record;
    public float x;
    public float y;

    public RecordEntry() {
    }
}
