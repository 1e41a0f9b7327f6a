/*
 * Callback that acts on one argument in one of three ways, picked by the constructor used; the
 * four object fields are reinterpreted per kind. Kind 0 takes a Boolean and hands a PermissionTask
 * to NetworkSwitchReceiver's executor. Kind 1 takes an Integer, clears a flag, passes an updated
 * DelayedTask to a callback and stores the label. Kind 2 hands a PermissionTask to
 * NotificationsScreenKt's executor. Every kind returns Unit.
 */
package app.network;

import android.content.Context;

import androidx.compose.runtime.l0_2;
import androidx.compose.runtime.m0;
import androidx.compose.runtime.n0_2;

import actions2.RemoteNotificationManager;
import app.core.Unit;
import app.dodo.dalnetro.home.HomeState2;
import app.dodo.dalnetro.home.ServerItem;
import app.dodo.dalnetro.network.NetworkSwitchReceiver;
import app.dodo.dalnetro.settings.NotificationsScreenKt;
import app.functions.Clock;
import app.functions.Function1;

public final class ToggleAction implements Function1 {
    /**
     * Set only by the constructors: 0 for the String, Context, Clock form, 1 for the DelayedTask
     * form and 2 for the RemoteNotificationManager form.
     */
    public final int kind;

    public final Object context;

    public final Object state;

    public final Object sink;

    public final String label;

    public final Object holder;

    public ToggleAction(DelayedTask delayedTask, n0_2 resultState, Function1 function1, String str, n0_2 labelState) {
        this.kind = 1;
        this.context = delayedTask;
        this.state = resultState;
        this.sink = function1;
        this.label = str;
        this.holder = labelState;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.context;
                Clock ticker = (Clock) this.state;
                ServerItem serverItem = (ServerItem) this.sink;
                HomeState2 homeState = (HomeState2) this.holder;
                // The task runs on the executor, so invoke returns before the task does; unboxing
                // a null argument throws here.
                NetworkSwitchReceiver.executor.execute(new PermissionTask(((Boolean) obj).booleanValue(), this.label, context, ticker, serverItem, homeState));
                break;
            case 1:
                DelayedTask delayedTask = (DelayedTask) this.context;
                n0_2 resultHolder = (n0_2) this.state;
                Function1 function1 = (Function1) this.sink;
                n0_2 labelHolder = (n0_2) this.holder;
                ((Integer) obj).getClass();
                // getClass on the argument throws NullPointerException for null before any state
                // changes. The flag is then set to false and the callback runs, and only after
                // that is the label stored, so the callback still sees the previous label.
                resultHolder.setValue(Boolean.FALSE);
                function1.invoke(DelayedTask.copyWith(delayedTask, (Integer) obj, null, 2));
                labelHolder.setValue(this.label);
                break;
            default:
                RemoteNotificationManager profileInstaller = (RemoteNotificationManager) this.state;
                Context context2 = (Context) this.context;
                l0_2 loadSwitch = (l0_2) this.sink;
                m0 holderState = (m0) this.holder;
                ((Boolean) obj).getClass();
                // The Boolean is only null-checked; the task is built with true whatever its
                // value.
                NotificationsScreenKt.executor.execute(new PermissionTask(profileInstaller, context2, this.label, true, loadSwitch, holderState));
                break;
        }
        return Unit.INSTANCE;
    }

    public ToggleAction(RemoteNotificationManager profileInstaller, Context context, String str, l0_2 loadSwitch, m0 holderState) {
        this.kind = 2;
        this.state = profileInstaller;
        this.context = context;
        this.label = str;
        this.sink = loadSwitch;
        this.holder = holderState;
    }

    public ToggleAction(String str, Context context, Clock ticker, ServerItem serverItem, HomeState2 homeState) {
        this.kind = 0;
        this.label = str;
        this.context = context;
        this.state = ticker;
        this.sink = serverItem;
        this.holder = homeState;
    }
}
