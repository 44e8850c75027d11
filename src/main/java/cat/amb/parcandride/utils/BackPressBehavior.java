/*
 * Five named back-press handling modes; the enum holds no logic itself.
 */
package cat.amb.parcandride.utils;

public enum BackPressBehavior {
    STANDARD,
    DRAWER_THEN_DOUBLE_PRESS_TO_EXIT,
    DOUBLE_PRESS_TO_EXIT_ONLY,
    ALLOW_CUSTOM_OVERRIDE,
    DRAWER_THEN_STANDARD,
}
