/*
 * The mode of a provider block rule, by its wire value in the rule list; rules of another mode are
 * skipped when the list is parsed (BlockRules.parseRules). ALL blocks the service everywhere.
 */
package app.layout

enum class RuleMode(val wireValue: String) {
    ALL("all"),
}
