package com.meltevel.lokitime.model;

import java.util.Date;

/**
 * One card read: the card number and when it was read.
 */
public class CardAction {
    private String cardNumber;
    private Date date;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
