package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import tortetec.keyboard.AndroidKeyboardHandler;
import tortetec.touch.AndroidGestureListener;

/** main's game screen: the engine's frame, touches and keys. */
public class GameScreenTest extends AppTest {
    private main game;
    private PISDVIEW view;

    @Before
    public void startGame() {
        game = start(main.class);
        // setContentView made the PISDVIEW the content's only child.
        view = (PISDVIEW) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    private int drawnPixel() {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        // Samples the centre pixel, which the drawn frame covers.
        return frame.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void viewSizesTheUiThroughTheEngineAndDrawsItsFrame() {
        // The logged call carries the view's laid-out width and height.
        assertTrue(engineCalls().contains("PISDResetOffsets(" + view.getWidth() + ", " + view.getHeight() + ")"));
        assertEquals(0xFF2E7D32, drawnPixel());
    }

    @Test
    @Config(qualifiers = "w240dp-h300dp-mdpi")
    public void smallViewStretchesTheUiToTheView() {
        // On this 240 by 300 dp mdpi screen, the view asks the engine to stretch the UI and turns
        // on bitmap filtering in its paint.
        assertTrue(engineCalls().contains("PISDSSettretchBitmap"));
        assertEquals(0xFF2E7D32, drawnPixel());
        assertTrue(((Paint) ReflectionHelpers.getField(view, "paint")).isFilterBitmap());
    }

    /**
     * Shared by all events of one gesture, because each event must carry the time of its
     * ACTION_DOWN.
     */
    private long down;

    private void touch(int action, float x, float y, long after) {
        // Advancing the clock before an event makes the gap between events real for the gesture
        // detector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
        long time = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            down = time;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private List<String> gesture() {
        // The extra second lets delayed callbacks, such as the confirmation of a single tap, fire
        // before the log is read and cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> calls = engineCalls();
        org.robolectric.shadows.ShadowLog.clear();
        return calls;
    }

    @Test
    public void gesturesReachTheEngineScaledToTheUi() {
        ((AndroidGestureListener) shadowOf(view).getOnTouchListener()).set_ui_scaling(2);
        org.robolectric.shadows.ShadowLog.clear();

        // With a scaling of 2, positions are doubled: a touch at (10, 20) reaches the engine as
        // (20.0, 40.0).
        touch(MotionEvent.ACTION_DOWN, 10, 20, 0);
        touch(MotionEvent.ACTION_UP, 10, 20, 50);
        assertEquals(Arrays.asList("OnTapBegin(20.0, 40.0)", "OnTapEnd", "OnTap(20.0, 40.0)"), gesture());

        touch(MotionEvent.ACTION_DOWN, 10, 20, 1000);
        touch(MotionEvent.ACTION_MOVE, 60, 20, 200);
        touch(MotionEvent.ACTION_MOVE, 70, 20, 200);
        touch(MotionEvent.ACTION_UP, 70, 20, 200);
        // Positions are scaled but deltas are not: the move from x 10 to 60 gives position 120.0
        // and delta 10 - 60 = -50.0, and the move from 60 to 70 gives -10.0.
        assertEquals(Arrays.asList("OnTapBegin(20.0, 40.0)", "OnDrag(120.0, 40.0, -50.0, 0.0, false)",
                "OnDrag(140.0, 40.0, -10.0, 0.0, false)", "OnTapEnd"), gesture());

        touch(MotionEvent.ACTION_DOWN, 10, 20, 1000);
        // Moves 10 ms apart make a fling, so the drag before the last call is at 200 × 2 = 400.0
        // and ends with true.
        touch(MotionEvent.ACTION_MOVE, 100, 20, 10);
        touch(MotionEvent.ACTION_UP, 200, 20, 10);
        List<String> fling = gesture();
        assertTrue(fling.toString(), fling.get(fling.size() - 2).startsWith("OnDrag(400.0, 40.0, ") && fling.get(fling.size() - 2).endsWith(", true)"));

        touch(MotionEvent.ACTION_DOWN, 10, 20, 1000);
        // Holding for 1000 ms without moving gives a long press at the scaled point.
        touch(MotionEvent.ACTION_MOVE, 10, 20, 1000);
        assertTrue(gesture().contains("OnLongPress(20.0, 40.0)"));
        touch(MotionEvent.ACTION_UP, 10, 20, 10);

        touch(MotionEvent.ACTION_DOWN, 10, 20, 1000);
        touch(MotionEvent.ACTION_UP, 10, 20, 20);
        // A second tap 50 ms after the first becomes a double tap, and no single tap is reported.
        touch(MotionEvent.ACTION_DOWN, 10, 20, 50);
        touch(MotionEvent.ACTION_UP, 10, 20, 20);
        List<String> doubleTap = gesture();
        assertTrue(doubleTap.contains("OnDoubleTap(20.0, 40.0)"));
        assertFalse(doubleTap.contains("OnTap(20.0, 40.0)"));
    }

    @Test
    public void keyboardShowsTypesDeletesAndClosesWithBack() {
        InputMethodManager input = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        AndroidKeyboardHandler keyboard = ReflectionHelpers.getField(view, "keyboardHandler");
        // Showing the keyboard is posted to the UI thread, so the looper is idled before the
        // check.
        keyboard.ShowKeyboard(0, 0, 100, 20, "name", "hint");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(input).isSoftInputVisible());

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ok", 0, 0));
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.deleteSurroundingText(1, 0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The volume key is not consumed, so it is left to the system.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A gives unicode 97, Enter gives keycode 66, and the text "ok" gives 111 and 107. The
        // input-connection deletion and the DEL key together add only one keycode 67.
        assertEquals(Arrays.asList("onKeyEventUnicodeCharNative(97)", "onKeyEventKeyCodeNative(66)",
                "onKeyEventUnicodeCharNative(111)", "onKeyEventUnicodeCharNative(107)", "onKeyEventKeyCodeNative(67)"),
                engineCalls().subList(engineCalls().size() - 5, engineCalls().size()));
        // handleDeleteEvent adds a second keycode 67 of its own.
        keyboard.handleDeleteEvent();
        assertEquals(Arrays.asList("onKeyEventUnicodeCharNative(107)", "onKeyEventKeyCodeNative(67)", "onKeyEventKeyCodeNative(67)"),
                engineCalls().subList(engineCalls().size() - 3, engineCalls().size()));

        // The first Back, with the keyboard up, hides it and reports a keyboard back.
        view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(input).isSoftInputVisible());
        assertTrue(engineCalls().contains("onKeyEventKeyboardBack"));

        // The second Back comes with the keyboard already hidden, so it reaches the engine as the
        // Android back button.
        view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(engineCalls().contains("PISDAndroidBackButtonPressed"));
    }
}
