package com.pelvaro.client.pnagent;

/**
 * Reports a press on a row's sub-category indicator, by cursor position.
 */
interface PNAgentTabletCategoryListCallback {

	void onSubCategoryIndicatorBtnClick(int position);

}
