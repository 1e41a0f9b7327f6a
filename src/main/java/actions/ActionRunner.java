/*
 * Runs one small state change chosen by actionId against a single n0_2 holder when invoked with no
 * arguments. Most ids store a Boolean, some toggle the stored Boolean, two clear it to null, one
 * stores a string, and ids 0 and 1 read a Clock from the holder and invoke it. Id 23 schedules
 * another ActionRunner with id 24 on the same holder, so that write happens later through
 * NotificationsScreenKt.postOnMainThread.
 */
package actions;

import androidx.compose.runtime.MutableState;

import app.dodo.dalnetro.home.HomeComponents;
import app.dodo.dalnetro.settings.ConnectionCheckScreens;
import app.dodo.dalnetro.settings.NotificationsScreenKt;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;

public final class ActionRunner implements Function0 {
   
   @Override
   public final Object invoke() {
      switch(this.actionId) {
      // Ids not listed, above 28 or negative, store Boolean.FALSE.
      default: {
         final ExecutorService executor = NotificationsScreenKt.executor;
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      }
      case 28: {
         final ExecutorService executor = NotificationsScreenKt.executor;
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      }
      case 27: {
         final ExecutorService executor = NotificationsScreenKt.executor;
         // Toggling unboxes the stored value, so the holder must already hold a non-null Boolean;
         // false becomes true and true becomes false.
         this.stateHolder.setValue(!(boolean)this.stateHolder.getValue());
         break;
      }
      case 26: {
         final ExecutorService executor = NotificationsScreenKt.executor;
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      }
      case 25: {
         final ExecutorService executor = NotificationsScreenKt.executor;
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      }
      case 24:
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      case 23:
         // No state changes now; the new runner, when run by postOnMainThread, stores
         // Boolean.FALSE through case 24.
         NotificationsScreenKt.postOnMainThread(new ActionRunner(this.stateHolder, 24));
         break;
      case 22:
         // After this, ids 6 and 27 would throw NullPointerException on the same holder until a
         // Boolean is stored again.
         this.stateHolder.setValue(null);
         break;
      case 21:
         this.stateHolder.setValue(null);
         break;
      case 20:
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      case 19:
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      case 18:
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      case 17: {
         final ExecutorService executor = ConnectionCheckScreens.executor;
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      }
      case 16: {
         final ExecutorService executor2 = ConnectionCheckScreens.executor;
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      }
      case 15:
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      case 14:
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      case 13:
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      case 12:
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      case 11:
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      case 10:
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      case 9:
         // Ids 7, 8 and 9 go through HomeComponents.setFlag instead of writing the holder
         // directly.
         HomeComponents.setFlag(this.stateHolder, false);
         break;
      case 8:
         HomeComponents.setFlag(this.stateHolder, true);
         break;
      case 7:
         HomeComponents.setFlag(this.stateHolder, true);
         break;
      case 6:
         this.stateHolder.setValue(!(boolean)this.stateHolder.getValue());
         break;
      case 5: {
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      }
      case 4: {
         this.stateHolder.setValue(Boolean.FALSE);
         break;
      }
      case 3:
         this.stateHolder.setValue(Boolean.TRUE);
         break;
      case 2:
         // Stores a String, so this holder is not limited to Boolean values.
         this.stateHolder.setValue("custom_photo");
         break;
      case 1: {
         ((Function0)this.stateHolder.getValue()).invoke();
         break;
      }
      case 0: {
         ((Function0)this.stateHolder.getValue()).invoke();
         break;
      }
      }
      return Unit.INSTANCE;
   }
   
	/**
	 * Fixed at construction; one holder can be paired with several runners that differ only in
	 * this id.
	 */
	public final int actionId;
	public final MutableState stateHolder;

	public ActionRunner(final MutableState stateHolder, final int actionId) {
		super();
		this.actionId = actionId;
		this.stateHolder = stateHolder;
	}
}
