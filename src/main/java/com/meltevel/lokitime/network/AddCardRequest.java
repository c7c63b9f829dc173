/*
 * Wraps one add_card call as a RoboSpice request: the constructor stores the site, user and card
 * number, and when the spice service runs it, loadDataFromNetwork hands them unchanged to
 * LokitimeApi.addCard and returns the parsed CardStatus.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.CardStatus;

public class AddCardRequest extends LokitimeSpiceRequest<CardStatus, LokitimeApi>
{
    private final String site_id;
    private final String user_id;
    private final String card_number;

    public AddCardRequest(String site_id, String user_id, String card_number)
    {
        super(CardStatus.class, LokitimeApi.class);
        this.site_id = site_id;
        this.user_id = user_id;
        this.card_number = card_number;
    }

    @Override
    public CardStatus loadDataFromNetwork() throws Exception
    {
        return getService().addCard(site_id, user_id, card_number);
    }
}
