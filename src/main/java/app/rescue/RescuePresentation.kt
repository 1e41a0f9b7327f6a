/*
 * What the assistant shows of a rescue: its id, whether it adds or updates, its stage and the
 * subscription it is for. ProviderAnswer is the stage where the key server answered through the
 * backup channel without data; text is its answer.
 */
package app.rescue

import rescue.RescueMode
import rescue.RescueStep

data class RescuePresentation(val id: String, val mode: RescueMode, val stage: RescueStep, val subscriptionId: String?)

class ProviderAnswer(val text: String) : RescueStep()
