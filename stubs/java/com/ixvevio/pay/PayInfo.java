// Stand-in for the TV pay SDK's order (billing, not served): what the app asks to buy, and the
// order id the pay manager gives the attempt.
package com.ixvevio.pay;

import org.json.JSONObject;

public class PayInfo {
    JSONObject customData;
    String name;
    int quantity;
    double price;
    String callbackOrderID;

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCallbackOrderID() {
        return callbackOrderID;
    }
}
