/*
 * Parses the V2 "Data" object into a FwyzlPosMbCard held in data.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class FwyzlPosMbCardRsltV2 extends BaseJsonRsltV2<FwyzlPosMbCard> {
    @Override
    public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

        JSONObject jsonCard = jsonRslt.getJSONObject("Data");

        FwyzlPosMbCard quickCard = new FwyzlPosMbCard();
        // Assigned before the fields are parsed, so data holds the card even if
        // parseFwyzlPosMbCard then throws.
        this.data = quickCard;

        quickCard.parseFwyzlPosMbCard(jsonCard);
    }
}
