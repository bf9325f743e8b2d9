/*
 * Five upload status constants, with NoError third at ordinal 2.
 */
package app.telehealth;

public enum UploadStatus {
    UnknownURL,
    InvalidURL,
    NoError,
    NoInternet,
    NoUploadRecord
}
