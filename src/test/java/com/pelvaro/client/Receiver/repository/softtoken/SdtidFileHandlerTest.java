/*
 * Builds a complete token file in memory, writes it to app storage and takes it through the app.
 * The steps are a direct import with the wrong password, the manifest lookup for a VIEW intent,
 * the handler that copies the file, the token file activity, the password dialog and the success
 * screen. Each activity starts the next one asynchronously, so await idles the main looper and
 * polls for the next started intent. The builder helpers derive the keys, IVs, MACs and signature
 * that the file's fields expect, and return the file as UTF-8 bytes.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.auth.ui.AuthDialogActivity;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenFileHandler;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenImportSuccessActivity;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DecryptFailException;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An .sdtid file opened with VIEW reaches the handler the manifest names, which copies it and hands the copy to the
 * token import: the password prompt is answered and the soft-token library's own importer checks the file's MACs and
 * signature, opens its seed and stores the token, which is listed afterwards. A wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SdtidFileHandlerTest {
    /**
     * The batch name feeds the password key derivation, the Secret IV and the batch MAC key, so
     * editing it changes all three together.
     */
    private static final String NAME = "Batch1";
    /**
     * The serial is asserted at the end and also used in the seed key label, the seed IV and the
     * token MAC key. Only its first 8 characters reach the IV.
     */
    private static final String SN = "000123456789";

    @Test
    public void sdtidFileOpenedWithViewIsImportedWithItsPassword() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File file = new File(app.getFilesDir(), "token.sdtid");
        // The file is built with the password "secret", and the dialog later types the same text.
        byte[] token = sdtidFile("secret");
        Files.write(file.toPath(), token);
        try {
            // Importing with any other password must throw DecryptFailException, which shows that
            // opening the file depends on the password.
            new AndroidSecurIDLib(app).importTokenFromFile(file.getPath(), "wrong".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (DecryptFailException expected) {
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/sdtid");
        // VIEW with the type application/sdtid must resolve, through the manifest, to
        // SdtidFileHandler.
        assertEquals(SdtidFileHandler.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        SdtidFileHandler handler = Robolectric.buildActivity(SdtidFileHandler.class, view).setup().get();
        // The handler passes the copy on asynchronously, so await keeps idling the looper until a
        // started intent appears.
        Intent toImport = await(() -> shadowOf(handler).getNextStartedActivity());
        assertEquals(RSATokenFileHandler.class.getName(), toImport.getComponent().getClassName());
        // The copy's path comes from the forwarded intent's data, and its bytes must match the
        // written file exactly.
        assertArrayEquals(token, Files.readAllBytes(new File(toImport.getData().getPath()).toPath()));
        assertTrue(handler.isFinishing());

        Robolectric.buildActivity(RSATokenFileHandler.class, toImport).setup();
        // The password prompt's intent is taken from the application's record of started
        // activities.
        Intent prompt = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(AuthDialogActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(AuthDialogActivity.class, prompt).setup();
        // Waits until a dialog exists and then searches its decor view. The first EditText found
        // receives the password.
        View form = await(() -> ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((EditText) find(form, EditText.class, null)).setText("secret");
        // The OK button is found by its label from the app's strings, so a different label makes
        // find return null and the click throw.
        find(form, Button.class, app.getString(com.pelvaro.Receiver_Classic.R.string.strOk)).performClick();

        Intent done = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(RSATokenImportSuccessActivity.class.getName(), done.getComponent().getClassName());
        // A new library instance on the same context must list the stored token, whose serial must
        // be SN.
        assertEquals(SN, new AndroidSecurIDLib(app).getTokenList().nextElement().getSerialNumber());
    }

    /** A token file as the verifier reads it: key from the password, AES-CTR secret and seed, CBC MACs, RSA signature. */
    private static byte[] sdtidFile(String password) throws Exception {
        // All four buffers start zeroed. block holds the password at offset 0, "device" at offset
        // 32 and a counter in its last two bytes.
        byte[] batchKey = new byte[16], seed = new byte[16], passwordKey = new byte[16], block = new byte[80];
        // batchKey and seed are fixed byte patterns, so only the RSA key differs from one run to
        // the next.
        Arrays.fill(batchKey, (byte) 7);
        Arrays.fill(seed, (byte) 9);
        // The password must be ASCII and no longer than 32 bytes, because length() counts chars
        // and the device name starts at offset 32.
        System.arraycopy(password.getBytes(StandardCharsets.UTF_8), 0, block, 0, password.length());
        System.arraycopy("device".getBytes(StandardCharsets.UTF_8), 0, block, 32, 6);
        // Runs 1000 rounds. Each round stamps the counter into bytes 78 and 79 big-endian (i = 258
        // gives 0x01 and 0x02), takes the CBC-MAC of the block under the zero-padded batch name,
        // and XORs it into passwordKey.
        for (int i = 0; i < 1000; i++) {
            block[78] = (byte) (i >> 8);
            block[79] = (byte) i;
            byte[] mac = cbcMac(Arrays.copyOf(NAME.getBytes(StandardCharsets.UTF_8), 16), block);
            for (int j = 0; j < 16; j++) {
                passwordKey[j] ^= mac[j];
            }
        }
        // Secret is the batch key encrypted under the password-derived key, with the IV built from
        // "Secret" and the batch name. HeaderMAC stays null until the fields above it are final.
        String[][] header = {{"Dest", "device"}, {"Name", NAME}, {"Secret", ctr(passwordKey, iv("Secret", NAME), batchKey)},
                {"DefDeath", "2099/12/31"}, {"DefDigits", "8"}, {"DefAlg", "1"}, {"DefAddPIN", "1"}, {"DefPinType", "0"},
                {"DefInterval", "60"}, {"DefFormFactor", "20000001"}, {"HeaderMAC", null}};
        // The seed is encrypted under a key labelled from the batch key, TokenEncrypt and the
        // serial, with an IV built from the serial and "Seed". TokenMAC is filled in afterwards.
        String[][] tkn = {{"SN", SN}, {"Seed", "A" + ctr(label(batchKey, "TokenEncrypt", SN), iv(SN, "Seed"), seed)},
                {"TokenMAC", null}};
        // The header MAC covers the first 10 fields, which is every field except HeaderMAC itself,
        // under a key labelled from BatchMAC and the name.
        header[10][1] = Base64.getEncoder().encodeToString(cbcMac(label(batchKey, "BatchMAC", NAME), lines("TKNHeader", header, 10)));
        // In the same way, the token MAC covers the 2 fields SN and Seed, under a key labelled
        // from TokenMAC and the serial.
        tkn[2][1] = Base64.getEncoder().encodeToString(cbcMac(label(batchKey, "TokenMAC", SN), lines("TKN", tkn, 2)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair signer = generator.generateKeyPair();
        X500Name issuer = new X500Name("CN=batch");
        // The certificate is self-signed: issuer and subject are the same name, the serial is 1,
        // and it is signed with the private half of the key it carries.
        byte[] certificate = new JcaX509v3CertificateBuilder(issuer, BigInteger.ONE, new Date(0), new Date(4102444800000L), issuer,
                signer.getPublic()).build(new JcaContentSignerBuilder("SHA1withRSA").build(signer.getPrivate())).getEncoded();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        // The signature covers all 11 header lines and all 3 token lines, MACs included, so it
        // must come after both MACs are set.
        signature.update(lines("TKNHeader", header, 11));
        signature.update(lines("TKN", tkn, 3));
        // The XML is built last for the same reason, since a field still null would be written as
        // the text null.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TKNBatch>" + xml("TKNHeader", header) + xml("TKN", tkn)
                + "<TKNTrailer><BatchSignature>" + Base64.getEncoder().encodeToString(signature.sign())
                + "</BatchSignature><BatchCertificate>" + Base64.getEncoder().encodeToString(certificate)
                + "</BatchCertificate></TKNTrailer></TKNBatch>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs AES in CBC mode with a zero IV and returns the last cipher block as the MAC.
     */
    private static byte[] cbcMac(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // Zero-pads the data to whole 16-byte blocks, so 37 bytes become 48 and 80 stay 80. Empty
        // data leaves no block, and the copyOfRange below then throws.
        byte[] out = cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        return Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    /**
     * CTR needs no padding, so the ciphertext is as long as the data (16 bytes here) and is
     * returned as Base64 text.
     */
    private static String ctr(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    /**
     * Derives a key by placing out at offset 0 and in at offset 32 of a zero-filled 64-byte
     * buffer, then taking its CBC-MAC under key. Each label must fit in its 32 bytes.
     */
    private static byte[] label(byte[] key, String out, String in) throws Exception {
        byte[] labels = new byte[64];
        System.arraycopy(out.getBytes(StandardCharsets.UTF_8), 0, labels, 0, out.length());
        System.arraycopy(in.getBytes(StandardCharsets.UTF_8), 0, labels, 32, in.length());
        return cbcMac(key, labels);
    }

    /**
     * Takes at most 8 bytes from each string and zero-pads the rest. iv("Secret", "Batch1") is
     * Secret, two zeros, Batch1, two zeros, and iv(SN, "Seed") keeps only 00012345 of the serial.
     */
    private static byte[] iv(String first, String second) {
        byte[] iv = new byte[16];
        System.arraycopy(first.getBytes(StandardCharsets.UTF_8), 0, iv, 0, Math.min(8, first.length()));
        System.arraycopy(second.getBytes(StandardCharsets.UTF_8), 0, iv, 8, Math.min(8, second.length()));
        return iv;
    }

    /**
     * Writes one line per field, as section.name value plus a newline, over the first count
     * fields. A count below the array length leaves the MAC field out, for example TKN.SN
     * 000123456789 followed by the TKN.Seed line.
     */
    private static byte[] lines(String section, String[][] fields, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(section).append('.').append(fields[i][0]).append(' ').append(fields[i][1]).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes every field as an element, in array order, inside an element named after the section.
     * Values are written as they are.
     */
    private static String xml(String section, String[][] fields) {
        StringBuilder text = new StringBuilder("<").append(section).append('>');
        for (String[] field : fields) {
            text.append('<').append(field[0]).append('>').append(field[1]).append("</").append(field[0]).append('>');
        }
        return text.append("</").append(section).append('>').toString();
    }

    /**
     * Searches depth-first for the first view of the given type, whose text must equal text when
     * text is not null. Matching text casts the view to TextView, so type must then be a TextView
     * kind.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Makes up to 400 tries 25 ms apart, about 10 seconds of sleep. Each try first idles the main
     * looper so posted work runs, and a non-null result ends the wait. Running out of tries throws
     * AssertionError.
     */
    private static <T> T await(Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
