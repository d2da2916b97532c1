package com.pelvaro.hdx.client.gui.toolbar.csi

/**
 * This item holds the title and content for a recommendation/tip to show users
 * @param title - the recommendation title text to display in the UI
 * @param content - body content/instructions for how to implement the recommendation
 */
data class RecommendationItem(val title: String, val content: String)
