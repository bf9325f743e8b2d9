package model;

/**
 * One row of the message table as the message screen shows it.
 */
public class MessageRecord {

    public long datetime;
    public String value;
    /** res_id */
    public int respond;
    public String url;
    public int sender;

    public MessageRecord() {
    }
}
