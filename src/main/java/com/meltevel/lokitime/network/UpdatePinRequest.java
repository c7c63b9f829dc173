/*
 * Sends a user's new pin to updatePin on LokitimeApi; the result is typed as CardStatus, the same
 * status model the card update uses.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.CardStatus;

public class UpdatePinRequest extends LokitimeSpiceRequest<CardStatus, LokitimeApi> {

    private final String user_id;
    private final String pin;

    public UpdatePinRequest(String user_id, String pin) {
        super(CardStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.pin = pin;
    }

    @Override
    public CardStatus loadDataFromNetwork() throws Exception {
        return getService().updatePin(user_id, pin);
    }

}
