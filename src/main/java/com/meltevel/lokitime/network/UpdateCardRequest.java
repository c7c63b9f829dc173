/*
 * Sends a card number for a user at a site to updateCard on LokitimeApi and returns the CardStatus
 * it gives back.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.CardStatus;

public class UpdateCardRequest extends LokitimeSpiceRequest<CardStatus, LokitimeApi> {

    private final String site_id;
    private final String card_number;
    private final String user_id;

    /**
     * Parameters run site, user, card, which differs from the field declaration order, so callers
     * must follow this parameter order.
     */
    public UpdateCardRequest( String site_id, String user_id,String card_number) {
        super(CardStatus.class, LokitimeApi.class);
        this.site_id = site_id;
        this.user_id = user_id;
        this.card_number = card_number;
    }

    @Override
    public CardStatus loadDataFromNetwork() throws Exception {
        return getService().updateCard( site_id,user_id,card_number);
    }

}
