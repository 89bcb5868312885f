/*
 * Handles results that the WeChat SDK delivers to the app. onCreate builds the API with the app id
 * from Util and passes the launching intent to handleIntent; onNewIntent does the same for later
 * intents, and the SDK then calls onReq or onResp. onResp packs errCode, type, message and, for
 * auth replies, the auth code into a broadcast restricted to this package under the
 * "<package>.weixinshare" action, logs the outcome and finishes. Incoming requests are ignored.
 */
package com.brataren.zhibo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

/**
 * 微信分享的回调Activity
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = Util.getAppId(getApplicationContext());
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent();
        intent.putExtra("errCode",resp.errCode);
        intent.putExtra("type",resp.getType());
        intent.putExtra("msg",resp.errStr);
        // Only an auth response carries a code; the cast requires that type.
        if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH){
            intent.putExtra("code",((SendAuth.Resp)resp).code);
        }
        // Only this app's own receivers for this package-specific action get the result.
        intent.setAction(getPackageName()+".weixinshare");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // The broadcast has already gone out whatever the code is, so this switch only chooses a
        // log line.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.v(TAG,"发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.v(TAG,"发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.v(TAG,"发送被拒绝");
                break;
            default:
                Log.v(TAG,"发送返回");
                break;
        }
        // Finishing after each response means the activity stays open for just one callback.
        finish();
    }
}
