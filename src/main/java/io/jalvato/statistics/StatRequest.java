/*
 * Builds the JSON body of a statistics POST sent to a path ending in the app id. Callers pass an
 * event category and client data and may merge extra fields with setParameter or
 * setAdditionalData. They then call setDefaultParams, which writes the common fields for the
 * chosen request type, and finally send or enqueue the request.
 */
package io.jalvato.statistics;

import io.jalvato.JalvaTo;
import io.jalvato.Session;
import io.jalvato.networking.ABRequest;
import io.jalvato.networking.Param;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class StatRequest extends ABRequest {

    private int eventCategory;
    private Param clientData;

    public enum StatRequestType{
        BASIC, SIMPLELINK
    }

    /**
     * Stays BASIC unless the three-argument constructor is used; it picks which default set
     * setDefaultParams writes.
     */
    private StatRequestType statType = StatRequestType.BASIC;

    public StatRequest(int eventCategory, Param clientData) {
        super("POST", "/stat/mobile/" + JalvaTo.appId);
        this.eventCategory = eventCategory;
        this.clientData = clientData;
    }

    public StatRequest(int eventCategory, Param clientData, StatRequestType type) {
        super("POST", "/stat/mobile/" + JalvaTo.appId);
        this.statType = type;
        this.eventCategory = eventCategory;
        this.clientData = clientData;
    }

    /**
     * Creates the body if needed and replaces any earlier additionalData; JSON errors are
     * swallowed and the request is returned for chaining.
     */
    public StatRequest setAdditionalData(Param additionalData) {
        try {
            if(param == null)
                param = new JSONObject();

            param.put("additionalData", additionalData.toJson());
        } catch (JSONException e) {
        }
        return this;
    }

    public StatRequest setDefaultParams() {
        if(statType == StatRequestType.BASIC) {
            fillDefaultParam();
        }else{
            fillSimpleLinkDefaultParam();
        }
        return this;
    }

    /**
     * With a body already present, keys are merged in one by one and same-named keys are replaced;
     * otherwise the param's JSON becomes the body. A failure partway through keeps the keys copied
     * so far.
     */
    @Override
    public StatRequest setParameter(Param param) {
        if(this.param != null) {
            try {
                JSONObject json = param.toJson();
                Iterator iter = json.keys();
                while(iter.hasNext()) {
                    String key = (String)iter.next();
                    this.param.put(key, json.get(key));
                }
            } catch(Exception e) {
                // ignore
            }
        } else {
            this.param = param.toJson();
        }
        return this;
    }


    private void fillDefaultParam() {
        try {
            if (param == null) {
                param = new JSONObject();
            }

            // Runs after any earlier setParameter, so these keys override caller values of the
            // same name; transactionId here is the session's transaction id.
            param.put("checkFunctionality", 0)
                    .put("sdkVersion", "M_A_v0.11.4")
                    .put("transactionId", Session.getCurrent().getTransactionId())
                    .put("eventCategory", eventCategory)
                    .put("clientData", clientData.toJson())
                    .put("originUrl", 0);

            // Only eventType and additionalData act as gap-filling defaults, so values set before
            // this call are kept.
            if(!param.has("eventType")) {
                param.put("eventType", 0);
            }

            if(!param.has("additionalData")) {
                param.put("additionalData", new Param().toJson());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillSimpleLinkDefaultParam() {
        try {
            if (param == null) {
                param = new JSONObject();
            }

            // Same as the BASIC set except that transactionId carries the session's simple-link
            // token and AdvertisingID is added.
            param.put("checkFunctionality", 0)
                    .put("sdkVersion", "M_A_v0.11.4")
                    .put("transactionId", Session.getCurrent().getSimplelinkToken())
                    .put("eventCategory", eventCategory)
                    .put("clientData", clientData.toJson())
                    .put("originUrl", 0)
                    .put("AdvertisingID", DeviceInfo.getGAID());

            if(!param.has("eventType")) {
                param.put("eventType", 0);
            }

            if(!param.has("additionalData")) {
                param.put("additionalData", new Param().toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callAsync(Callback callback) {
    	super.callAsync(callback);
    }

}
