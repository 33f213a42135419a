package com.welbeno.netz.ui.main

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow

/** Re-runs the bearing section with its captured arguments when recomposed. */
class BearingSectionLambda(
    val firstFlow: StateFlow<*>,
    val secondFlow: StateFlow<*>,
    val thirdFlow: StateFlow<*>,
    val onEvent: (Any?) -> Any?,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * Passes the captured arguments through unchanged and adds only this recomposition's composer
   * and flags. The stored changed and defaults values are reused as they are.
   */
  override fun invoke(composer: Composer, changedFlags: Int) = bearingSection(firstFlow, secondFlow, thirdFlow, onEvent, modifier, changed, defaults, composer, changedFlags)
}
