/*
 * Written from ConfigImporter: the stages it publishes, as the assistant's RescueStep values
 * (AssistantController compares them by identity).
 */
package app.rescue

import rescue.RescueStep

object ImportStatus {
    @JvmField val Adding: RescueStep = RescueStep.ADDING
    @JvmField val Refreshing: RescueStep = RescueStep.REFRESHING
    @JvmField val Done: RescueStep = RescueStep.DONE
    @JvmField val Failed: RescueStep = RescueStep.FAILED
}
