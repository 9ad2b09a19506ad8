/*
 * Checks how main, through ActivityBaseAndroid, routes activity results. A handler given with the
 * request code is called once and then dropped. Later results go through the generic handlers in
 * the order they were added, until one of them returns true.
 */
package ixtanix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evsavo.fmm2019.AppTest;
import com.evsavo.fmm2019.main;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** ActivityBaseAndroid, as main extends it: where each activity result goes. */
public class ActivityResultTest extends AppTest {
    private final List<String> handled = new ArrayList<>();

    /**
     * Records its name with the request code, then returns claims.
     */
    private ActivityResultHandler handler(final String name, final boolean claims) {
        return (code, result, data) -> {
            handled.add(name + " " + code);
            return claims;
        };
    }

    @Test
    public void resultsGoToTheirCodesHandlerOnceElseToTheGenericHandlers() {
        main game = start(main.class);
        Intent pick = new Intent(Intent.ACTION_PICK);
        game.startActivityForResult(pick, 7, handler("code", false));
        game.addResultHandler(handler("first", false));
        game.addResultHandler(handler("claimer", true));
        game.addResultHandler(handler("last", true));

        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(false, game.hasActivityResultHandler(7));
        game.startActivityForResult(pick, 7);
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent());

        // The second result skips the dropped code handler; claimer returns true, so last is never
        // called.
        assertEquals(List.of("code 7", "first 7", "claimer 7"), handled);
    }
}
