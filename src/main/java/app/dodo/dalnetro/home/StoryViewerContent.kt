/*
 * Draws the story viewer as a composable body: invoke takes a composer and change flags and emits
 * one padded column. The column holds a header with a title and a close button, then either the
 * selected story or an empty-state panel. With a story, it adds one progress bar per entry in
 * stories, a row with the owner, expiry and position, a media box, the title and caption, and
 * previous and next buttons. Without a story, it shows the fetch status from loader and a refresh
 * button. The click actions built here are stored between passes and rebuilt only when the values
 * they capture change.
 */
package app.dodo.dalnetro.home

import app.layout.PatternState
import app.layout.CacheEntry
import app.layout.CacheStore
import app.layout.BlockManager
import app.layout.BrandingStrings
import app.common.Utils
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.rememberInteractionModifier
import actions.SwitchFunction2

import android.graphics.Bitmap

import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.material3.S1
import androidx.compose.material3.a3_2

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * invoke never assigns any of these values. A null story switches to the empty-state panel, and a
 * null profile switches the owner name to a fallback. coverBitmap, coverFile, isLoading and
 * mediaFailed are read through value. retrySignal, pendingState, listState and actions are only
 * handed on to the click actions.
 */
class StoryViewerContent(val story: PatternState?, val onClick: () -> Unit, val languageTag: String, val stories: List<PatternState>, val loader: CacheStore, val selectedId: String, val profile: CacheEntry?, val coverBitmap: androidx.compose.runtime.n0_2<Bitmap?>, val coverFile: androidx.compose.runtime.n0_2<File?>, val isLoading: androidx.compose.runtime.n0_2<Boolean>, val mediaFailed: androidx.compose.runtime.n0_2<Boolean>, val retrySignal: androidx.compose.runtime.l0_2, val pendingState: androidx.compose.runtime.n0_2<Any?>, val listState: androidx.compose.runtime.n0_2<Any?>, val actions: BlockManager) : Function2<Any?, Any?, Unit> {
    /**
     * composer is cast to androidx.compose.runtime.m_2 and later to t, and changed is cast to
     * Number. An argument of any other type makes a cast throw ClassCastException before anything
     * is emitted.
     */
    override fun invoke(composer: Any?, changed: Any?) {
        val rowAlignment = androidx.compose.ui.c_2.n;
        val typedComposer = composer as androidx.compose.runtime.m_2;
        val flags = (changed as Number).toInt();
        val alignCenter = androidx.compose.ui.c_2.i;
        val alignStart = androidx.compose.ui.c_2.q;
        val alignTop = androidx.compose.ui.c_2.r;
        val localEmpty = androidx.compose.runtime.l_2.a;
        // Only R() runs when the low two bits of changed equal 2 and B() returns true, and nothing
        // below is emitted. For example, changed = 6 gives 6 and 3 = 2, so the skip path is
        // checked, while changed = 5 gives 1 and always draws.
        if ((flags and 3) == 2 && (typedComposer as androidx.compose.runtime.t).B()) {
            typedComposer.R();
        } else {
            val modifier = androidx.compose.ui.q.a;
            val rootModifier = androidx.compose.foundation.layout.c_2.x(androidx.compose.foundation.layout.c_2.s(androidx.compose.foundation.layout.c_2.C(androidx.compose.foundation.s.g(androidx.compose.foundation.layout.H0_2.c, androidx.compose.ui.graphics.t.b, androidx.compose.ui.graphics.A_2.a))), 16f);
            val startArrangement = androidx.compose.foundation.layout.j_2.a;
            val columnSpacing = androidx.compose.foundation.layout.g(14f);
            // The fields are copied into locals, and the click actions below are built from these
            // locals.
            val story = this.story;
            val onClick = this.onClick;
            val languageTag = this.languageTag;
            val stories = this.stories;
            val loader = this.loader;
            val selectedId = this.selectedId;
            val profile = this.profile;
            val coverBitmap = this.coverBitmap;
            val coverFile = this.coverFile;
            val isLoading = this.isLoading;
            val mediaFailed = this.mediaFailed;
            val retrySignal = this.retrySignal;
            val pendingState = this.pendingState;
            val listState = this.listState;
            val actions = this.actions;
            // The outer column is set up with a spacing of 14f and the alignStart value. The 16f
            // step on rootModifier belongs to this outermost node only.
            val columnPolicy = androidx.compose.foundation.layout.A_2.a(columnSpacing, alignStart, typedComposer, 6);
            val composerImpl = typedComposer as androidx.compose.runtime.t;
            val rootKeyHash = composerImpl.P;
            val rootLocals = composerImpl.m();
            val rootMaterialized = androidx.compose.ui.a_2.c(composerImpl, rootModifier);
            val nodeConstructor = androidx.compose.ui.node.m_2.b;
            // Every layout node in this body takes the same steps. First it reads the policy, key
            // hash, locals and materialized modifier. Then it calls Z(), then l(constructor) when
            // O is true or j0() otherwise. Finally it applies the measure policy, locals, key hash
            // and modifier through b_2.w, in that order. The key-hash step goes through
            // Utils.updateCompositeKeyHash only when O is true or L() differs from the hash read
            // before Z().
            composerImpl.Z();
            if (composerImpl.O) {
                composerImpl.l(nodeConstructor);
            } else {
                composerImpl.j0();
            }
            val setMeasurePolicy = androidx.compose.ui.node.m_2.f;
            androidx.compose.runtime.b_2.w(composerImpl, setMeasurePolicy, columnPolicy);
            val setLocalMap = androidx.compose.ui.node.m_2.e;
            androidx.compose.runtime.b_2.w(composerImpl, setLocalMap, rootLocals);
            val setKeyHash = androidx.compose.ui.node.m_2.g;
            if (composerImpl.O || composerImpl.L() != rootKeyHash) {
                Utils.updateCompositeKeyHash(rootKeyHash, composerImpl, rootKeyHash, setKeyHash);
            }
            val setModifier = androidx.compose.ui.node.m_2.d;
            androidx.compose.runtime.b_2.w(composerImpl, setModifier, rootMaterialized);
            // Header: title and close button
            val fillWidth: FillElement = androidx.compose.foundation.layout.H0_2.a;
            // The header is a box built with fillWidth, so the title and the close button are
            // positioned inside the same full-width area by their own alignment values.
            val headerPolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.c, false);
            val headerKeyHash = composerImpl.P;
            val headerLocals = composerImpl.m();
            val headerMaterialized = androidx.compose.ui.a_2.c(composerImpl, fillWidth);
            composerImpl.Z();
            if (composerImpl.O) {
                composerImpl.l(nodeConstructor);
            } else {
                composerImpl.j0();
            }
            androidx.compose.runtime.b_2.w(composerImpl, setMeasurePolicy, headerPolicy);
            androidx.compose.runtime.b_2.w(composerImpl, setLocalMap, headerLocals);
            if (composerImpl.O || composerImpl.L() != headerKeyHash) {
                Utils.updateCompositeKeyHash(headerKeyHash, composerImpl, headerKeyHash, setKeyHash);
            }
            androidx.compose.runtime.b_2.w(composerImpl, setModifier, headerMaterialized);
            val boxScope = androidx.compose.foundation.layout.v_2.a;
            // The title text is looked up by language tag on every pass. It is drawn white at size
            // 17 with the alignCenter placement inside the header box.
            val viewerTitle = BrandingStrings.localize(languageTag, "viewerTitle");
            val white = androidx.compose.ui.graphics.t.c;
            val titleSize = e3.a_2.D(17);
            val titleWeight = androidx.compose.ui.text.font.v_2.l;
            a3_2.b(viewerTitle, boxScope.a(modifier, alignCenter), white, titleSize, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 200064, 0, 131024);
            // The pair's first part goes to the button's interaction slot, and the second is
            // chained onto the button's modifier. Each button in this body makes its own call, so
            // each one gets its own pair.
            val (closeInteraction, closePressModifier) = rememberInteractionModifier(null, composerImpl, 1);
            // onClick from the constructor is wired directly to the close button, and this is the
            // only use of onClick in invoke. HelpContentLambda gets index 1 here. The other
            // buttons use 2 for retry, 3 for load, 4 for previous, 5 for next and 6 for refresh.
            S1.f(onClick, boxScope.a(modifier, androidx.compose.ui.c_2.j).c(closePressModifier), false, null, null, null, null, null, closeInteraction, androidx.compose.runtime.internal.k_2.d(-1238817089, HelpContentLambda(languageTag, 1), composerImpl), composerImpl, 805306368, 252);
            composerImpl.p(true);
            // A non-null story picks the full viewer, and a null story falls through to the
            // empty-state panel. Both branches are closed by the single r() at the end of the
            // column.
            if (story != null) {
                composerImpl.W(1808904727);
                // barSpacing sets the gap between progress bars and is also the first argument
                // passed to Q1_2.b in the loading state. Changing it affects both places.
                val barSpacing = 4f;
                val progressPolicy = androidx.compose.foundation.layout.C0_2.a(androidx.compose.foundation.layout.g(barSpacing), rowAlignment, composerImpl, 6);
                val progressKeyHash = composerImpl.P;
                val progressLocals = composerImpl.m();
                val progressMaterialized = androidx.compose.ui.a_2.c(composerImpl, fillWidth);
                composerImpl.Z();
                if (composerImpl.O) {
                    composerImpl.l(nodeConstructor);
                } else {
                    composerImpl.j0();
                }
                androidx.compose.runtime.b_2.w(composerImpl, setMeasurePolicy, progressPolicy);
                androidx.compose.runtime.b_2.w(composerImpl, setLocalMap, progressLocals);
                if (composerImpl.O || composerImpl.L() != progressKeyHash) {
                    Utils.updateCompositeKeyHash(progressKeyHash, composerImpl, progressKeyHash, setKeyHash);
                }
                androidx.compose.runtime.b_2.w(composerImpl, setModifier, progressMaterialized);
                composerImpl.W(-1300101154);
                // One progress bar per story: current is opaque, others dimmed by state
                for (item in stories) {
                    val alpha: Float;
                    // For example, take stories A, B and C where B is current and selectedId has
                    // seen A. A gets 0.5, B gets 1.0 and C gets 0.2. Matching is by id, so a
                    // different object with the same id as story still counts as current.
                    if (item.id == story.id) {
                        alpha = 1.0F;
                    } else {
                        alpha = if (loader.isSeen(selectedId, item)) 0.5F else 0.2F;
                    }
                    // The test is on the constant 1.0 that LayoutWeightElement receives just
                    // below, so its error call is not reached with the present value.
                    if (!(1.0F > 0.0)) {
                        o.a_2.a("invalid weight; must be greater than zero");
                    }
                    // Every bar gets the same LayoutWeightElement(1.0F, true), so N bars share the
                    // row width equally after the 4f gaps, and only alpha differs between them. An
                    // empty stories list emits the row with no bars.
                    androidx.compose.foundation.layout.q.a(androidx.compose.foundation.s.g(androidx.compose.ui.draw.h_2.b(androidx.compose.foundation.layout.H0_2.c(LayoutWeightElement(1.0F, true), 3f), p.e_2.b(2f)), androidx.compose.ui.graphics.t.b(alpha, androidx.compose.ui.graphics.t.c), androidx.compose.ui.graphics.A_2.a), composerImpl, 0);
                }
                composerImpl.p(false);
                composerImpl.p(true);
                // Owner name, expiry time and position
                val infoRowModifier: FillElement = androidx.compose.foundation.layout.H0_2.a;
                val infoRowAlignment = androidx.compose.ui.c_2.o;
                // The info row uses infoRowAlignment for vertical placement. Its children are the
                // weighted text column followed by the position text.
                val infoRowPolicy = androidx.compose.foundation.layout.C0_2.a(androidx.compose.foundation.layout.j_2.a, infoRowAlignment, composerImpl, 48);
                val infoKeyHash = composerImpl.P;
                val infoLocals = composerImpl.m();
                val infoMaterialized = androidx.compose.ui.a_2.c(composerImpl, infoRowModifier);
                val infoNodeConstructor = androidx.compose.ui.node.m_2.b;
                composerImpl.Z();
                if (composerImpl.O) {
                    composerImpl.l(infoNodeConstructor);
                } else {
                    composerImpl.j0();
                }
                val infoSetMeasurePolicy = androidx.compose.ui.node.m_2.f;
                androidx.compose.runtime.b_2.w(composerImpl, infoSetMeasurePolicy, infoRowPolicy);
                val infoSetLocalMap = androidx.compose.ui.node.m_2.e;
                androidx.compose.runtime.b_2.w(composerImpl, infoSetLocalMap, infoLocals);
                val infoSetKeyHash = androidx.compose.ui.node.m_2.g;
                if (composerImpl.O || composerImpl.L() != infoKeyHash) {
                    Utils.updateCompositeKeyHash(infoKeyHash, composerImpl, infoKeyHash, infoSetKeyHash);
                }
                val infoSetModifier = androidx.compose.ui.node.m_2.d;
                androidx.compose.runtime.b_2.w(composerImpl, infoSetModifier, infoMaterialized);
                // weightValue is 1.0, so weightSign is 1 and the error branch is skipped. The same
                // weightSign is checked again before the weighted element between the navigation
                // buttons, so both checks depend on this one value.
                val weightValue = 1.0;
                val weightSign = if (weightValue > 0.0) 1 else if (weightValue == 0.0) 0 else -1;
                if (weightSign <= 0) {
                    o.a_2.a("invalid weight; must be greater than zero");
                }
                // With weight 1.0 and fill true, the text column takes the row width left after
                // the unweighted position text that follows it. A long owner name therefore cannot
                // push the counter out of the row.
                val textColumnWeight = LayoutWeightElement(1.0F, true);
                val textColumnPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.c, alignStart, composerImpl, 0);
                val textColumnKeyHash = composerImpl.P;
                val textColumnLocals = composerImpl.m();
                val textColumnMaterialized = androidx.compose.ui.a_2.c(composerImpl, textColumnWeight);
                composerImpl.Z();
                if (composerImpl.O) {
                    composerImpl.l(infoNodeConstructor);
                } else {
                    composerImpl.j0();
                }
                androidx.compose.runtime.b_2.w(composerImpl, infoSetMeasurePolicy, textColumnPolicy);
                androidx.compose.runtime.b_2.w(composerImpl, infoSetLocalMap, textColumnLocals);
                if (composerImpl.O || composerImpl.L() != textColumnKeyHash) {
                    Utils.updateCompositeKeyHash(textColumnKeyHash, composerImpl, textColumnKeyHash, infoSetKeyHash);
                }
                androidx.compose.runtime.b_2.w(composerImpl, infoSetModifier, textColumnMaterialized);
                // The name falls back to a fixed default when profile, its info or the name is
                // null. An empty name string is kept as it is.
                val ownerName: String = profile?.info?.name ?: "Nimbus";
                val colorConstant = androidx.compose.ui.graphics.t.h;
                val ownerColor = androidx.compose.ui.graphics.A_2.p();
                val ownerSize = e3.a_2.D(17);
                val ownerWeight = androidx.compose.ui.text.font.v_2.f;
                a3_2.b(ownerName, null, ownerColor, ownerSize, null, M1.b_2.w(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 200064, 0, 131026);
                // The label from joinPath, a single space and the formatted time are joined
                // through Utils.concat. The result is drawn at size 12 with 0.7 alpha.
                val untilLabel = joinPath(languageTag, "until");
                // expiresAt is turned into epoch milliseconds and then into an Instant. That
                // Instant is formatted as a SHORT localized time in the locale built from
                // languageTag and in the device's default zone. For example, an expiry at 17:30
                // UTC is shown as 18:30 in a UTC+1 zone, in that locale's short style. Only the
                // time of day is shown, with no date.
                val expiryMillis = story.expiresAt.toEpochMillis();
                val expiryTime = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.forLanguageTag(languageTag)).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(expiryMillis));
                a3_2.b(Utils.concat(untilLabel, " ", expiryTime), null, androidx.compose.ui.graphics.t.b(0.7F, androidx.compose.ui.graphics.A_2.p()), e3.a_2.D(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058);
                composerImpl.r();
                // One-based position of the current story; 0 when it is not in the list
                val position = stories.indexOfFirst { it.id == story.id } + 1;
                // For example, with three stories and the current one second, indexOfFirst gives
                // 1, so the text reads 2 / 3. If the current story is missing from the list, the
                // text reads 0 / 3.
                val positionText = "$position / ${stories.size}";
                val positionColorConstant = androidx.compose.ui.graphics.t.h;
                val positionColor = androidx.compose.ui.graphics.A_2.p();
                val positionSize = e3.a_2.D(12);
                val positionWeight = androidx.compose.ui.text.font.v_2.f;
                a3_2.b(positionText, null, positionColor, positionSize, null, M1.b_2.u(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 200064, 0, 131026);
                composerImpl.r();
                // Media area
                val contentModifier: androidx.compose.ui.t = androidx.compose.ui.q.a;
                val mediaWidth = androidx.compose.foundation.layout.H0_2.b(contentModifier);
                if (!(1.0F > 0.0)) {
                    o.a_2.a("invalid weight; must be greater than zero");
                }
                // The media box gets LayoutWeightElement(1.0F, false). It takes a share of the
                // column's free height but is not forced to fill it, so the other steps in this
                // modifier chain still shape it.
                val mediaShapeModifier = androidx.compose.ui.draw.h_2.b(androidx.compose.foundation.layout.c_2.i(mediaWidth.c(LayoutWeightElement(1.0F, false)), 0.5625F), p.e_2.b(22f));
                val mediaBackground = androidx.compose.foundation.s.h(androidx.compose.ui.graphics.t.b(0.05F, androidx.compose.ui.graphics.A_2.p()), mediaShapeModifier);
                composerImpl.W(1859504371);
                // SwitchFunction2(14, story) becomes the semantics block of the media box. It is
                // rebuilt only when g(story) reports a change or L() returns localEmpty. While the
                // story stays the same, the stored object is reused across passes.
                val storyChanged = composerImpl.g(story);
                var semanticsAction = composerImpl.L();
                if (storyChanged || semanticsAction === localEmpty) {
                    semanticsAction = SwitchFunction2(14, story);
                    composerImpl.g0(semanticsAction);
                }
                val semanticsProperties = semanticsAction as Function1<Any?, Unit>;
                composerImpl.s();
                val mediaModifier = androidx.compose.ui.semantics.m_2.b(mediaBackground, semanticsProperties);
                val mediaPolicy = androidx.compose.foundation.layout.q.d(alignCenter, false);
                // From this node on, each block gets its key hash from b_2.n, its locals from x()
                // and its check from A(), where the blocks above use P, m() and O. The order of
                // steps is unchanged.
                val mediaKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                val mediaLocals = composerImpl.x();
                val mediaMaterialized = androidx.compose.ui.a_2.c(composerImpl, mediaModifier);
                val mediaConstructor = androidx.compose.ui.node.m_2.a();
                composerImpl.Z();
                if (composerImpl.A()) {
                    composerImpl.l(mediaConstructor);
                } else {
                    composerImpl.j0();
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), mediaPolicy);
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), mediaLocals);
                val mediaSetKeyHash = androidx.compose.ui.node.m_2.b();
                if (composerImpl.A() || composerImpl.L() != mediaKeyHash) {
                    Utils.updateCompositeKeyHash(mediaKeyHash, composerImpl, mediaKeyHash, mediaSetKeyHash);
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), mediaMaterialized);
                // Both values are read once, so one pass works with a single snapshot. The
                // branches are tried in order: bitmap, file, loading, failure, placeholder. A
                // bitmap therefore wins even while isLoading or mediaFailed is true, and a file
                // wins over the loading state.
                val bitmap = coverBitmap.value;
                val file = coverFile.value;
                if (bitmap != null) {
                    composerImpl.W(-1646988329);
                    val imageBitmap = androidx.compose.ui.graphics.e_2(bitmap);
                    val crop = androidx.compose.ui.layout.i_2.b;
                    val fillSize: FillElement = androidx.compose.foundation.layout.H0_2.c;
                    contentModifier.c(fillSize);
                    // The bitmap is drawn with the fillSize modifier and the crop value, so it is
                    // sized from the media box rather than from the bitmap's own dimensions.
                    androidx.compose.foundation.s.d(imageBitmap, null, fillSize, crop, composerImpl, 25008, 232);
                    composerImpl.s();
                } else if (file != null) {
                    composerImpl.W(-1300049442);
                    // A file with no decoded bitmap is handed to FileMediaView, which renders it
                    // inside the same media box.
                    FileMediaView(file, composerImpl, 0);
                    composerImpl.s();
                } else if (isLoading.value) {
                    composerImpl.W(-1300047261);
                    val statusPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.c, alignTop, composerImpl, 48);
                    val statusKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                    val statusLocals = composerImpl.x();
                    val statusMaterialized = androidx.compose.ui.a_2.c(composerImpl, contentModifier);
                    val statusConstructor = androidx.compose.ui.node.m_2.a();
                    composerImpl.Z();
                    if (composerImpl.A()) {
                        composerImpl.l(statusConstructor);
                    } else {
                        composerImpl.j0();
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), statusPolicy);
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), statusLocals);
                    val statusSetKeyHash = androidx.compose.ui.node.m_2.b();
                    if (composerImpl.A() || composerImpl.L() != statusKeyHash) {
                        Utils.updateCompositeKeyHash(statusKeyHash, composerImpl, statusKeyHash, statusSetKeyHash);
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), statusMaterialized);
                    val spinnerModifier = androidx.compose.foundation.layout.H0_2.i(contentModifier, 52f);
                    androidx.compose.material3.Q1_2.b(barSpacing, 0, 438, 24, androidx.compose.ui.graphics.A_2.p(), 0L, composerImpl, spinnerModifier);
                    androidx.compose.foundation.layout.c_2.g(composerImpl, androidx.compose.foundation.layout.H0_2.c(contentModifier, 12f));
                    a3_2.b(joinPath(languageTag, "loadingStory"), null, androidx.compose.ui.graphics.t.b(0.75F, androidx.compose.ui.graphics.A_2.p()), e3.a_2.D(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058);
                    composerImpl.r();
                    composerImpl.s();
                } else if (mediaFailed.value) {
                    // The failure state is reached only when there is no bitmap or file and
                    // isLoading is false. It stacks the icon, the mediaFailed text and a retry
                    // button, with a 12f spacer between each.
                    composerImpl.W(-1646339623);
                    val statusPadding = androidx.compose.foundation.layout.c_2.x(contentModifier, 20f);
                    val statusPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.c, alignTop, composerImpl, 48);
                    val statusKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                    val statusLocals = composerImpl.x();
                    val statusMaterialized = androidx.compose.ui.a_2.c(composerImpl, statusPadding);
                    val statusConstructor = androidx.compose.ui.node.m_2.a();
                    composerImpl.Z();
                    if (composerImpl.A()) {
                        composerImpl.l(statusConstructor);
                    } else {
                        composerImpl.j0();
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), statusPolicy);
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), statusLocals);
                    val statusSetKeyHash = androidx.compose.ui.node.m_2.b();
                    if (composerImpl.A() || composerImpl.L() != statusKeyHash) {
                        Utils.updateCompositeKeyHash(statusKeyHash, composerImpl, statusKeyHash, statusSetKeyHash);
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), statusMaterialized);
                    // Icon is built once and cached
                    var syncProblemIcon = v.d_2.i;
                    if (syncProblemIcon == null) {
                        // The path is built only when v.d_2.i is null, and the result is written
                        // back there. That field is read and written without an instance, so every
                        // viewer reuses the first vector built. The path data is passed through as
                        // given to the builder with one fill brush.
                        val iconBuilder = androidx.compose.ui.graphics.vector.e_2("Rounded.SyncProblem", false);
                        val defaultFillType = androidx.compose.ui.graphics.vector.E_2.a;
                        val fill = androidx.compose.ui.graphics.W_2(androidx.compose.ui.graphics.t.b);
                        val iconPath = androidx.compose.runtime.u.b(3.0F, 12.0F);
                        iconPath.g(0.0F, 2.21F, 0.91F, 4.2F, 2.36F, 5.64F);
                        iconPath.t(-1.51F, 1.51F);
                        iconPath.g(-0.31F, 0.31F, -0.09F, 0.85F, 0.36F, 0.85F);
                        iconPath.s(8.5F, 20.0F);
                        iconPath.g(0.28F, 0.0F, 0.5F, -0.22F, 0.5F, -0.5F);
                        iconPath.J(-4.29F);
                        iconPath.g(0.0F, -0.45F, -0.54F, -0.67F, -0.85F, -0.35F);
                        iconPath.t(-1.39F, 1.39F);
                        iconPath.e(5.68F, 15.15F, 5.0F, 13.66F, 5.0F, 12.0F);
                        iconPath.g(0.0F, -2.39F, 1.4F, -4.46F, 3.43F, -5.42F);
                        iconPath.g(0.34F, -0.16F, 0.57F, -0.47F, 0.57F, -0.84F);
                        iconPath.J(-0.19F);
                        iconPath.g(0.0F, -0.68F, -0.71F, -1.11F, -1.32F, -0.82F);
                        iconPath.e(4.92F, 5.99F, 3.0F, 8.77F, 3.0F, 12.0F);
                        iconPath.d();
                        iconPath.y(11.0F, 17.0F);
                        iconPath.q(2.0F);
                        iconPath.J(-2.0F);
                        iconPath.q(-2.0F);
                        iconPath.J(2.0F);
                        iconPath.d();
                        iconPath.y(19.79F, 4.0F);
                        iconPath.s(15.5F, 4.0F);
                        iconPath.g(-0.28F, 0.0F, -0.5F, 0.22F, -0.5F, 0.5F);
                        iconPath.J(4.29F);
                        iconPath.g(0.0F, 0.45F, 0.54F, 0.67F, 0.85F, 0.35F);
                        iconPath.t(1.39F, -1.39F);
                        iconPath.e(18.32F, 8.85F, 19.0F, 10.34F, 19.0F, 12.0F);
                        iconPath.g(0.0F, 2.39F, -1.4F, 4.46F, -3.43F, 5.42F);
                        iconPath.g(-0.34F, 0.16F, -0.57F, 0.47F, -0.57F, 0.84F);
                        iconPath.J(0.18F);
                        iconPath.g(0.0F, 0.68F, 0.71F, 1.11F, 1.32F, 0.82F);
                        iconPath.e(19.08F, 18.01F, 21.0F, 15.23F, 21.0F, 12.0F);
                        iconPath.g(0.0F, -2.21F, -0.91F, -4.2F, -2.36F, -5.64F);
                        iconPath.t(1.51F, -1.51F);
                        iconPath.g(0.31F, -0.31F, 0.09F, -0.85F, -0.36F, -0.85F);
                        iconPath.d();
                        iconPath.y(12.0F, 13.0F);
                        iconPath.g(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F);
                        iconPath.s(13.0F, 8.0F);
                        iconPath.g(0.0F, -0.55F, -0.45F, -1.0F, -1.0F, -1.0F);
                        iconPath.D(-1.0F, 0.45F, -1.0F, 1.0F);
                        iconPath.J(4.0F);
                        iconPath.g(0.0F, 0.55F, 0.45F, 1.0F, 1.0F, 1.0F);
                        iconPath.d();
                        androidx.compose.ui.graphics.vector.e_2.a(iconBuilder, iconPath.f, 0, fill);
                        syncProblemIcon = iconBuilder.b();
                        v.d_2.i = syncProblemIcon;
                    }
                    val iconTint = androidx.compose.ui.graphics.A_2.p();
                    // The icon is given size 36f and the tint from A_2.p(), with no description
                    // text.
                    androidx.compose.material3.S_2.b(syncProblemIcon, null, androidx.compose.foundation.layout.H0_2.i(contentModifier, 36f), iconTint, composerImpl, 3504, 0);
                    val statusSpacing = 12f;
                    androidx.compose.foundation.layout.c_2.g(composerImpl, androidx.compose.foundation.layout.H0_2.c(contentModifier, statusSpacing));
                    a3_2.b(joinPath(languageTag, "mediaFailed"), null, androidx.compose.ui.graphics.A_2.p(), e3.a_2.D(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058);
                    androidx.compose.foundation.layout.c_2.g(composerImpl, androidx.compose.foundation.layout.H0_2.c(contentModifier, statusSpacing));
                    val (retryInteraction, retryPressModifier) = rememberInteractionModifier(null, composerImpl, 1);
                    composerImpl.W(629926616);
                    // Unlike the navigation actions, this action has no input check. It is built
                    // only when L() returns localEmpty and is reused afterwards, even if a new
                    // retrySignal is passed in on a later pass.
                    var retryAction = composerImpl.L();
                    if (retryAction === localEmpty) {
                        // Retry and load both wrap retrySignal in KeyMatchResult and differ only
                        // in the last argument: 0 here, and 1 for the load button.
                        retryAction = KeyMatchResult(retrySignal, 0);
                        composerImpl.g0(retryAction);
                    }
                    val onRetry = retryAction as () -> Unit;
                    composerImpl.s();
                    S1.d(onRetry, retryPressModifier, false, null, null, null, null, null, retryInteraction, androidx.compose.runtime.internal.k_2.d(-18935516, HelpContentLambda(languageTag, 2), composerImpl), composerImpl, 805306374, 252);
                    composerImpl.r();
                    composerImpl.s();
                } else {
                    // This branch is reached when there is no bitmap or file, isLoading is false
                    // and mediaFailed is false. It shows a placeholder icon at 0.5 alpha and a
                    // load button.
                    composerImpl.W(-1300006188);
                    val statusPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.c, alignTop, composerImpl, 48);
                    val statusKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                    val statusLocals = composerImpl.x();
                    val statusMaterialized = androidx.compose.ui.a_2.c(composerImpl, contentModifier);
                    val statusConstructor = androidx.compose.ui.node.m_2.a();
                    composerImpl.Z();
                    if (composerImpl.A()) {
                        composerImpl.l(statusConstructor);
                    } else {
                        composerImpl.j0();
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), statusPolicy);
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), statusLocals);
                    val statusSetKeyHash = androidx.compose.ui.node.m_2.b();
                    if (composerImpl.A() || composerImpl.L() != statusKeyHash) {
                        Utils.updateCompositeKeyHash(statusKeyHash, composerImpl, statusKeyHash, statusSetKeyHash);
                    }
                    androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), statusMaterialized);
                    val placeholderIcon = v.e_2.e();
                    val placeholderTint = androidx.compose.ui.graphics.t.b(0.5F, androidx.compose.ui.graphics.A_2.p());
                    androidx.compose.material3.S_2.b(placeholderIcon, null, androidx.compose.foundation.layout.H0_2.i(contentModifier, 36f), placeholderTint, composerImpl, 3504, 0);
                    androidx.compose.foundation.layout.c_2.g(composerImpl, androidx.compose.foundation.layout.H0_2.c(contentModifier, 12f));
                    val (loadInteraction, loadPressModifier) = rememberInteractionModifier(null, composerImpl, 1);
                    composerImpl.W(629948568);
                    var loadAction = composerImpl.L();
                    if (loadAction === localEmpty) {
                        // The load action is stored on first use in the same way as retry and is
                        // not rebuilt when retrySignal changes.
                        loadAction = KeyMatchResult(retrySignal, 1);
                        composerImpl.g0(loadAction);
                    }
                    val onLoad = loadAction as () -> Unit;
                    composerImpl.s();
                    S1.d(onLoad, loadPressModifier, false, null, null, null, null, null, loadInteraction, androidx.compose.runtime.internal.k_2.d(2042998662, HelpContentLambda(languageTag, 3), composerImpl), composerImpl, 805306374, 252);
                    composerImpl.r();
                    composerImpl.s();
                }
                composerImpl.r();
                // Story title and caption
                val captionWidth = androidx.compose.foundation.layout.H0_2.b(contentModifier);
                // The caption column spans the full width through captionWidth. It holds the
                // title, an optional caption and an optional failure line, with the 8f setting
                // between them.
                val captionPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.g(8f), alignStart, composerImpl, 6);
                val captionKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                val captionLocals = composerImpl.x();
                val captionMaterialized = androidx.compose.ui.a_2.c(composerImpl, captionWidth);
                val captionConstructor = androidx.compose.ui.node.m_2.a();
                composerImpl.Z();
                if (composerImpl.A()) {
                    composerImpl.l(captionConstructor);
                } else {
                    composerImpl.j0();
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), captionPolicy);
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), captionLocals);
                val captionSetKeyHash = androidx.compose.ui.node.m_2.b();
                if (composerImpl.A() || composerImpl.L() != captionKeyHash) {
                    Utils.updateCompositeKeyHash(captionKeyHash, composerImpl, captionKeyHash, captionSetKeyHash);
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), captionMaterialized);
                a3_2.b(story.title, null, androidx.compose.ui.graphics.A_2.p(), e3.a_2.D(17), null, M1.b_2.w(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 200064, 0, 131026);
                composerImpl.W(-1299980330);
                // The caption node is emitted only when the caption has at least one character. An
                // empty caption leaves just the title, plus the failure line when it applies.
                if (story.caption.length > 0) {
                    a3_2.b(story.caption, null, androidx.compose.ui.graphics.A_2.p(), e3.a_2.D(15), null, null, null, 0L, null, null, 0L, 0, false, 6, 0, null, null, composerImpl, 3456, 3072, 122866);
                }
                composerImpl.s();
                composerImpl.W(-1299976360);
                // This failure line depends only on mediaFailed, not on which media branch ran. It
                // also appears under the caption while a cover bitmap or file is shown.
                if (mediaFailed.value) {
                    a3_2.b(joinPath(languageTag, "mediaFailed"), null, ThemeColors.errorColor(), e3.a_2.D(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058);
                }
                composerImpl.s();
                composerImpl.r();
                // Previous / next navigation
                val navWidth = androidx.compose.foundation.layout.H0_2.b(contentModifier);
                val navPolicy = androidx.compose.foundation.layout.C0_2.a(androidx.compose.foundation.layout.j_2.a, rowAlignment, composerImpl, 0);
                val navKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                val navLocals = composerImpl.x();
                val navMaterialized = androidx.compose.ui.a_2.c(composerImpl, navWidth);
                val navConstructor = androidx.compose.ui.node.m_2.a();
                composerImpl.Z();
                if (composerImpl.A()) {
                    composerImpl.l(navConstructor);
                } else {
                    composerImpl.j0();
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), navPolicy);
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), navLocals);
                val navSetKeyHash = androidx.compose.ui.node.m_2.b();
                if (composerImpl.A() || composerImpl.L() != navKeyHash) {
                    Utils.updateCompositeKeyHash(navKeyHash, composerImpl, navKeyHash, navSetKeyHash);
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), navMaterialized);
                val (previousInteraction, previousPressModifier) = rememberInteractionModifier(null, composerImpl, 1);
                // hasPrevious is false only when the current story's id matches the first entry.
                // With an empty list, firstOrNull gives null, the comparison is true, and previous
                // is passed true.
                val hasPrevious = stories.firstOrNull()?.id != story.id;
                composerImpl.W(-1299965859);
                // or is used instead of ||, so both i(stories) and g(story) run on every pass. A
                // new ListUpdateRunner is built when either one reports a change or nothing is
                // stored yet.
                val previousInputsChanged = composerImpl.i(stories) or composerImpl.g(story);
                var previousAction = composerImpl.L();
                if (previousInputsChanged || previousAction === localEmpty) {
                    // The same ListUpdateRunner type serves both buttons, with last argument 0
                    // here and 1 for next. It captures stories, story, both cover states,
                    // pendingState and listState, so a stale list or story is never kept in the
                    // stored action.
                    previousAction = ListUpdateRunner(stories, story, coverBitmap, coverFile, pendingState, listState, 0);
                    composerImpl.g0(previousAction);
                }
                val onPrevious = previousAction as () -> Unit;
                composerImpl.s();
                S1.d(onPrevious, previousPressModifier, hasPrevious, null, null, null, null, null, previousInteraction, androidx.compose.runtime.internal.k_2.d(-36743579, HelpContentLambda(languageTag, 4), composerImpl), composerImpl, 805306368, 248);
                if (weightSign <= 0) {
                    o.a_2.a("invalid weight; must be greater than zero");
                }
                // The element given LayoutWeightElement(1.0F, true) takes all free width in the
                // row, so previous sits at the start and next at the end.
                androidx.compose.foundation.layout.c_2.g(composerImpl, LayoutWeightElement(1.0F, true));
                val (nextInteraction, nextPressModifier) = rememberInteractionModifier(null, composerImpl, 1);
                // For example, with stories A, B and C: when C is current, lastOrNull is C, so
                // hasNext is false; when B is current, hasNext is true.
                val hasNext = stories.lastOrNull()?.id != story.id;
                composerImpl.W(-1299949508);
                val nextInputsChanged = composerImpl.i(stories) or composerImpl.g(story);
                var nextAction = composerImpl.L();
                if (nextInputsChanged || nextAction === localEmpty) {
                    nextAction = ListUpdateRunner(stories, story, coverBitmap, coverFile, pendingState, listState, 1);
                    composerImpl.g0(nextAction);
                }
                val onNext = nextAction as () -> Unit;
                composerImpl.s();
                S1.d(onNext, nextPressModifier, hasNext, null, null, null, null, null, nextInteraction, androidx.compose.runtime.internal.k_2.d(-1612873380, HelpContentLambda(languageTag, 5), composerImpl), composerImpl, 805306368, 248);
                composerImpl.r();
                composerImpl.s();
            } else {
                // No story selected: status text and refresh button
                composerImpl.W(1813921302);
                // The empty-state column sits between the two calls that take D_2.a(), one before
                // it and one after it.
                androidx.compose.foundation.layout.c_2.g(composerImpl, androidx.compose.foundation.layout.D_2.a());
                val emptyWidth = androidx.compose.foundation.layout.H0_2.b(modifier);
                val emptyPolicy = androidx.compose.foundation.layout.A_2.a(androidx.compose.foundation.layout.j_2.g(10f), alignTop, composerImpl, 54);
                val emptyKeyHash = androidx.compose.runtime.b_2.n(composerImpl);
                val emptyLocals = composerImpl.x();
                val emptyMaterialized = androidx.compose.ui.a_2.c(composerImpl, emptyWidth);
                val emptyConstructor = androidx.compose.ui.node.m_2.a();
                composerImpl.Z();
                if (composerImpl.A()) {
                    composerImpl.l(emptyConstructor);
                } else {
                    composerImpl.j0();
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.c(), emptyPolicy);
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.e(), emptyLocals);
                val emptySetKeyHash = androidx.compose.ui.node.m_2.b();
                if (composerImpl.A() || composerImpl.L() != emptyKeyHash) {
                    Utils.updateCompositeKeyHash(emptyKeyHash, composerImpl, emptyKeyHash, emptySetKeyHash);
                }
                androidx.compose.runtime.b_2.w(composerImpl, androidx.compose.ui.node.m_2.d(), emptyMaterialized);
                val emptyIcon = v.a_2.e();
                val emptyTint = androidx.compose.ui.graphics.A_2.p();
                androidx.compose.material3.S_2.b(emptyIcon, null, androidx.compose.foundation.layout.H0_2.i(modifier, 36f), emptyTint, composerImpl, 3504, 0);
                // loader.lock is held only while activeFetches is checked. The key is fetching
                // when any fetch is active and none otherwise, and it chooses the status text
                // passed to joinPath below.
                val statusKey: String = synchronized(loader.lock) {
                    if (loader.activeFetches.isNotEmpty()) "fetching" else "none"
                };
                a3_2.b(joinPath(languageTag, statusKey), null, androidx.compose.ui.graphics.A_2.p(), e3.a_2.D(17), null, M1.b_2.w(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 200064, 0, 131026);
                // The noneHint text is always shown in this branch at 0.7 alpha, whichever status
                // key was chosen.
                a3_2.b(joinPath(languageTag, "noneHint"), null, androidx.compose.ui.graphics.t.b(0.7F, androidx.compose.ui.graphics.A_2.p()), e3.a_2.D(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058);
                val (refreshInteraction, refreshPressModifier) = rememberInteractionModifier(null, composerImpl, 1);
                composerImpl.W(-1299915081);
                // The refresh action captures actions, loader and selectedId, so it is rebuilt
                // when any of them changes. All three checks run, because or does not
                // short-circuit.
                val refreshInputsChanged = composerImpl.i(actions) or composerImpl.i(loader) or composerImpl.g(selectedId);
                var refreshAction = composerImpl.L();
                if (refreshInputsChanged || refreshAction === localEmpty) {
                    refreshAction = TimedActionRunner(actions, loader, selectedId);
                    composerImpl.g0(refreshAction);
                }
                val onRefresh = refreshAction as () -> Unit;
                composerImpl.s();
                S1.d(onRefresh, refreshPressModifier, false, null, null, null, null, null, refreshInteraction, androidx.compose.runtime.internal.k_2.d(1072343752, HelpContentLambda(languageTag, 6), composerImpl), composerImpl, 805306368, 252);
                composerImpl.W(-1299910664);
                // The error line reflects loader.lastFetchFailed as read on this pass, and it
                // appears under the refresh button only while that flag is true.
                if (loader.lastFetchFailed) {
                    a3_2.b(joinPath(languageTag, "error"), null, ThemeColors.errorColor(), e3.a_2.D(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 3456, 0, 131058);
                }
                composerImpl.s();
                composerImpl.r();
                androidx.compose.foundation.layout.c_2.g(composerImpl, androidx.compose.foundation.layout.D_2.a());
                composerImpl.s();
            }
            composerImpl.r();
        }
    }
}
