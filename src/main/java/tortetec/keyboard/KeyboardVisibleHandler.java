/*
 * Callbacks used to show, hide or stop the on-screen keyboard.
 */
package tortetec.keyboard;

public interface KeyboardVisibleHandler {
    void show_keyboard(float x, float y, float width, float height, String descrValue, String hintValue);
    void hide_keyboard();
    void stop_keyboard();
}
