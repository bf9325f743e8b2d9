package model;

/**
 * A telehealth site: its name and upload URL.
 */
public class LocaleEntry {

    public String name;
    public String url;

    public LocaleEntry() {
    }
}
