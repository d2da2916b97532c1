/*
 * Receives category selections, subcategory navigation and list-exit events from a category list
 * handler.
 */
package com.pelvaro.client.pnagent;

public interface CategoryListHandlerCallback {

	void onCategory(String categoryName, int position);

	void onSubCategory(String categoryName);

	void onCategoryListExit();
}
