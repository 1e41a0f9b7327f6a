/*
 * One process-wide FcmMessageHelper, built with argument 9, held in a static field.
 */
package shared;

import app.dodo.fcm.FcmMessageHelper;

public abstract class SharedInstances {
    public static final FcmMessageHelper SHARED_LOGGER = new FcmMessageHelper(9);
}
