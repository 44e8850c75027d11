/*
 * Four swipe values with lowercase names; no logic here.
 */
package cat.amb.parcandride.utils;

public enum SwipeDirection {
    all, left, right, none;
}
