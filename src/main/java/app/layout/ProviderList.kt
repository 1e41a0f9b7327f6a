/*
 * Holds a list of providers, derives filtered copies, and compares lists by their providers.
 */
package app.layout

class ProviderList
(
	val providers: List<Provider> = emptyList(),
) {
	fun
		filter
	(
		f: (String, String, String) -> Boolean,
	): ProviderList = ProviderList(
		providers.map { p ->
			p.copy(
				subscriptions = LinkedHashMap<String, String>().apply {
					// The predicate receives subscription key, provider id and value; providers
					// left with no subscriptions are dropped.
					for (e in p.subscriptions)
						if (f(e.key, p.providerId, e.value))
							put(e.key, e.value)
				},
			)
		}.filter { it.subscriptions.isNotEmpty() },
	)

	override fun equals(other: Any?): Boolean = other is ProviderList && other.providers == providers

	override fun hashCode(): Int = providers.hashCode()
}
