/*
 * Two dialog identifiers; the enum holds only the names.
 */
package cat.amb.parcandride.utils;

public enum DialogTypes {
    dialog_situation_stop2,
    dialog_situation_stop4
}
