/*
 * Declares two callbacks for an Android KeyEvent, onPreKeyEvent and onKeyEvent, each returning
 * true when it handled the event; it also extends p_2.
 */
package keys;

import android.view.KeyEvent;

import androidx.compose.ui.node.p_2;

public interface KeyEventHandler extends p_2 {
   
   /**
    * @return true if the key event was handled.
    */
   boolean onPreKeyEvent(KeyEvent keyEvent);
   
   /**
    * @return true if the key event was handled.
    */
   boolean onKeyEvent(KeyEvent keyEvent);
}
