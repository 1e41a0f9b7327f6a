/*
 * The provider layout on the home, brought in by its intro: layoutIntroCoroutine moves the layout
 * state (MainActivity.layoutState) to the layout the activity holds (layoutResponse), at once when
 * the provider's content is stored or being fetched, otherwise after greeting the user (said by
 * the assistant when it is on, else a toast) and fetching it. The home draws the layout the state
 * holds, faded in when it comes in after the intro (the transition of SwitchFunction2 kind 17).
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import app.dodo.dalnetro.HomeRoute
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.settings.LanguageSettings
import app.layout.AppLayoutResponse

@Composable
internal fun ProviderLayoutIntro(activity: MainActivity, body: @Composable (AppLayoutResponse?) -> Unit) {
    val state = activity.layoutState
    val target = activity.layoutResponse.value
    val subscriptionId = activity.layoutSubscriptionId
    val lifecycleState = activity.lifecycle.currentStateFlow.collectAsState()
    // The stories viewer covers the home
    val covered = remember { derivedStateOf { activity.storiesSubscriptionId.value != null } }
    val resumed = remember { derivedStateOf { lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED) } }
    val ready = remember { derivedStateOf { activity.profile.value.subscriptions.isNotEmpty() } }
    val showHome = rememberUpdatedState { activity.navigateTo(HomeRoute.HOME) }
    LaunchedEffect(target, subscriptionId) {
        layoutIntroCoroutine(
            state, target, subscriptionId,
            reportShown = {},
            service = activity.blockManager().cacheStore,
            providerName = { activity.layoutProviderName },
            lang = LanguageSettings.getCurrentOption(activity).languageCode,
            helperEnabled = activity.isAssistantEnabled(),
            announce = { text -> activity.announceIntro(text) },
            toast = { text -> if (text != null) activity.showToast(text) },
            currentCovered = covered,
            currentResumed = resumed,
            currentReady = ready,
            showHome = showHome,
        )
    }
    @Suppress("UNCHECKED_CAST")
    AnimatedContent(
        targetState = state.hovered.value as AppLayoutResponse?,
        transitionSpec = {
            if (!(state.visible.value as Boolean)) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (fadeIn(tween(900)) + scaleIn(tween(900), 0.97f)) togetherWith
                    (fadeOut(tween(650)) + scaleOut(tween(650), 1.02f))
            }
        },
        label = "providerLayout",
    ) { shown ->
        AnimatedIntroContent({ body(null) }, { layout, _ -> body(layout) }, state, shown)
    }
}
