package com.jalrorel.game.yumsters;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the part of the platform's SMS service that Robolectric's SmsManager lacks: there,
 * divideMessage asks the absent SMS service for the subscription and throws. This shadow divides
 * the text with the platform's own SmsMessage for the default SMS subscription; sending is
 * Robolectric's, which records the message and its sent intents for a test to fire.
 */
@Implements(SmsManager.class)
public class SmsDividingShadow extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        // Divides by the default SMS subscription, unlike SmsManager, which uses its own
        // subscription.
        return SmsMessage.fragmentText(text, SubscriptionManager.getDefaultSmsSubscriptionId());
    }
}
