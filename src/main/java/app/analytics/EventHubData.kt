/*
 * Holds the endpoint and token that the mapper turns into authorization parameters.
 */
package app.analytics

data class EventHubData(val endpoint: String, val token: String)
