package app.subscription

// Accepts its arguments and does nothing with them
class IgnoreArgsFunction : (String, String, Long) -> Unit {
    override fun invoke(first: String, second: String, third: Long) {
    }
}
