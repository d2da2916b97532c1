package com.pelvaro.unleash

/** Called with the client identifier, the feature name and the flag's new value when a flag changes. */
typealias FeatureFlagChangeObserver = (String, String, Any) -> Unit
