/*
 * Adapts a no-argument function to a one-argument callback. Kind 0 requires a Boolean argument and
 * returns Unit, while any other kind ignores the argument and returns the result of topicId.
 */
package app.dodo.dalnetro.settings

class ActionCallback(private val topicId: Function0<*>, private val kind: Int) : (Any) -> Any? {

    override fun invoke(it: Any): Any? {
        when (kind)
        {
            0 -> {
                it as Boolean
                topicId()
                return Unit
            }
            else -> return topicId()
        }
    }

}
