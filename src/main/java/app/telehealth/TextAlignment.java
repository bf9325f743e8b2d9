/*
 * Three alignment constants, Left, Center and Right, with ordinals 0 to 2.
 */
package app.telehealth;

public enum TextAlignment {
    Left,
    Center,
    Right
}
