/*
 * Checks the remote-input bridges that put text and key presses into the focused EditText. Each
 * test builds the activity and takes the view focused after setup as the input. It gives the
 * window focus and sets the shadow's current focus, because the bridges act only when both hold.
 * Results are read from the input's text or from the key events its listener saw.
 */
package ltd.ihoree.codesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RemoteInputTest
{
    /**
     * One code point written as two chars, used to check that edits never split a surrogate pair.
     */
    private static final String WAVE = "\uD83D\uDC4B";

    private final ActivityController<CodeskActivity> app = Robolectric.buildActivity(CodeskActivity.class).setup();
    private final EditText input = (EditText) app.get().getWindow().getDecorView().findFocus();

    @Before
    public void focusTheInput()
    {
        app.windowFocusChanged(true);
        shadowOf(app.get()).setCurrentFocus(input);
    }

    /**
     * The cursor position counts chars, not code points.
     */
    private void type(String text, int cursor)
    {
        input.setText(text);
        input.setSelection(cursor);
    }

    @Test
    public void commitPutsTextAtTheCursor()
    {
        type("ab", 1);
        assertTrue(CodeskActivity.commitRemoteText("x" + WAVE));
        assertEquals("ax" + WAVE + "b", input.getText().toString());
    }

    @Test
    public void deleteRemovesExactlyOneCharacterBeforeTheCursor()
    {
        // In "a", WAVE, "b" the pair occupies indices 1 and 2, so cursor 3 sits after it. A single
        // delete removes both halves, leaving "ab".
        type("a" + WAVE + "b", 3);
        assertTrue(CodeskActivity.deleteRemoteText());
        assertEquals("ab", input.getText().toString());
    }

    @Test
    public void enterSendsOneEnterPress()
    {
        List<Integer> actions = new ArrayList<>();
        // The listener returns false, so events continue to normal handling. It only records the
        // action of each Enter event.
        input.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER)
                actions.add(event.getAction());
            return false;
        });
        assertTrue(CodeskActivity.enterRemoteText());
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), actions);
    }

    @Test
    public void remoteKeyKeepsTheCallersModifiers()
    {
        type("", 0);
        assertTrue(CodeskActivity.sendRemoteKey(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON, true));
        // The meta state goes on both the down and the up event, so one shifted A press types "A".
        CodeskActivity.sendRemoteKey(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON, false);
        assertEquals("A", input.getText().toString());
    }

    @Test
    public void bridgesAnswerFalseAndChangeNothingWithoutATarget()
    {
        type("ab", 2);
        // null and empty text are refused before anything is inserted.
        assertFalse(CodeskActivity.commitRemoteText(null));
        assertFalse(CodeskActivity.commitRemoteText(""));

        // Focus moves to the decor view, which is not a text field, so every bridge declines.
        shadowOf(app.get()).setCurrentFocus(app.get().getWindow().getDecorView());
        assertFalse(CodeskActivity.commitRemoteText("x"));
        assertFalse(CodeskActivity.deleteRemoteText());
        assertFalse(CodeskActivity.enterRemoteText());
        assertFalse(CodeskActivity.sendRemoteKey(KeyEvent.KEYCODE_A, 0, true));

        shadowOf(app.get()).setCurrentFocus(input);
        // The input keeps focus but the window loses it, and the bridges decline again. The
        // unchanged text proves that no refused call edited the input.
        app.windowFocusChanged(false);
        assertFalse(CodeskActivity.commitRemoteText("x"));
        assertFalse(CodeskActivity.deleteRemoteText());
        assertFalse(CodeskActivity.enterRemoteText());
        assertFalse(CodeskActivity.sendRemoteKey(KeyEvent.KEYCODE_A, 0, true));
        assertEquals("ab", input.getText().toString());
    }
}
