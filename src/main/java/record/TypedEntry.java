package record;

/**
 * A record of m_type 7 or 8 (weight); no extra fields.
 */
public class TypedEntry extends RecordItem {

    public TypedEntry() {
    }
}
