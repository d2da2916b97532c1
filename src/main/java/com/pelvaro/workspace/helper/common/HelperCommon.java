/*
 * Empty interface with no members, so implementing it requires nothing.
 */
package com.pelvaro.workspace.helper.common;

public interface HelperCommon {
}
