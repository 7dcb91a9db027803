package com.app.base.messaging;

/**
 * A text message to send: its address ("sms://" and the number) and its text.
 */
public class SmsMessage {

    private final String address;
    private final String text;

    /**
     * Neither value is checked; address and text are kept as given.
     */
    public SmsMessage(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    public String getText() {
        return text;
    }
}
