package events

/**
 * One-off messages for the screen that shows the stores.
 */
sealed class UiEvent {
    data class ShowMessage(val message: String) : UiEvent()
}
