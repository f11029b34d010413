/*
 * Sends events through several public entry points (the JavaScript bridge, R1Helper, transactions
 * with line items and social permissions) and reads them back as the test back end received them.
 * Delivery happens off the test thread, so each group of emits is followed by a waitFor on
 * receivedEvent. The assertions then check how parameters, timestamps, transaction ids and line
 * items are shaped in the posted JSON.
 */
package com.valdedex.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valdedex.SdkTest;
import com.valdedex.emitter.javascript.R1ConnectJSInterface;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class EmitCallsTest extends SdkTest {

    @Before
    public void start() {
        startSdk();
    }

    @Test
    public void theBridgeTheHelperLineItemsAndPermissionsEmitThroughTheEmitter() throws Exception {
        // Stores an advertising id in the preferences file named for the Play services identifier,
        // using commit so it is written before the emits below run.
        app.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit()
                .putString("advertising_id", "a1b2c3d4-0000-4000-8000-00000000d0d0").commit();
        // The JSON string carries a number array and a nested object; the assertions expect the
        // array to be left out of the parameters and the nested object kept.
        new R1ConnectJSInterface().emit("Share", "{\"network\":\"mail\",\"ids\":[1,2],\"user\":{\"age\":30}}");
        // Null parameters with an explicit timestamp and transaction id; both come back as
        // top-level fields of the event, not as parameters.
        R1Helper.getInstance().emit("Helper", null, 42L, "tx-1");

        waitFor(() -> receivedEvent("Share") != null && receivedEvent("Helper") != null);
        JSONObject share = receivedEvent("Share").getJSONObject("parameters");
        assertEquals("mail", share.getString("network"));
        assertFalse(share.has("ids"));
        assertEquals(30, share.getJSONObject("user").getInt("age"));
        JSONObject helper = receivedEvent("Helper");
        assertEquals(42L, helper.getLong("timestamp"));
        assertEquals("tx-1", helper.getString("transaction_id"));
        // The helper and the emitter must report one shared session id.
        assertEquals(R1Emitter.getInstance().getSessionId(), R1Helper.getInstance().getSessionId());

        // The sixth argument is the one that comes back as pricePaid (49.5), not the fifth (59.5).
        R1EmitterLineItem shoe = new R1EmitterLineItem().createItem("sku-1", "Shoe", 2, "pair", 59.5f, 49.5f, null);
        R1Emitter.getInstance().emitTransaction("order-7", Arrays.asList(shoe), null);
        R1Emitter.getInstance().emitSocialPermissions(Collections.singletonList(R1SocialPermission.createPermission("email", true)));

        waitFor(() -> receivedEvent("Transaction") != null && receivedEvent("Social Permissions") != null);
        JSONObject purchase = receivedEvent("Transaction");
        assertEquals("order-7", purchase.getString("transaction_id"));
        JSONObject item = purchase.getJSONObject("parameters").getJSONArray("line_items").getJSONObject(0);
        assertEquals("sku-1", item.getString("productId"));
        assertEquals(2, item.getInt("quantity"));
        assertEquals(49.5, item.getDouble("pricePaid"), 0.001);
        JSONObject permission = receivedEvent("Social Permissions").getJSONObject("parameters").getJSONArray("permissions").getJSONObject(0);
        assertEquals("email", permission.getString("name"));
        assertTrue(permission.getBoolean("granted"));

        // The first line logged under this tag must be the Share emit, which was the first emit of
        // the test.
        assertTrue(ShadowLog.getLogsForTag("{R1Emitter}").get(0).msg.startsWith("emit Share"));
    }
}
