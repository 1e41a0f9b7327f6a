/*
 * Immutable action entry: a kind, title and icon with an optional payload.
 */
package actions

internal data class AssistantAction(
    val kind: AssistantActionKind,
    val title: String,
    val icon: AssistantIcon,
    val payload: String?,
)
