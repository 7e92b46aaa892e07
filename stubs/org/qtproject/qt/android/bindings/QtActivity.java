// Stand-in for Qt for Android's QtActivity, which no registry serves. Qt draws its own widgets;
// here the content is one focusable EditText standing for Qt's focused text input, whose
// connection hands key events to the view as Qt's does.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EditText input = new EditText(this) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs)
            {
                return new InputConnectionWrapper(super.onCreateInputConnection(outAttrs), true) {
                    @Override
                    public boolean sendKeyEvent(KeyEvent event)
                    {
                        // True when the view handled the event.
                        return dispatchKeyEvent(event);
                    }
                };
            }
        };
        input.setFocusableInTouchMode(true);
        setContentView(input);
        input.requestFocus();
    }
}
