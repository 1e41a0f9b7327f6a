/*
 * The stages of a rescue through the backup channel that the assistant describes
 * (AssistantController.publishState), and whether it adds a new key or updates one.
 */
package rescue

open class RescueStep {
    companion object {
        @JvmField val ADDING = RescueStep()
        @JvmField val OFFER = RescueStep()
        @JvmField val REFRESHING = RescueStep()
        @JvmField val DONE = RescueStep()
        @JvmField val FAILED = RescueStep()
    }
}

enum class RescueMode { ADD, UPDATE }
