/*
 * Three period constants: Seven, Foruteen and Thirdty, with ordinals 0 to 2.
 */
package app.telehealth;

public enum PeriodOption {
    Seven,
    Foruteen,
    Thirdty
}
