/*
 * An EditText that calls an optional KeyboardCloseListener when back or enter is released before
 * the input method handles the key.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

        private KeyboardCloseListener onKeyboardCloseListener;

        /**
         * Only one listener is kept. A later call replaces it, and passing null turns the callback
         * off.
         */
        public void setOnKeyboardCloseListener(KeyboardCloseListener listener) {
            onKeyboardCloseListener = listener;
        }

        public CustomEditText(Context context) {
            super(context);
        }
        public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // onKeyPreIme sees keys before the keyboard consumes them. Only the up event of a press
            // calls the listener, so one press calls it once.
            if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP && onKeyboardCloseListener != null)
                onKeyboardCloseListener.onKeyboardClose();
            // The event always reaches the superclass after the listener runs, so the default key
            // handling is unchanged and the listener only observes it.
            return super.onKeyPreIme(keyCode, event);
        }

        public interface KeyboardCloseListener { void onKeyboardClose(); }

}
