/*
 * Callback told when login ends, with whether the user is logged in.
 */
package cat.amb.parcandride.interfaces;

public interface IResultLogin {
    void loginEnded(final Boolean isLogued);
}
