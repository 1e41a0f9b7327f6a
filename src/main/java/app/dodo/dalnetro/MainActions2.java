/*
 * Maps an integer variant to one MainActivity action behind the Clock interface: navigation,
 * hiding dialogs and panels, clearing state, launching the image picker, queueing background work
 * or building helper objects. Most variants return Unit, but 1 returns a CallbackRegistry and 2 a
 * ConnectionSetup, so callers must know which variant they hold.
 */
package app.dodo.dalnetro;

import actions.ServerOrderReader;

import app.subscription.ProxyFunction;

import android.os.Build;
import android.provider.MediaStore;

import app.dodo.dalnetro.geo.CallbackRegistry;
import bindings.DataBinding;
import contracts.DefaultMediaType;
import contracts.DefaultMode;
import contracts.SelectedMediaType;
import core.Unit;
import data.ActivityStore;
import factories.IndexedFactory;
import functions.Clock;
import handlers.ActivityHandler;
import result.MediaRequest;
import result.ResultLauncher;
import sdk.SdkVersions;
import vpn.ConnectionSetup;

public final class MainActions2 implements Clock {

    /**
     * Any int is accepted; values above 28 or below 0 fall to the default, which navigates to
     * SETTINGS.
     */
    public final int variant;

    public final MainActivity activity;

    public MainActions2(int i, MainActivity mainActivity) {
        this.variant = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object get() {
        int variant = this.variant;
        // Variant 3, the default case and any unmatched screen in variant 9 all navigate to this
        // route.
        HomeRoute route = HomeRoute.SETTINGS;
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (variant) {
            // Starts the VPN through the static startVpn with arguments true and 1.
            case 0:
                MainActivity.startVpn(activity, true, 1);
                return unit;
            case 1: {
                int i = MainActivity.STABLE;
                // Builds a registry over an IndexedFactory of 20, adds one ActivityHandler(28,
                // activity) and returns the registry instead of Unit.
                CallbackRegistry registry = new CallbackRegistry(new IndexedFactory(20));
                ActivityHandler handler = new ActivityHandler(28, activity);
                registry.callbacks.add(handler);
                return registry;
            }
            case 2: {
                int i = MainActivity.STABLE;
                // One ActivityStore feeds both the ServerOrderReader and the DataBinding, so both
                // work on the same store; the two MainCallback instances differ only by index 0
                // and 1.
                ActivityStore store = new ActivityStore(activity, 0);
                return new ConnectionSetup(new ServerOrderReader(store), new ProxyFunction(14), new ActivityHandler(27, activity), new DataBinding(12, store), new MainCallback(0, activity),
                        new MainCallback(1, activity));
            }
            case 3: {
                int i = MainActivity.STABLE;
                activity.navigateTo(route);
                return unit;
            }
            case 4: {
                int i = MainActivity.STABLE;
                activity.navigateTo(HomeRoute.INBOX);
                return unit;
            }
            // Variants 5 and 7 expand and collapse the side panel.
            case 5:
                activity.sidePanel.setExpanded(true);
                return unit;
            case 6: {
                int i = MainActivity.STABLE;
                activity.setOverlayVisible(true);
                return unit;
            }
            case 7:
                activity.sidePanel.setExpanded(false);
                return unit;
            // Variants 8, 10, 15, 18, 22, 24 and 25 each clear one piece of activity state to
            // null.
            case 8:
                activity.activeDialog.setValue(null);
                return unit;
            case 9: {
                int i = MainActivity.STABLE;
                // back navigation: each screen returns to its parent, settings by default
                int ordinal = activity.getScreen().ordinal();
                if (ordinal != 1) {
                    if (ordinal != 3 && ordinal != 10 && ordinal != 11) {
                        switch (ordinal) {
                            case 13:
                            case 16:
                            case 17:
                                route = HomeRoute.ADVANCED;
                                break;
                            case 14:
                                route = HomeRoute.LOGS;
                                break;
                            case 15:
                                route = HomeRoute.HOME;
                                break;
                            case 18:
                                route = HomeRoute.PRIVACY;
                                break;
                            default:
                                break;
                        }
                    } else {
                        route = HomeRoute.ADVANCED;
                    }
                } else {
                    route = HomeRoute.HOME;
                }
                activity.navigateTo(route);
                return unit;
            }
            case 10:
                activity.pendingAction.setValue(null);
                return unit;
            case 11: {
                int i = MainActivity.STABLE;
                activity.setProgressVisible(false);
                return unit;
            }
            case 12: {
                ResultLauncher picker = activity.imagePicker;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 33 || sdk >= 30 && SdkVersions.extensionLevel() >= 2) {
                    MediaStore.getPickImagesMaxLimit();
                }
                if (sdk >= 33 || sdk >= 30 && SdkVersions.extensionLevel() >= 2) {
                    MediaStore.getPickImagesMaxLimit();
                }
                // Only SelectedMediaType and DefaultMode reach launch, since the second mediaType
                // assignment replaces DefaultMediaType.
                MediaRequest request = new MediaRequest();
                request.mediaType = DefaultMediaType.INSTANCE;
                if (sdk >= 33 || sdk >= 30 && SdkVersions.extensionLevel() >= 2) {
                    MediaStore.getPickImagesMaxLimit();
                }
                request.mediaType = SelectedMediaType.INSTANCE;
                request.mode = DefaultMode.INSTANCE;
                picker.launch(request);
                return unit;
            }
            case 13:
                activity.menuExpanded.setValue(Boolean.FALSE);
                return unit;
            case 14: {
                int i = MainActivity.STABLE;
                activity.confirmVisible.setValue(Boolean.FALSE);
                // When busy only the confirm flag is cleared; otherwise loading is set and the
                // cached result, query and ping cache are emptied before BackgroundTask 4 is
                // queued, so the task starts without earlier results.
                if (!activity.isBusy()) {
                    activity.loading.setValue(Boolean.TRUE);
                    activity.cachedResult = null;
                    activity.cachedQuery = null;
                    activity.getPingCache().clear();
                    activity.executor.execute(new BackgroundTask(4, activity));
                }
                return unit;
            }
            case 15:
                activity.selectedItem.setValue(null);
                return unit;
            case 16: {
                int i = MainActivity.STABLE;
                // Variant 16 only hides the confirm flag, without the reload that 14 starts.
                activity.confirmVisible.setValue(Boolean.FALSE);
                return unit;
            }
            case 17: {
                int i = MainActivity.STABLE;
                activity.resetVisible.setValue(Boolean.FALSE);
                // Unlike variant 14 there is no busy check, so every call queues another
                // BackgroundTask 9.
                activity.executor.execute(new BackgroundTask(9, activity));
                return unit;
            }
            case 18: {
                int i = MainActivity.STABLE;
                activity.errorMessage.setValue(null);
                return unit;
            }
            case 19: {
                int i = MainActivity.STABLE;
                activity.aboutVisible.setValue(Boolean.FALSE);
                return unit;
            }
            case 20: {
                int i = MainActivity.STABLE;
                activity.infoVisible.setValue(Boolean.FALSE);
                return unit;
            }
            case 21: {
                int i = MainActivity.STABLE;
                activity.setOverlayVisible(false);
                return unit;
            }
            case 22: {
                int i = MainActivity.STABLE;
                activity.editTarget.setValue(null);
                return unit;
            }
            case 23: {
                int i = MainActivity.STABLE;
                // Variants 23 and 26 have the same effect, as do 11 and 27.
                activity.setDetailsTarget(null);
                return unit;
            }
            case 24: {
                int i = MainActivity.STABLE;
                activity.promptState.setValue(null);
                return unit;
            }
            case 25:
                activity.snackbarMessage.setValue(null);
                return unit;
            case 26: {
                int i = MainActivity.STABLE;
                activity.setDetailsTarget(null);
                return unit;
            }
            case 27: {
                int i = MainActivity.STABLE;
                activity.setProgressVisible(false);
                return unit;
            }
            case 28: {
                int i = MainActivity.STABLE;
                activity.setProgressVisible(false);
                // Does what 11 does, then calls resumeAfterDialog once progress is already hidden.
                MainActivity.resumeAfterDialog(activity);
                return unit;
            }
            default: {
                int i = MainActivity.STABLE;
                activity.navigateTo(route);
                return unit;
            }
        }
    }
}
