/*
 * Implements two click actions as a no-argument callback, chosen by kind, with six Object slots
 * whose meaning depends on kind. Kind 0 logs an event, then routes a home-screen action either to
 * a HomeCallbacks function or to a URL built by HomeLayoutKt.buildRoute. Every other kind builds a
 * SettingsTask from the slots and hands it to NotificationsScreenKt.executor.
 */
package app.dodo.dalnetro.home.layout;

import android.content.Context;

import androidx.compose.runtime.m0;

import app.dodo.dalnetro.home.SubscriptionItem;
import app.dodo.dalnetro.settings.NotificationsScreenKt;
import app.dodo.dalnetro.settings.SettingsTask;

public final class LayoutClickHandler implements kotlin.jvm.functions.Function0 {
    /** Selects which action this callback performs. */
    public final int kind;
    public final Object source;
    public final Object action;
    public final Object target;
    public final Object handler;
    public final Object state;
    public final Object extra;

    public LayoutClickHandler(Object source, Object action, Object target, Object handler, Object state, Object extra, int kind) {
        this.kind = kind;
        this.source = source;
        this.action = action;
        this.target = target;
        this.handler = handler;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        // Kind 0 expects source EventSink, action ActionKind, target SubscriptionItem, handler
        // HomeScreenState, state HomeCallbacks and extra HomeThemeStyle.
        switch (this.kind) {
            case 0:
                events.EventSink telemetry = (events.EventSink) this.source;
                layout.ActionKind action = (layout.ActionKind) this.action;
                SubscriptionItem subscription = (SubscriptionItem) this.target;
                HomeScreenState screenState = (HomeScreenState) this.handler;
                HomeCallbacks callbacks = (HomeCallbacks) this.state;
                HomeThemeStyle style = (HomeThemeStyle) this.extra;
                // Recorded before the dispatch, so it is logged even when a null subscription
                // makes the action do nothing.
                telemetry.record(9);
                // Branches on the enum's declaration position, so reordering layout.ActionKind
                // constants changes which callback runs.
                switch (action.ordinal()) {
                    case 0:
                        if (subscription != null) {
                            callbacks.onRefresh.invoke(subscription);
                            break;
                        }
                        break;
                    case 1:
                        if (subscription != null) {
                            callbacks.onPing.invoke(subscription);
                            break;
                        }
                        break;
                    case 2:
                        if (subscription != null) {
                            callbacks.onAutoSelect.invoke(subscription);
                            break;
                        }
                        break;
                    default:
                        // Every ordinal past 2 builds a route from screen state, subscription,
                        // style and action; subscription may be null here and is passed on as is,
                        // and a null route opens nothing.
                        String route = HomeLayoutKt.buildRoute(screenState, subscription, style, action);
                        if (route != null) {
                            callbacks.onOpenUrl.invoke(route);
                            break;
                        }
                        break;
                }
                break;
            default:
                actions2.RemoteNotificationManager manager = (actions2.RemoteNotificationManager) this.source;
                androidx.activity.compose.l_2 launcher = (androidx.activity.compose.l_2) this.action;
                m0 scope = (m0) this.target;
                Context context = (Context) this.handler;
                String name = (String) this.state;
                androidx.compose.runtime.l0_2 loading = (androidx.compose.runtime.l0_2) this.extra;
                // Other kinds expect a RemoteNotificationManager, l_2 launcher, m0 scope, Context,
                // String and l0_2, in that slot order.
                NotificationsScreenKt.executor.execute(new SettingsTask(manager, launcher, scope, context, name, loading));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
