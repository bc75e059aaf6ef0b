/*
 * Sends a text message and waits for the platform to report each part's outcome. sendSms registers
 * a fresh receiver for the SMS_SENT action, attaches one sent-report intent per message part and
 * polls the receiver's result. onReceive moves that result from 0 to 1 once every part reports
 * success, or to 2 as soon as any part reports failure.
 */
package com.jalrorel.game.yumsters;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;

public final class SmsSender extends BroadcastReceiver {
   private static String sentAction = "SMS_SENT";
   private volatile int pendingParts = 0;
   /**
    * 0 while pending, 1 when all parts were sent, 2 when a part failed; volatile because sendSms
    * polls it while onReceive writes it.
    */
   private volatile int result = 0;

   public static final boolean isSupported() {
      return true;
   }

   // Sends the message and blocks until every part is reported sent or one fails
   public static boolean sendSms(final String address, final String text) {
      SmsSender sent = new SmsSender();
      try {
         AppCtrl.context.registerReceiver(sent, new IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED);
         PendingIntent sentPI = PendingIntent.getBroadcast(AppCtrl.context, 0, new Intent(sentAction).setPackage(AppCtrl.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
         SmsManager sms = SmsManager.getDefault();
         // Example: a text split into 3 parts sets pendingParts to 3; three success reports bring
         // it to 0 and set result to 1.
         final ArrayList parts = sms.divideMessage(text);
         sent.pendingParts = parts.size();
         ArrayList sentIntents = new ArrayList();

         for(int i = 0; i < sent.pendingParts; ++i) {
            sentIntents.add(sentPI);
         }

         sms.sendMultipartTextMessage(address, (String)null, parts, sentIntents, (ArrayList)null);

         // Blocks the caller; it must not run on the UI thread, where a receiver registered this
         // way gets its broadcasts.
         while(sent.result == 0) {
            SystemClock.sleep(40L);
         }

         AppCtrl.context.unregisterReceiver(sent);
         return sent.result == 1;
      } catch (Exception e) {
         e.printStackTrace();
         // Registration itself may have failed, so an error from unregistering is ignored.
         try {
            AppCtrl.context.unregisterReceiver(sent);
         } catch (Exception notRegistered) {
         }
         return false;
      }
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      synchronized(this) {
         switch(this.getResultCode()) {
            // -1 is RESULT_OK; any other code marks failure at once, even if parts remain.
            case -1:
               --this.pendingParts;
               if(this.pendingParts <= 0) {
                  this.result = 1;
               }
               break;
            default:
               this.result = 2;
         }

      }
   }
}
