/*
 * Describes the pages of a setup flow. Each page has icon, title and description resource ids, a
 * list of buttons, and a pageSteps function that reports whether the page is complete. Each button
 * reports its own state, and its action receives a SetupCallback for announcing a finished step.
 */
package org.galsatia.yuzu_emu.model

data class SetupPage(
    val iconId: Int,
    val titleId: Int,
    val descriptionId: Int,
    val pageButtons: ArrayList<PageButton>,
    val pageSteps: () -> PageState
)

data class PageButton(
    val iconId: Int,
    val titleId: Int,
    val buttonAction: (SetupCallback) -> Unit,
    val buttonState: () -> ButtonState
)

enum class PageState { COMPLETE, INCOMPLETE }

enum class ButtonState { BUTTON_ACTION_COMPLETE, BUTTON_ACTION_INCOMPLETE }

interface SetupCallback {
    fun onStepCompleted(titleId: Int, disableNext: Boolean)
}
