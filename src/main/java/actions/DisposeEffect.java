/*
 * Undoes a registration when a() runs, choosing the undo step by kind. Most kinds remove argument
 * from a listener collection on target; others unregister component callbacks from the application
 * context, pass an observer to a lifecycle's f, or release a shared view hookup. target and
 * argument are stored as Object, so each kind relies on them having the exact types its branch
 * casts to, otherwise a ClassCastException is thrown.
 */
package actions;

import app.layout.CacheStore;
import app.layout.ChangeStore;

import android.content.Context;
import android.view.View;

import androidx.compose.foundation.layout.R0_2;
import androidx.compose.foundation.lazy.layout.B0_2;
import androidx.compose.runtime.O_2;
import androidx.compose.runtime.n0_2;

import app.dodo.dalnetro.geo.GeoManager;
import app.dodo.dalnetro.home.LifecycleStateObserver;
import app.dodo.dalnetro.home.CounterIncrementRunner;
import app.dodo.dalnetro.settings.ProviderObserver;
import app.dodo.dalnetro.settings.SettingsObserver;

import app.diagnostics.DiagnosticsManager;
import actions2.RemoteNotificationManager;
import ping2.ProbeTask;
import views.ViewAnimationSupport;
import views.ViewInsetsSupport;

import java.lang.reflect.Field;

public final class DisposeEffect implements O_2 {
   
   @Override
   public final void a() {
      switch(this.kind) {
      case 0: {
         final AssistantController controller = (AssistantController)this.target;
         final AssistantListener listener = (AssistantListener)this.argument;
         // Only argument is removed from the controller's listeners; other listeners stay
         // registered.
         controller.listeners.remove(listener);
         return;
      }
      case 1: {
         final androidx.compose.animation.core.N n = (androidx.compose.animation.core.N)this.target;
         final androidx.compose.animation.core.H_2 obj = (androidx.compose.animation.core.H_2)this.argument;
         n.a.j(obj);
         return;
      }
      case 2: {
         final androidx.compose.animation.core.A0_2 a2 = (androidx.compose.animation.core.A0_2)this.target;
         final androidx.compose.animation.core.A0_2 a3 = (androidx.compose.animation.core.A0_2)this.argument;
         a2.j.remove(a3);
         return;
      }
      case 3: {
         final androidx.compose.animation.core.A0_2 a4 = (androidx.compose.animation.core.A0_2)this.target;
         final androidx.compose.animation.core.q0_2 segment = (androidx.compose.animation.core.q0_2)this.argument;
         // The value read from segment.b may be null; then nothing is removed, otherwise the entry
         // data.c is taken out of a4.i.
         final androidx.compose.animation.core.p0_2 data = (androidx.compose.animation.core.p0_2)segment.b.getValue();
         if (data != null) {
            a4.i.remove(data.c);
         }
         return;
      }
      case 4: {
         final androidx.compose.animation.core.A0_2 a5 = (androidx.compose.animation.core.A0_2)this.target;
         final androidx.compose.animation.core.t0_2 child = (androidx.compose.animation.core.t0_2)this.argument;
         a5.i.remove(child);
         return;
      }
      case 5: {
         final R0_2 r0 = (R0_2)this.target;
         final View view = (View)this.argument;
         // A counter shared by several registrations: each dispose lowers it by one, and the
         // view's listener, callback and attach-state listener are cleared only when it reaches
         // zero. Example: t = 2 becomes 1 and nothing is cleared; the next dispose brings it to 0
         // and runs the cleanup.
         final int t = r0.t - 1;
         r0.t = t;
         if (t == 0) {
            final Field field = ViewAnimationSupport.cachedField;
            ViewInsetsSupport.setListener(view, null);
            ViewAnimationSupport.setCallback(view, null);
            view.removeOnAttachStateChangeListener(r0.u);
         }
         return;
      }
      case 6:
         ((B0_2)this.target).c.k(this.argument);
         return;
      case 7: {
         final n0_2 n2 = (n0_2)this.target;
         // Nothing happens when no value is stored. Otherwise a follow-up n_2 wrapping that value
         // is sent to the interaction source when one exists, and the stored value is set to null
         // either way, so a second call does nothing.
         final androidx.compose.foundation.interaction.o_2 interaction = (androidx.compose.foundation.interaction.o_2)n2.getValue();
         if (interaction != null) {
            final androidx.compose.foundation.interaction.n_2 followUp = new androidx.compose.foundation.interaction.n_2(interaction);
            final androidx.compose.foundation.interaction.l_2 interactionSource = (androidx.compose.foundation.interaction.l_2)this.argument;
            if (interactionSource != null) {
               ((androidx.compose.foundation.interaction.m_2)interactionSource).b(followUp);
            }
            n2.setValue(null);
         }
         return;
      }
      case 8:
         ((Context)this.target).getApplicationContext().unregisterComponentCallbacks((androidx.compose.ui.platform.d0_2)this.argument);
         return;
      case 9:
         ((Context)this.target).getApplicationContext().unregisterComponentCallbacks((androidx.compose.ui.platform.f0_2)this.argument);
         return;
      case 10:
         ((androidx.lifecycle.v_2)this.target).f((LifecycleStateObserver)this.argument);
         return;
      case 11: {
         final CacheStore store = (CacheStore)this.target;
         final GeoCacheUtils listener = (GeoCacheUtils)this.argument;
         store.listeners.remove(listener);
         return;
      }
      case 12: {
         final GeoManager manager = (GeoManager)this.target;
         final ProbeTask listener = (ProbeTask)this.argument;
         manager.listeners.remove(listener);
         return;
      }
      case 13: {
         final RemoteNotificationManager manager = (RemoteNotificationManager)this.target;
         final CounterIncrementRunner listener = (CounterIncrementRunner)this.argument;
         manager.listeners.remove(listener);
         return;
      }
      case 14: {
         final DiagnosticsManager manager = (DiagnosticsManager)this.target;
         final SettingsObserver listener = (SettingsObserver)this.argument;
         manager.listeners.remove(listener);
         return;
      }
      // Default covers kind 15 and every other value not listed above, so an unexpected kind is
      // treated as a ChangeStore removal and its casts may fail.
      default: {
         final ChangeStore store = (ChangeStore)this.target;
         final ProviderObserver listener = (ProviderObserver)this.argument;
         store.listeners.remove(listener);
         return;
      }
      }
   }
   
	/**
	 * Selects the branch in a(); set once in the constructor and never changed.
	 */
	public final int kind;
	public final Object target;
	public final Object argument;

	public DisposeEffect(final int kind, final Object target, final Object argument) {
		super();
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}
}
