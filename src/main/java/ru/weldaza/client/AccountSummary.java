/*
 * Flattens the account state into name, active flag, expiry, free flag and device counts. A
 * missing subscription or devices object throws, while a missing mode yields free=false.
 */
package ru.weldaza.client;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountSummary {
  static JSONObject project(JSONObject state) throws JSONException {
    JSONObject subscription = state.optJSONObject("subscription");
    JSONObject devices = state.optJSONObject("devices");
    JSONObject mode = state.optJSONObject("mode");
    if (subscription == null || devices == null)
      throw new JSONException("Missing account fields");
    return new JSONObject()
        .put("name", subscription.optString("name", "WR VPN"))
        .put("active", subscription.optBoolean("active"))
        .put("expires_at", subscription.opt("expires_at"))
        .put("free", mode != null && mode.optBoolean("free"))
        .put("devices_used", Math.max(0, devices.optInt("used")))
        .put("devices_limit", Math.max(0, devices.optInt("limit")));
  }
}
