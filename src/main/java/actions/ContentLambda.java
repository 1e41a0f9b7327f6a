/*
 * Supplies the composable bodies for several slots, picking one of six by the kind fixed at
 * construction and casting the payload to what that body needs. Each body follows the same
 * pattern: skip when the composer allows it, otherwise emit text or a button through the composer
 * passed in. Kind 0 expects a ShareContent, 1 a MainActivity, 2 an ActionHolder, 3 a composable
 * lambda, 4 a state holding an AndroidDiagnosticsSnapshot, and any other kind an AppEndpoint. A
 * mismatched payload fails with ClassCastException only when its body first runs.
 */
package actions;

import androidx.compose.material3.a3_2;
import androidx.compose.runtime.v1_2;

import app.dodo.dalnetro.ActionHolder;
import app.dodo.dalnetro.MainActions2;
import app.dodo.dalnetro.MainActivity;
import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.settings.KillSwitchStrings;
import app.dodo.dalnetro.settings.LanguageSettings;
import app.dodo.dalnetro.settings.NotificationsScreenKt;
import app.dodo.dalnetro.settings.SettingsColors;
import app.dodo.dalnetro.ui.ThemeColors;
import app.diagnostics.AndroidDiagnosticsSnapshot;
import app.layout.AppEndpoint;

import java.util.concurrent.ExecutorService;

public final class ContentLambda implements c3.e_2 {
   /**
    * Chooses the body in f; values 0 to 4 have their own case and every other value falls to the
    * default.
    */
   public final int kind;
   public final Object payload;
   public ContentLambda(int kind, Object payload) {
      this.kind = kind;
      this.payload = payload;
   }
   @Override
   public final Object f(Object rawComposer, Object rawChanged) {
      switch (this.kind) {
         case 0: {
            androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) rawComposer;
            int changed = ((Number) rawChanged).intValue();
            // Skip recomposition when nothing changed
            if ((changed & 3) == 2) {
               if (((androidx.compose.runtime.t) composer).B()) {
                  ((androidx.compose.runtime.t) composer).R();
                  return R2.p_2.a;
               }
            }
            String text = ((ShareContent) payload).url;
            long textColor = ThemeColors.getTextColor();
            long fontSize = e3.a_2.D(12);
            // Shows the share URL at 12 sp in the theme text color with a padding modifier; the
            // trailing ints are flag masks passed through as given.
            a3_2.b(text, androidx.compose.foundation.layout.c_2.B(androidx.compose.ui.q.a, 0.0f, 6, 0.0f, 0.0f, 13), textColor, fontSize, null, null, androidx.compose.ui.text.font.i_2.h, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3120, 0, 130992);
            return R2.p_2.a;
         }
         case 1: {
            androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) rawComposer;
            int changed = ((Number) rawChanged).intValue();
            MainActivity activity = (MainActivity) payload;
            if ((changed & 3) == 2) {
               if (((androidx.compose.runtime.t) composer).B()) {
                  ((androidx.compose.runtime.t) composer).R();
                  return R2.p_2.a;
               }
            }
            Object strings = KillSwitchStrings.INSTANCE;
            // The button label is looked up under the key done for the activity's current
            // language.
            String label = KillSwitchStrings.get(LanguageSettings.get(activity).language, "done");
            androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
            composerImpl.W(220211739);
            // i(activity) reports whether the activity differs from the one seen on the previous
            // composition, which forces a new handler below.
            boolean activityChanged = composerImpl.i(activity);
            Object remembered = composerImpl.L();
            // Remember the click handler, recreating it only when the activity changes
            if (activityChanged || remembered == androidx.compose.runtime.l_2.a) {
               remembered = new MainActions2(26, activity);
               composerImpl.g0(remembered);
            }
            c3.a_2 onClick = (c3.a_2) remembered;
            // Closes the group opened by W above; the two calls must stay paired or the composer's
            // group structure breaks.
            composerImpl.p(false);
            GeoUtils.ActionButton(label, onClick, false, 0L, composerImpl, 0, 12);
            return R2.p_2.a;
         }
         case 2: {
            androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) rawComposer;
            int changed = ((Number) rawChanged).intValue();
            if ((changed & 3) == 2) {
               if (((androidx.compose.runtime.t) composer).B()) {
                  ((androidx.compose.runtime.t) composer).R();
                  return R2.p_2.a;
               }
            }
            a3_2.b(((ActionHolder) payload).label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            return R2.p_2.a;
         }
         case 3: {
            androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) rawComposer;
            int changed = ((Number) rawChanged).intValue();
            if ((changed & 3) == 2) {
               if (((androidx.compose.runtime.t) composer).B()) {
                  ((androidx.compose.runtime.t) composer).R();
                  return R2.p_2.a;
               }
            }
            ((androidx.compose.runtime.internal.e_2) payload).f(composer, 6);
            return R2.p_2.a;
         }
         case 4: {
            androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) rawComposer;
            int changed = ((Number) rawChanged).intValue();
            if ((changed & 3) == 2) {
               if (((androidx.compose.runtime.t) composer).B()) {
                  ((androidx.compose.runtime.t) composer).R();
                  return R2.p_2.a;
               }
            }
            v1_2 state = (androidx.compose.runtime.n0_2) payload;
            ExecutorService executor = NotificationsScreenKt.executor;
            // Reading getValue inside the body ties it to the state, so the count shown refreshes
            // when a new snapshot is stored.
            String count = String.valueOf(((AndroidDiagnosticsSnapshot) state.getValue()).count);
            long textColor = SettingsColors.accent();
            long fontSize = e3.a_2.D(11);
            long lineHeight = e3.a_2.D(16);
            long letterSpacing = e3.a_2.C(0.5);
            // The count is drawn at 11 sp with a 16 sp line height and 0.5 letter spacing in the
            // settings accent color.
            a3_2.b(count, null, textColor, fontSize, null, androidx.compose.ui.text.font.v_2.j, null, letterSpacing, null, null, lineHeight, 0, false, 0, 0, null, null, composer, 12782592, 6, 129874);
            return R2.p_2.a;
         }
         default: {
            androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) rawComposer;
            int changed = ((Number) rawChanged).intValue();
            if ((changed & 3) == 2) {
               if (((androidx.compose.runtime.t) composer).B()) {
                  ((androidx.compose.runtime.t) composer).R();
                  return R2.p_2.a;
               }
            }
            // Shows the endpoint label with default text styling.
            a3_2.b(((AppEndpoint) payload).label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
            return R2.p_2.a;
         }
      }
   }
}
