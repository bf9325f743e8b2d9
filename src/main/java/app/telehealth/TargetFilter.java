/*
 * Four filter constants, All first, then Gen, AC and PC, with ordinals 0 to 3.
 */
package app.telehealth;

public enum TargetFilter {
    All,
    Gen,
    AC,
    PC
}
