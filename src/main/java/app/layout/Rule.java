/*
 * A rule made of an id, a RuleMode, a set of provider digests, and maps of domain digests and
 * messages, compared by value.
 */
package app.layout;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class Rule {
    public final String id;
    public final RuleMode mode;
    public final LinkedHashSet<String> providerDigests;
    public final LinkedHashMap<String, Boolean> domainDigests;
    public final LinkedHashMap<String, String> messages;

    public Rule(String id, RuleMode mode, LinkedHashSet<String> providerDigests, LinkedHashMap<String, Boolean> domainDigests, LinkedHashMap<String, String> messages) {
        this.id = id;
        this.mode = mode;
        this.providerDigests = providerDigests;
        this.domainDigests = domainDigests;
        this.messages = messages;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Rule)) {
            return false;
        }
        Rule that = (Rule) other;
        // The set and maps compare by content under the Set and Map contracts, so insertion order
        // in the linked collections does not affect equality. mode is compared by reference. A
        // null id or collection on this side throws.
        return this.id.equals(that.id) && this.mode == that.mode && this.providerDigests.equals(that.providerDigests) && this.domainDigests.equals(that.domainDigests) && this.messages.equals(that.messages);
    }

    public final int hashCode() {
        // The usual chain that multiplies by 31 over the same five fields, in the same order as
        // equals.
        return (((((((this.id.hashCode() * 31) + this.mode.hashCode()) * 31) + this.providerDigests.hashCode()) * 31) + this.domainDigests.hashCode()) * 31) + this.messages.hashCode();
    }

    public final String toString() {
        return "Rule(id=" + this.id + ", mode=" + this.mode + ", providerDigests=" + this.providerDigests + ", domainDigests=" + this.domainDigests + ", messages=" + this.messages + ")";
    }
}
