/*
 * Activity that forwards its lifecycle and activity results to an AppCtrl created in onCreate.
 * Each callback runs the platform implementation first and then the controller's. The null checks
 * cover callbacks that arrive before onCreate has created the controller.
 */
package com.jalrorel.game.yumsters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Application extends Activity {
   private AppCtrl controller = null;

   public Application() {
      this.controller = null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(this.controller != null) {
         // AppCtrl.getActivityResult depends on this: its waiting thread is released only through
         // this forwarded call.
         this.controller.onActivityResult(requestCode, resultCode, data);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A new controller for each activity instance replaces AppCtrl's static state.
      this.controller = new AppCtrl(this);
      this.controller.onCreate();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.controller != null) {
         this.controller.onDestroy();
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      if(this.controller != null) {
         this.controller.onPause();
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      if(this.controller != null) {
         this.controller.onResume();
      }

   }

   @Override
   protected void onStart() {
      super.onStart();
      if(this.controller != null) {
         this.controller.onStart();
      }

   }

   @Override
   protected void onStop() {
      super.onStop();
      if(this.controller != null) {
         this.controller.onStop();
      }

   }
}
