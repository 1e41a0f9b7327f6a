/*
 * Holds one subscription's identifiers and digests plus a binding, and flattens them into a nested
 * map through toMap. The top level gets six entries: five plain strings and a "binding" entry
 * built from the binding's three parts.
 */
package app.layout;

import app.dodo.fcm.FcmMessageHelper;
import app.lang.Pair;
import app.subscription.Timestamp;

import java.util.LinkedHashMap;

public final class SubscriptionPayload {
    public final String subscriptionId;
    public final String sourceDigest;
    public final String inputDigest;
    public final String providerId;
    public final String connectorId;
    public final FcmMessageHelper binding;

    public SubscriptionPayload(String subscriptionId, String sourceDigest, String inputDigest, String providerId, String connectorId, FcmMessageHelper binding) {
        this.subscriptionId = subscriptionId;
        this.sourceDigest = sourceDigest;
        this.inputDigest = inputDigest;
        this.providerId = providerId;
        this.connectorId = connectorId;
        this.binding = binding;
    }

    /**
     * Requires binding to be non-null, with primary and secondary holding Strings and tertiary
     * holding a Timestamp; otherwise the dereference or the casts throw. The string fields may be
     * null and are copied into the pairs as they are.
     */
    public final LinkedHashMap toMap() {
        Pair[] pairs = new Pair[6];
        pairs[0] = new Pair("subscriptionId", this.subscriptionId);
        pairs[1] = new Pair("sourceDigest", this.sourceDigest);
        pairs[2] = new Pair("inputDigest", this.inputDigest);
        pairs[3] = new Pair("providerId", this.providerId);
        pairs[4] = new Pair("connectorId", this.connectorId);
        Pair[] pairArr = new Pair[3];
        pairArr[0] = new Pair("id", (String) this.binding.primary);
        pairArr[1] = new Pair("serverEpoch", (String) this.binding.secondary);
        // expiresAt carries the Timestamp converted to UTC and rendered as an ISO string, so
        // readers of the map receive text rather than the Timestamp object.
        pairArr[2] = new Pair("expiresAt", ((Timestamp) this.binding.tertiary).toUtc().toIsoString());
        LinkedHashMap bindingToMap = kotlin.collections.y_2.R(pairArr);
        pairs[5] = new Pair("binding", bindingToMap);
        return kotlin.collections.y_2.R(pairs);
    }
}
