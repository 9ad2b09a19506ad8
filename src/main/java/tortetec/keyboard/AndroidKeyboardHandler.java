package tortetec.keyboard;

import android.view.KeyEvent;

public class AndroidKeyboardHandler {
    private boolean isKeyboardShown = false;
    private long nativeHandle;
    private KeyboardVisibleHandler keyboardVisibleHandler;

    public AndroidKeyboardHandler(KeyboardVisibleHandler vk) {
        keyboardVisibleHandler = vk;
        onCreate();
    }

    public boolean GetKeyboardVisible()
    {
        return isKeyboardShown;
    }

    /**
     * One KEYCODE_DEL down event is sent for one delete request, so the native side sees one
     * deletion; the result is true if it was handled.
     */
    public boolean handleDeleteEvent(){
        return handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public boolean handleCharEvent(char c)
    {
        onKeyEventUnicodeCharNative(c);
        return true;
    }

    public boolean handleKeyEvent(KeyEvent event)
    {
        // Volume keys are rejected before anything else so the system still receives them and
        // changes the volume.
        boolean volumekey = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN;
        int c = event.getUnicodeChar();
        int key = event.getKeyCode();
        int action = event.getAction();

        // ignore the volume up/down keys.
        if(volumekey)
        {
            return false;
        }
        // Back, handed on at release by PISDVIEW.onKeyPreIme, closes the keyboard if it is showing
        // and clears the flag before notifying native code; otherwise it is reported as a plain
        // back press.
        if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK) {
            if(!isKeyboardShown) {
                // the back button is pressed (no keyboard visible)
                onKeyEventBack();
            }
            else
            {
                // the keyboard is visible
                keyboardVisibleHandler.stop_keyboard();
                isKeyboardShown = false;
                onKeyEventKeyboardBack();
            }
        }
        else if (action == KeyEvent.ACTION_DOWN) {
            // some keys (like dead keys) return a null
            //   character for the getUnicodeChar()
            // just because of that we check the key code of
            //   DEL or Enter and pass that over to native code
            if(c == 0 || key == KeyEvent.KEYCODE_ENTER) {
                // An unknown key code carries nothing useful, so it is not forwarded.
                if(key != KeyEvent.KEYCODE_UNKNOWN)
                    onKeyEventKeyCodeNative(key);
            }
            else {
                onKeyEventUnicodeCharNative(c);
            }
        }
        else if (action == KeyEvent.ACTION_MULTIPLE) {
            String characters = event.getCharacters();
            if(characters != null)
            {
                for (char ch : characters.toCharArray()) {
                    onKeyEventUnicodeCharNative(ch);
                }
            }
        }
        // Every non-volume event is reported as consumed, including key-up events that are
        // otherwise ignored.
        return true;
    }

    public void sendText(String text)
    {
        onSendTextNative(text);
    }

    public void HideKeyboard()
    {
        // The flag makes hide and show idempotent, so repeated calls do not reach the visibility
        // handler twice.
        if(isKeyboardShown)
        {
            keyboardVisibleHandler.hide_keyboard();
            isKeyboardShown = false;
        }
    }

    public void ShowKeyboard(float x, float y, float width, float height, String descrValue, String hintValue)
    {
        if(!isKeyboardShown)
        {
            keyboardVisibleHandler.show_keyboard(x, y, width, height,descrValue,hintValue);
            isKeyboardShown = true;
        }
    }

	private native void onSendTextNative(String text);

    private native void onCreate();

    private native void onKeyEventBack();

    private native void onKeyEventKeyboardBack();

    private native void onKeyEventUnicodeCharNative(int unicode_code_point);

    private native void onKeyEventKeyCodeNative(int key_code);
}
