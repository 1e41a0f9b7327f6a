/*
 * Adapts the two handler callbacks to optional function fields: each event is wrapped in a new
 * KeyEventWrapper and handed to the matching Function1, or reported unhandled when that field is
 * null.
 */
package keys;

import android.view.KeyEvent;

import androidx.compose.ui.s;

import functions.Function1;

public final class KeyEventNode extends s implements KeyEventHandler {
   
   public Function1/*<KeyEventWrapper,Boolean>*/ preKeyEventHandler;
   public Function1/*<KeyEventWrapper,Boolean>*/ keyEventHandler;
   
   @Override public final boolean onPreKeyEvent(final KeyEvent keyEvent) {
      final Function1/*<KeyEventWrapper,Boolean>*/ preKeyEventHandler = this.preKeyEventHandler;
      // The function's result is cast to Boolean and unboxed, so it must return a non-null
      // Boolean; the same holds for keyEventHandler below.
      return preKeyEventHandler != null ? (Boolean)preKeyEventHandler.invoke(new KeyEventWrapper(keyEvent)) : false;
   }
   
   @Override public final boolean onKeyEvent(final KeyEvent keyEvent) {
      final Function1/*<KeyEventWrapper,Boolean>*/ keyEventHandler = this.keyEventHandler;
      return keyEventHandler != null ? (Boolean)keyEventHandler.invoke(new KeyEventWrapper(keyEvent)) : false;
   }
}
