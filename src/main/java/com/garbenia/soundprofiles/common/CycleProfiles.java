/*
 * Switches to the next profile in the cycle list when a broadcast arrives and activates it.
 * Choosing profile 2 turns schedules off and remembers whether they had been on. Choosing any
 * other profile turns them back on if that flag is set.
 */
package com.garbenia.soundprofiles.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garbenia.soundprofiles.R;

/**
 * Receive broadcast messages in order to switch to the next profile<br>
 * 
 */
public class CycleProfiles extends BroadcastReceiver {

  private Context c;
  final ProfileList profList=new ProfileList();
  @Override
  public void onReceive(Context context, Intent intent) {
    c=context;
    long nextProfileId=cycle();
    SQL.setActiveProfile(nextProfileId);
    Helper.activateProfile(SQL.readProfile(nextProfileId), false, c);
  }
  /**
   * Example: ids {1,2,5} with active 5 gives currentIx 2 and nextIx 3, which wraps to ids[0]=1. An
   * active profile missing from the list is treated as index 0, so the result is ids[1].
   */
  private long cycle(){
    long nextProfileId=0;
    profList.fillCycleProfiles();
    long activeId=SQL.getActiveProfile();
    int currentIx=0;
    while (currentIx<profList.ids.length){
      if (activeId==profList.ids[currentIx]){
        break;
      }
      currentIx++;
    }
    // active profile not in the cycle list
    if (currentIx>=profList.ids.length){
      currentIx=0;
    }
    int nextIx=currentIx+1;
    if (nextIx>=profList.ids.length){
      nextProfileId=profList.ids[0];
    }else{
      nextProfileId=profList.ids[nextIx];
    }
    // The reactivate flag is set only if schedules were on, so cycling past profile 2 restores
    // them only in that case.
    if (nextProfileId==2){
      if (Helper.isSchedActivated())Helper.setSchedReactivateStatus(true);
      Helper.setSchedStatus(false);
      //send info toast to user
      Toast.makeText(MyApp.getAppCtx(), MyApp.getAppCtx().getString(R.string.sched_deactivated_msg), Toast.LENGTH_SHORT).show();
    }else{
      if (Helper.getSchedReactivateStatus()){
        Helper.setSchedStatus(true);
        Helper.setSchedReactivateStatus(false);
        //send info toast to user
        Toast.makeText(MyApp.getAppCtx(), MyApp.getAppCtx().getString(R.string.sched_activated_msg), Toast.LENGTH_SHORT).show();
      }
  }
  return nextProfileId;
  }


}
