package events

/**
 * One-off events that a presenter sends to its screen.
 */
sealed class UiEvent {
    /** A message to show to the user. */
    data class ShowMessage(val message: String) : UiEvent()
}
