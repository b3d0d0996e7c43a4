/*
 * Callback for an SMS error, given its code and the phone number, which may be null.
 */
package com.quavotro.lib.sms;

public interface SMSListener {

    void onSmsError(int code, String phoneNumber);
}
