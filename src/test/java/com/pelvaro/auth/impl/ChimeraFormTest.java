/*
 * Builds an AuthenticateResponse body as text, wraps it in a 200 HTTP response and parses it with
 * ChimeraForm.fromResponse. The test then checks the result, the post-back address resolved
 * against the request URL, and the three requirements read in document order. A second body that
 * differs only in its Timeout text checks that parsing fails with ProtocolException.
 */
package com.pelvaro.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.ProtocolException;
import com.pelvaro.auth.genericforms.GenericFormsAutoPostCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gateway's forms logon answers with an AuthenticateResponse form: the client reads what it must ask the
 * user for, where to post it, and how the last post went.
 */
@RunWith(RobolectricTestRunner.class)
public class ChimeraFormTest {

    /**
     * The timeout is the only variable part, so the same body serves both the accepted and the
     * refused case. The third requirement has no Input and carries its value in the extension
     * namespace.
     */
    private static String form(String timeout) {
        return "<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\""
                + " xmlns:fe=\"http://pelvaro.com/authentication/response/extensions/1\">"
                + "<Status>success</Status><Result>more-info</Result><StateContext>ctx</StateContext>"
                + "<AuthenticationRequirements><PostBack>/nf/auth/doAuthentication.do</PostBack>"
                + "<CancelPostBack>/Citrix/cancel</CancelPostBack><Timeout>" + timeout + "</Timeout><Requirements>"
                + requirement("login", "username", "<Text><Secret>false</Secret></Text>")
                + requirement("passwd", "password", "<Text><Secret>true</Secret></Text>")
                + "<Requirement><Credential><ID>StateContext</ID><Type>none</Type><fe:Value>abc</fe:Value></Credential>"
                + "<Label><Type>none</Type></Label></Requirement>"
                + "</Requirements></AuthenticationRequirements></AuthenticateResponse>";
    }

    /**
     * Each requirement's label text repeats its id. The input element is passed in whole, for
     * example a Text element with Secret true for the password.
     */
    private static String requirement(String id, String type, String input) {
        return "<Requirement><Credential><ID>" + id + "</ID><Type>" + type + "</Type></Credential>"
                + "<Label><Text>" + id + "</Text><Type>plain</Type></Label><Input>" + input + "</Input></Requirement>";
    }

    private static ChimeraForm fromGateway(String body) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(body, "UTF-8"));
        return ChimeraForm.fromResponse(new AMUrl("https://gw.example.com/nf/auth/getAuthenticationRequirements.do"), response);
    }

    @Test
    public void gatewayFormGivesWhatToAskAndWhereToPost() throws Exception {
        ChimeraForm form = fromGateway(form("60"));
        // The Result text more-info is expected as the enum constant more_info, with the hyphen
        // turned into an underscore.
        assertEquals(ChimeraForm.Result.more_info, form.getResult());
        assertEquals("success", form.getSessionReference());
        assertEquals("https://gw.example.com/nf/auth/doAuthentication.do", form.getPageUrl().getCanonicalUrlStr());

        GenericFormsRequirement[] asked = form.getRequirements();
        // There are three requirements: login and passwd with text inputs, then the StateContext
        // credential, which is read as an auto-post credential holding its value abc.
        assertEquals(3, asked.length);
        assertEquals("login", asked[0].credential.id);
        assertTrue("the password is typed hidden", ((GenericFormsTextInput) asked[1].input).bSecret);
        assertEquals("abc", ((GenericFormsAutoPostCredential) asked[2].credential).value);

        // "30s" is not a plain number, so fromResponse reports ProtocolException instead of
        // returning a form.
        try {
            fromGateway(form("30s"));
            fail("a form with a timeout that is no number is refused");
        } catch (ProtocolException expected) {
            // bad timeout
        }
    }
}
