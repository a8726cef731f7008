/*
 * Projects raw portal JSON into reduced views that keep only named scalar fields. pick copies
 * chosen fields of one object, and rows applies pick to the first entries of an array. project and
 * thread build the account view and a ticket thread from these two, capping every list so the
 * output stays bounded whatever the server sends.
 */
package ru.weldaza.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PortalData {
    // Copies only plain values; explicit JSON nulls are kept, long strings are cut.
    static JSONObject pick(JSONObject source, String fields) throws JSONException {
        JSONObject result = new JSONObject();
        if (source == null) return result;
        // Field names are split on single spaces. A field that is missing, or that holds an object
        // or array, is skipped, so the result can have fewer keys than requested.
        for (String field : fields.split(" ")) {
            Object value = source.opt(field);
            if (value != JSONObject.NULL) {
                if (value instanceof String) {
                    String text = (String) value;
                    // Caps each string at 4096 characters; shorter strings are copied whole.
                    value = text.substring(0, Math.min(4096, text.length()));
                } else if (!(value instanceof Number) && !(value instanceof Boolean)) continue;
            }
            result.put(field, value);
        }
        return result;
    }

    static JSONArray rows(JSONArray source, String fields, int limit) throws JSONException {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        // Reads at most limit entries and skips any that are not objects, so a limit of 30 over
        // [{...}, 5, {...}] yields two rows.
        for (int i = 0; i < Math.min(limit, source.length()); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row != null) result.put(pick(row, fields));
        }
        return result;
    }

    static JSONObject project(JSONObject state) throws Exception {
        JSONObject subscription = state.optJSONObject("subscription");
        JSONObject devices = state.optJSONObject("devices");
        JSONObject payment = state.optJSONObject("payment");
        JSONObject referral = state.optJSONObject("referral");
        JSONObject partner = state.optJSONObject("partner");
        JSONObject support = state.optJSONObject("support");
        // Only subscription and devices are required; every other section may be absent and then
        // projects to an empty object or empty lists.
        if (subscription == null || devices == null) throw new JSONException("Missing account fields");
        // summary is built by AccountSummary.project from the full state. The other keys are flat
        // picks, some with a capped list attached via put, which returns the same object.
        JSONObject result = new JSONObject()
                .put("summary", AccountSummary.project(state))
                .put("subscription", pick(subscription, "id name active expires_at"))
                .put("identity", pick(state.optJSONObject("identity"),
                "role verified display_name device_id first_name last_name username profile_key photo_version"))
                .put("account", pick(state.optJSONObject("account"),
                "bound display_name bonus_balance bonus_days"))
                .put("access", pick(state.optJSONObject("access"), "shared_guest bind_required"))
                .put("devices", pick(devices, "used limit base_limit extra_slots total_registered "
                        + "weldaza_bonus_limit weldaza_bonus_used missing_slots checkout_count "
                        + "checkout_amount slot_price_monthly")
                        .put("items", rows(devices.optJSONArray("items"), "id name custom_name type kind model os os_version "
                                + "first_seen_at last_update_at status weldaza_bonus_slot", 200)))
                .put("payment", pick(payment, "enabled transition_due")
                        .put("tariffs", rows(payment == null ? null : payment.optJSONArray("tariffs"),
                                "key title hours price price_without_router base_price device_surcharge router_surcharge available", 30)))
                .put("history", rows(state.optJSONArray("history"),
                        "kind title detail amount status created_at", 100))
                .put("configs", rows(state.optJSONArray("configs"),
                        "id name active expires_at selected", 100));

        // The referral view nests its own preferences object and three lists, and people is read
        // from the server's referrals array.
        JSONObject referralView = pick(referral, "enabled bonus_seconds bonus_days total_earned_days total_used_days "
                + "registered paid debt_days earned_last_30_days has_more");
        referralView.put("preferences", pick(referral == null ? null : referral.optJSONObject("preferences"),
                "auto_apply peer_id"));
        referralView.put("peers", rows(referral == null ? null : referral.optJSONArray("peers"), "id name active expires_at", 100));
        referralView.put("history", rows(referral == null ? null : referral.optJSONArray("history"),
                "title entry_type type value days seconds kind status created_at", 100));
        referralView.put("people", rows(referral == null ? null : referral.optJSONArray("referrals"),
                "username paid_orders paid_total earned_days created_at last_paid_at", 100));
        result.put("referral", referralView);

        // partner and support follow the same pattern: a scalar pick with one capped list
        // attached.
        result.put("partner", pick(partner, "enabled label monthly_limit issued_month activated_month waiting_month "
                + "active_customers access_days access_label max_batch_size")
                .put("history", rows(partner == null ? null : partner.optJSONArray("history"),
                        "id status issued_at first_refreshed_at activated_at bind_deadline", 100)));
        result.put("support", pick(support, "max_images max_image_bytes")
                .put("tickets", rows(support == null ? null : support.optJSONArray("tickets"),
                        "id question status reply created_at replied_at", 30)));
        return result;
    }

    /**
     * Projects up to 12 attachments and tags each with a kind taken from its url. The three kinds
     * match the file segments that PortalApi.route allows under /tickets/<id>/.
     */
    static JSONArray files(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int i = 0; i < Math.min(12, source.length()); i++) {
            JSONObject file = source.optJSONObject(i);
            if (file == null) continue;
            String url = file.optString("url");
            // A url without either attachments segment, or a missing url, defaults to files.
            String kind = url.contains("/reply-attachments/") ? "reply-attachments"
                    : url.contains("/attachments/") ? "attachments" : "files";
            result.put(pick(file, "id name size media_type").put("kind", kind));
        }
        return result;
    }

    /**
     * ticket must not be null: pick tolerates null but the messages lookup does not. At most 100
     * messages are kept, each with its own attachment list.
     */
    static JSONObject thread(JSONObject ticket) throws Exception {
        JSONObject result = pick(ticket, "id question status created_at has_older can_reply");
        JSONArray messages = new JSONArray();
        JSONArray source = ticket.optJSONArray("messages");
        if (source != null) for (int i = 0; i < Math.min(100, source.length()); i++) {
            JSONObject message = source.optJSONObject(i);
            if (message == null) continue;
            messages.put(pick(message, "id role body created_at")
                    .put("attachments", files(message.optJSONArray("attachments"))));
        }
        return result.put("messages", messages);
    }
}
