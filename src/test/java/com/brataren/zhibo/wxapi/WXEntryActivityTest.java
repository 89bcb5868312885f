/*
 * Robolectric tests for how WXEntryActivity handles SDK responses. Each test creates the activity,
 * passes a BaseResp to its onResp, and checks that the activity finishes and sends one broadcast
 * restricted to the app. An auth response must carry its code, and other responses must carry
 * their error string and no code.
 */
package com.brataren.zhibo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Creates the activity with a VIEW intent, casts it to IWXAPIEventHandler to deliver the
     * response, and returns the latest broadcast the shadow application recorded.
     */
    private Intent respond(BaseResp resp) {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(Intent.ACTION_VIEW)).create().get();
        ((IWXAPIEventHandler) activity).onResp(resp);
        assertTrue(activity.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.brataren.zhibo.weixinshare", intent.getAction());
        // The broadcast must name this app's package, so it is limited to the app itself.
        assertEquals(app.getPackageName(), intent.getPackage());
        return intent;
    }

    @Test
    public void authResponseIsBroadcastWithItsCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        Intent intent = respond(resp);
        // The -9 defaults make a missing extra fail rather than match. ERR_OK must arrive as 0,
        // and the type is checked literally as 1.
        assertEquals(0, intent.getIntExtra("errCode", -9));
        assertEquals(1, intent.getIntExtra("type", -9));
        assertEquals("auth-code-1", intent.getStringExtra("code"));
    }

    @Test
    public void otherResponsesAreBroadcastWithoutCode() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        Intent intent = respond(resp);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, intent.getIntExtra("errCode", 0));
        // Here the type is compared with the response's own getType, and errStr must arrive under
        // msg.
        assertEquals(resp.getType(), intent.getIntExtra("type", -9));
        assertEquals("cancelled", intent.getStringExtra("msg"));
        assertFalse(intent.hasExtra("code"));
    }
}
