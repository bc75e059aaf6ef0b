/*
 * Calls apply on its SettingsPanel whenever an attached toggle changes, whatever the button or its
 * new state.
 */
package com.jalrorel.game.yumsters;

import android.widget.CompoundButton;

final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
   final SettingsPanel owner;

   ToggleListener(SettingsPanel owner) {
      this.owner = owner;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
      this.owner.apply();
   }
}
