/*
 * Renders the body of a menu as one or two option buttons. Each button's action first runs a
 * caller callback and then sets expandedState to false. The composer arrives in p1 and the change
 * flags in p2, and p0 is never read. Each action lambda is kept in the composer and rebuilt only
 * when its callback changes or nothing is stored yet. switchId 0 and every other id run the same
 * code and differ only in the integer keys passed to W, so any edit must be made in both branches.
 */
package app.dodo.dalnetro.home

class DropdownMenuContent(
    val switchId: Int,
    val expandedState: androidx.compose.runtime.n0_2<Boolean>,
    val onFirstClick: () -> Unit,
    val onSecondClick: () -> Unit,
    val firstLabel: String,
    val secondLabel: String,
    val firstChecked: Boolean,
    val showSecond: Boolean,
    val secondChecked: Boolean,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any? {
        when (switchId) {
            0 -> {
                val composer = p1 as androidx.compose.runtime.m_2
                val changed = (p2 as Number).toInt()
                // Only the 0x11 bits of changed are examined. A value of 16 or 48 leaves 16 and
                // consults B(), while 17 leaves 17 and always renders.
                if ((changed and 0x11) == 16 && (composer as androidx.compose.runtime.t).B()) {
                    composer.R()
                } else {
                    val firstIcon = v.b_2.f()
                    val composerImpl = composer as androidx.compose.runtime.t
                    composerImpl.W(515975353)
                    val firstChanged = composerImpl.g(onFirstClick)
                    var firstAction = composerImpl.L()
                    val empty = androidx.compose.runtime.l_2.a
                    // A new lambda is built and stored with g0 only when g reports that
                    // onFirstClick changed or when L() returned the l_2.a object by identity.
                    // Otherwise the lambda read from L() is reused.
                    if (firstChanged || firstAction === empty) {
                        // The callback runs before the menu state is cleared, so if onFirstClick
                        // throws, expandedState stays true.
                        firstAction = { onFirstClick(); expandedState.value = false }
                        composerImpl.g0(firstAction)
                    }
                    composerImpl.p(false)
                    HomeCards.OptionButton(firstIcon, firstLabel, firstChecked, firstAction as () -> Unit, composerImpl, 0)
                    // When showSecond is false, only the first button is emitted and onSecondClick
                    // is never captured.
                    if (showSecond) {
                        val secondIcon = v.c_2.h()
                        // The second button gets the inverse of secondChecked, while the first
                        // gets firstChecked unchanged. For example, secondChecked = true passes
                        // false.
                        val secondEnabled = !secondChecked
                        composerImpl.W(515983716)
                        val secondChanged = composerImpl.g(onSecondClick)
                        var secondAction = composerImpl.L()
                        if (secondChanged || secondAction === empty) {
                            secondAction = { onSecondClick(); expandedState.value = false }
                            composerImpl.g0(secondAction)
                        }
                        composerImpl.p(false)
                        HomeCards.OptionButton(
                            secondIcon, secondLabel, secondEnabled, secondAction as () -> Unit, composerImpl, 0,
                        )
                    }
                }
                return Unit
            }
            else -> {
                val composer = p1 as androidx.compose.runtime.m_2
                val changed = (p2 as Number).toInt()
                if ((changed and 0x11) == 16 && (composer as androidx.compose.runtime.t).B()) {
                    composer.R()
                } else {
                    val firstIcon = v.b_2.f()
                    val composerImpl = composer as androidx.compose.runtime.t
                    composerImpl.W(-1893485929)
                    val firstChanged = composerImpl.g(onFirstClick)
                    var firstAction = composerImpl.L()
                    val empty = androidx.compose.runtime.l_2.a
                    if (firstChanged || firstAction === empty) {
                        firstAction = { onFirstClick(); expandedState.value = false }
                        composerImpl.g0(firstAction)
                    }
                    composerImpl.p(false)
                    HomeCards.OptionButton(firstIcon, firstLabel, firstChecked, firstAction as () -> Unit, composerImpl, 0)
                    if (showSecond) {
                        val secondIcon = v.c_2.h()
                        val secondEnabled = !secondChecked
                        composerImpl.W(-1893481182)
                        val secondChanged = composerImpl.g(onSecondClick)
                        var secondAction = composerImpl.L()
                        if (secondChanged || secondAction === empty) {
                            secondAction = { onSecondClick(); expandedState.value = false }
                            composerImpl.g0(secondAction)
                        }
                        composerImpl.p(false)
                        HomeCards.OptionButton(
                            secondIcon, secondLabel, secondEnabled, secondAction as () -> Unit, composerImpl, 0,
                        )
                    }
                }
                return Unit
            }
        }
    }
}
