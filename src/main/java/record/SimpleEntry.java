package record;

/**
 * A record of a kind without extra fields (m_type 2, 60, 61).
 */
public class SimpleEntry extends RecordItem {

    public SimpleEntry() {
    }
}
