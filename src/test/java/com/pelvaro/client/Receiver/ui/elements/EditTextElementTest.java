package com.pelvaro.client.Receiver.ui.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A prompt's text fields: each gets its EditText in the form, a bad e-mail address fails the
 * check with an error on its field, and the values handed back are trimmed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTextElementTest {

    @Test
    public void formFieldsValidateAndHandBackTrimmedValues() {
        LinearLayout form = new LinearLayout(RuntimeEnvironment.getApplication());
        List<EditTextElement> fields = Arrays.asList(new UserNameElement("user"), new EmailAddressElement("email"));
        EditTextElement.addEditTexts(form, fields);
        assertEquals(2, form.getChildCount());
        EditText user = (EditText) form.getChildAt(0);
        EditText email = (EditText) form.getChildAt(1);

        user.setText(" alice ");
        email.setText("not-an-address");
        assertEquals(-1, EditTextElement.validateAll(fields));
        assertNotNull(email.getError());

        email.setText("alice@example.com");
        assertEquals(0, EditTextElement.validateAll(fields));
        Map<String, String> values = new HashMap<>();
        EditTextElement.putValues(fields, values);
        assertEquals("alice", values.get("user"));
        assertEquals("alice@example.com", values.get("email"));
    }
}
