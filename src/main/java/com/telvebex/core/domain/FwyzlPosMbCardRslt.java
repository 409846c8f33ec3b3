/*
 * Parses the legacy "val" object into a FwyzlPosMbCard held in returnValue.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class FwyzlPosMbCardRslt extends BaseJsonRslt<FwyzlPosMbCard> {
    @Override
    public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

        JSONObject jsonCard = jsonRslt.getJSONObject("val");

        FwyzlPosMbCard quickCard = new FwyzlPosMbCard();
        // Assigned before the fields are parsed, so returnValue holds the card even if
        // parseFwyzlPosMbCard then throws.
        this.returnValue = quickCard;

        quickCard.parseFwyzlPosMbCard(jsonCard);
    }
}
