/*
 * Tests how purchase signatures are checked, end to end through Utils.processIABResponse on a
 * launched MainActivity and directly on Security.verifyPurchase with a freshly generated RSA key
 * pair. The first test expects a purchase whose signature the app refuses to leave the stored pro
 * status at -1 and to show an error in the message bar.
 */
package net.dalrerel.sacal;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import net.dalrerel.sacal.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppRun {

    private static final String PURCHASE = "{\"orderId\":\"1\",\"productId\":\"net.dalrerel.sat.pro\",\"developerPayload\":\"x\"}";

    @Test
    public void aPurchaseWithABadSignatureIsRefused() {
        MainActivity activity = launch(null).get();
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");

        Utils.processIABResponse(activity, data, Activity.RESULT_OK);

        assertFalse(Utils.isPro());
        assertEquals(-1, Utils.getIntValue("proStatus"));
        assertEquals("Error processing the purchase", message(activity));
    }

    @Test
    public void signaturesAreCheckedAgainstTheKey() throws Exception {
        // A 1024-bit key pair with SHA1withRSA signing, the algorithms verifyPurchase uses, so the
        // first assertion shows that a matching signature is accepted.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(PURCHASE.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, PURCHASE, signature));
        // Changing orderId from 1 to 2 alters the signed bytes, so the same signature no longer
        // matches.
        assertFalse(Security.verifyPurchase(key, PURCHASE.replace("\"1\"", "\"2\""), signature));
        assertFalse(Security.verifyPurchase("<IAB_SIGNATURE>", PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE, null));
    }
}
