/*
 * Runs an account lookup off the main thread with AsyncTask and reports through
 * AccountInfoCallback. The raw-typed overrides cast and delegate to typed helpers. onPreExecute
 * calls onStart, doInBackground builds the JSON request and parses the reply, and onPostExecute
 * picks onSuccess or onError.
 */
package com.ixtatec.assistant;

import android.os.AsyncTask;

import com.melvabex.sdk.business.iab.oversea.pay.Bean.ChargeVerifyBean;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoTask  extends AsyncTask{
    private AccountInfoCallback callback;

    /**
     * The callback must not be null, because every stage calls it without a check.
     */
    public AccountInfoTask(AccountInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * params are positional: [0] is the API path, [1] the account and [2] the supplier, and fewer
     * than three throws. The body sent is {"accountInfo":{"account":...,"supplier":...}}.
     */
    protected ChargeVerifyBean requestAccountInfo(String... params) {

        JSONObject requestJson = new JSONObject();
        JSONObject accountInfo = new JSONObject();

        try {
            accountInfo.put("account", params[1]);
            accountInfo.put("supplier", params[2]);
            requestJson.put("accountInfo",accountInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = ApiClient.request(params[0],requestJson.toString());
        return  JsonParser.fromJson(response,ChargeVerifyBean.class);
    }

    protected void handleResult(ChargeVerifyBean result) {
        super.onPostExecute(result);
        // Success needs the bean, its data and its user info all to be present. The data's token
        // is passed as the sign argument.
        if(result != null && result.getData() != null && result.getData().getUserInfo() != null){
            callback.onSuccess(result.getData().getUserInfo().getAccountName(), result.getData().getUserInfo().getCoins(), result.getData().getToken());
        }else{
            callback.onError("获取账户信息失败");
        }
    }

    protected void handleProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast holds only when execute got a String[] as its whole argument array, as
        // fetchAccountInfo passes it. Separate arguments would arrive as an Object[] and fail the
        // cast.
        return this.requestAccountInfo((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((ChargeVerifyBean)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        this.handleProgress((Integer[])progress);
    }
}
