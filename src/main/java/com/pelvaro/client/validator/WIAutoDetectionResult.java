/*
 * Mutable result of getWebInterfaceServerType; it stays UNKNOWN with a null wiUrl unless a login
 * page probe matches.
 */
package com.pelvaro.client.validator;

import java.net.URL;

class WIAutoDetectionResult
{
    int serverType = AccountValidator.UNKNOWN;
    URL wiUrl;
}
