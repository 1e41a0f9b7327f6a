/*
 * Sets accessibility semantics from an AssistantState: kind 0 reads its back label, 1 its close
 * label, 2 its open label and also marks the node a Button; other kinds reuse the close label
 * without a role.
 */
package actions

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

internal class SemanticsBlock(
    private val owner: AssistantState,
    private val kind: Int,
) : Function1<SemanticsPropertyReceiver, Unit> {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        val label = when (kind) {
            0 -> owner.backLabel
            1 -> owner.closeLabel
            2 -> owner.openLabel
            else -> owner.closeLabel
        }
        receiver.contentDescription = label
        if (kind == 2) {
            receiver.role = Role.Button
        }
    }
}
