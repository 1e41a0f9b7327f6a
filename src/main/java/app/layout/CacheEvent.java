/*
 * The outcome of one block-list refresh that Cache.update applies: a RuleRecord (a new list with
 * its body and etag) or one of the two SimpleRule outcomes (PRIMARY: nothing usable, SECONDARY:
 * not modified).
 */
package app.layout;

public abstract class CacheEvent {
}
