package app.guard

/**
 * Policy side of the protection setup: takes the policy values, keyed by policy key, that decide
 * whether each protection is in force.
 */
interface HubStore {
    fun setPolicies(policies: Map<String, Any>)
}
