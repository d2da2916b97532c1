/*
 * Package-private holder for ten CtxDimension values and two int values, with no methods or
 * behavior of its own.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.graphics.CtxDimension;

final class TWISysInfo
{
	CtxDimension stdFrame;
	CtxDimension stdFrameCC;
	CtxDimension thickFrame;
	CtxDimension thickFrameCC;
	CtxDimension thinFrame;
	CtxDimension thinFrameCC;
	CtxDimension dlgFrame;
	CtxDimension dlgFrameCC;
	CtxDimension stdCB;
	CtxDimension tinyCB;
	int stdCaptY;
	int tinyCaptY;
	
}
