/*
 * Edits one sound-profile schedule: an optional time condition, an optional Wi-Fi condition, how
 * the two combine, the profile to switch to and a fallback profile. onCreate loads an existing
 * schedule when a positive schedId extra is passed, fills the widgets and wires the listeners. The
 * time and Wi-Fi text views open sub-editors, and their results come back through onActivityResult
 * into the shared weekSched and wifiSched fields. Save validates the input, writes the schedule
 * and its two parts, may switch the profile at once or hand control to another schedule,
 * broadcasts the change and closes. Delete removes the schedule's rows and may hand control to a
 * schedule from the history.
 */
package com.garbenia.soundprofiles.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.ProfileList;
import com.garbenia.soundprofiles.common.SQL;
import com.garbenia.soundprofiles.common.Schedule;
import com.garbenia.soundprofiles.common.WeekSched;
import com.garbenia.soundprofiles.common.WifiSched;

public class SchedEdit extends Activity {


    /**
     * The edited schedule. The checkbox listeners write wifiOn and timeOn into it as the user
     * toggles them, so by save time its flags match the screen.
     */
    Schedule sched;
    WifiSched wifiSched;
    WeekSched weekSched;

    /**
     * Zero means a new schedule. It is set from the intent extra and then replaced by the id that
     * writeSchedule returns on save.
     */
    long schedId = 0;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int WIFI_ID = 1;
    static final int TIME_ID = 2;

@SuppressLint("NewApi")
@Override
public void onCreate(Bundle savedInstanceState) {

	// The theme is set before super.onCreate and setContentView, because Android applies a theme
	// only to views inflated after it.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setTheme(android.R.style.Theme_Holo);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.schedule_edit);

    // Defaults for a new schedule. When editing, these are replaced by the rows read from the
    // database.
    sched = new Schedule();
    wifiSched= new WifiSched();
    weekSched= new WeekSched();

	CheckBox wifiOn = (CheckBox) findViewById(R.id.edsWifiOnCb);
    CheckBox timeOn = (CheckBox) findViewById(R.id.edsTimeOnCb);

    CheckBox stick = (CheckBox) findViewById(R.id.edsStickCb);
    CheckBox on = (CheckBox) findViewById(R.id.edsOnCb);

    Spinner spLogic = (Spinner) findViewById(R.id.edsConnSp);
    final LinearLayout connLl = (LinearLayout) findViewById(R.id.edsConnLl);
    Spinner spProfile = (Spinner) findViewById(R.id.edsProfileSp);
    Spinner spFallbackProfile = (Spinner) findViewById(R.id.edsFallbackProfileSp);
    final TextView wifiTv = (TextView) findViewById(R.id.esdWifiTv);
    final TextView timeTv = (TextView) findViewById(R.id.edsTimeTv);
    final CheckBox oneTime = (CheckBox) findViewById(R.id.edsOneTimeCb);
    ImageButton btSave = (ImageButton) findViewById(R.id.edsSaveBtn);
    ImageButton btHelp = (ImageButton) findViewById(R.id.edsHelpBtn);
    ImageButton btCancel = (ImageButton) findViewById(R.id.edsCancelBtn);
    ImageButton btDelete = (ImageButton) findViewById(R.id.edsDelBtn);
    final EditText edtName = (EditText) findViewById(R.id.edsNameEdt);

    // Without extras, or with a schedId of 0 or less, the screen edits a new schedule and the
    // delete button stays in its layout state.
    Bundle extra = getIntent().getExtras();
    if (extra != null) {
        schedId = extra.getLong("schedId");

        if (schedId > 0){
        	sched = SQL.readSchedule(schedId);
        }
    }

	// The spinner positions index both the names and the ids arrays of the filled profile list.
	ProfileList profList = new ProfileList();
	profList.fill();
	
    final String[] profNames=profList.names;
    final long [] profIds=profList.ids;


    ArrayAdapter<String> adapterP = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profNames);
    adapterP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spProfile.setAdapter(adapterP);

    ArrayAdapter<String> adapterF = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profNames);
    adapterF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spFallbackProfile.setAdapter(adapterP);


    // Only an existing schedule fills the widgets from stored rows. A new one keeps the layout's
    // default checks and visibility.
    if (schedId > 0){
        btDelete.setVisibility(View.VISIBLE);

    	if (sched.name.length()>0) edtName.setText(sched.name);

    	wifiSched=SQL.readWifiSched(schedId);
    	weekSched=SQL.readWeekSched(schedId);
    	
    	// getPos maps a stored profile id back to its spinner position.
    	int pos=profList.getPos(sched.profile);
    	spProfile.setSelection(pos, true);
    	
    	pos=profList.getPos(sched.fallbackProfile);
    	spFallbackProfile.setSelection(pos, true);
    	
    	

        String wtext2="";
        
        // The time text stays a prompt unless stopOn is 1. Save uses the same flag to decide
        // whether a time has been chosen.
        String wtext=getString(R.string.eds_selecttime);
    	if (weekSched.stopOn==1)
    	{
    		String text1=Helper.getWeekSchedText(weekSched);
  			text1+=" "+Helper.getTimeSchedText(weekSched);
  			wtext=text1;
    	}
    	wtext2=getString(R.string.eds_selectwifi);
    	// Two marker values of ssid, anyWifiConnected and wifiNotConnected, get their own phrases.
    	// Any other non-empty value is shown as the network name.
    	if (wifiSched.ssid.length()>0)
    	{
    		String text1="";
    		if (wifiSched.ssid.equals(MyApp.anyWifiConnected)) text1=getString(R.string.sched_wifi_condition) +" "+getString(R.string.sched_wifi)+" "+getString(R.string.sched_anyWifiConnected);
    		else if (wifiSched.ssid.equals(MyApp.wifiNotConnected)) text1=getString(R.string.sched_wifi_condition) +" " + getString(R.string.sched_noWifi) ;
    		else text1=getString(R.string.sched_wifi_condition)+" "+getString(R.string.sched_wifi)+" "+wifiSched.ssid;
    		
    			
    			wtext2=text1;
    	}

        timeTv.setText(wtext+"");
        wifiTv.setText(wtext2+"");

        // A stored "and" selects position 0. Every other value, including "or", selects position
        // 1.
        if (sched.logicConn.equals("and"))
        {
        	spLogic.setSelection(0);
        }
        else spLogic.setSelection(1);
        
        
        if (sched.oneTimeExecution){
            oneTime.setChecked(true);
        }    	

        // These setChecked calls run before the listeners are attached, so they do not fire them.
        // The sched flags therefore come straight from the database row.
        if (sched.timeOn==1)
        {
            timeOn.setChecked(true);
            timeTv.setVisibility(View.VISIBLE);
            oneTime.setVisibility(View.VISIBLE);
        }
        if (sched.wifiOn==1)
        {
            wifiOn.setChecked(true);
            wifiTv.setVisibility(View.VISIBLE);       	
        }
        // The logic spinner only matters when both conditions are enabled, so its row is shown
        // only then.
        if (sched.wifiOn==1 && sched.timeOn==1)
        {
        	connLl.setVisibility(View.VISIBLE);
        }
        if (sched.stick==1) stick.setChecked(true);
        else stick.setChecked(false);

        if (sched.schedOn==1) on.setChecked(true);
        else on.setChecked(false);

    }

    // Keeps sched.wifiOn and the text view's visibility in step with the checkbox. It also
    // recomputes whether the and/or row should show.
    wifiOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				wifiTv.setVisibility(View.VISIBLE);
				sched.wifiOn=1;
			} else {
				wifiTv.setVisibility(View.GONE);
				sched.wifiOn=0;
			}
			if (	sched.timeOn==1 && sched.wifiOn==1 )
			{
				connLl.setVisibility(View.VISIBLE);
			}
			else connLl.setVisibility(View.GONE);

		}
    });
    // Mirrors the Wi-Fi listener for the time condition. The one-time checkbox is shown and hidden
    // together with the time text.
    timeOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                timeTv.setVisibility(View.VISIBLE);
                oneTime.setVisibility(View.VISIBLE);
                sched.timeOn=1;
            } else {
                timeTv.setVisibility(View.GONE);
                oneTime.setVisibility(View.GONE);
                sched.timeOn=0;
            }
			if (	sched.timeOn==1 && sched.wifiOn==1 )
			{
				connLl.setVisibility(View.VISIBLE);
			}
			else connLl.setVisibility(View.GONE);

        }
    });


    // Passes the current ssid to the Wi-Fi editor. The chosen value returns as the "wifi" extra
    // under WIFI_ID.
    wifiTv.setOnClickListener(new OnClickListener() { public void onClick(View v) { 
    	Intent intent = new Intent(SchedEdit.this, SchedWifiEdit.class);
    	intent.putExtra("ssid", wifiSched.ssid);
    	startActivityForResult(intent,WIFI_ID);   
    	} 
    } );

    
    // Passes the current week fields to the time editor. onActivityResult reads the answer back
    // under other keys, such as startHour and stoptimeOn.
    timeTv.setOnClickListener(new OnClickListener() { public void onClick(View v) { 
    	Intent intent = new Intent(SchedEdit.this, SchedTimeEdit.class);
    	intent.putExtra("schedId", schedId);
    	intent.putExtra("mon", weekSched.mon);
    	intent.putExtra("tue", weekSched.tue);
    	intent.putExtra("wed", weekSched.wed);
    	intent.putExtra("thu", weekSched.thu);
    	intent.putExtra("fri", weekSched.fri);
    	intent.putExtra("sat", weekSched.sat);
    	intent.putExtra("sun", weekSched.sun);
    	intent.putExtra("hStart", weekSched.hStart);
    	intent.putExtra("mStart", weekSched.mStart);
    	intent.putExtra("stopOn", weekSched.stopOn);
    	intent.putExtra("hStop", weekSched.hStop);
    	intent.putExtra("mStop", weekSched.mStop);
    	startActivityForResult(intent,TIME_ID);   
    	} 
    } );

    
    // Checks run in a fixed order: at least one condition, then a chosen time if time is on, then
    // a chosen network if Wi-Fi is on. Only the first failure is shown, and the screen stays open.
    btSave.setOnClickListener(new OnClickListener() { public void onClick(View v) {
    	
    	sched.name=edtName.getText().toString();
    	boolean error=false;
    	
    	if (sched.timeOn==0 && sched.wifiOn==0 )
    	{
    		error=true;
    		errorMessage(SchedEdit.this.getString(R.string.eds_error_noselection));
    	}
    	
    	// A time counts as chosen only when stopOn is 1. onActivityResult sets that flag only when
    	// the editor returned stoptimeOn as true.
    	if (!error && sched.timeOn==1 && weekSched.stopOn==0 )
    	{
    		error=true;
    		errorMessage(SchedEdit.this.getString(R.string.eds_error_notime));
    	}
    	
    	if (!error && sched.wifiOn==1 && wifiSched.ssid.length()==0 )
    	{
    		error=true;
    		errorMessage(SchedEdit.this.getString(R.string.eds_error_nowifi));
    	}

    	if (error==false)
    	{
            if (stick.isChecked()) sched.stick=1;
            else sched.stick=0;
            if (on.isChecked()) sched.schedOn=1;
            else sched.schedOn=0;
            if (oneTime.isChecked()){
                sched.oneTimeExecution = true;
            }			
            else sched.oneTimeExecution = false;

    		// profIds is parallel to profNames, so the spinner position indexes the id of the
    		// chosen profile.
    		sched.profile=(int)profIds[spProfile.getSelectedItemPosition()];
            sched.fallbackProfile=(int)profIds[spFallbackProfile.getSelectedItemPosition()];
            if(spLogic.getSelectedItemPosition()==0) sched.logicConn="and";
            else sched.logicConn="or";

            // The wifi and week writers get the id from before the write, which is 0 for a new
            // schedule. Their records carry the id that writeSchedule just returned.
            long oldId=schedId;
            schedId=SQL.writeSchedule(sched, schedId);
            	wifiSched.schedId=(int)schedId;
                weekSched.schedId=(int)schedId;
            	SQL.writeWifiSched(wifiSched, oldId);
            	weekSched.id=SQL.writeWeekSched(weekSched, oldId);
            // testMs feeds the next condition. With "or" logic, a value of 0 allows the immediate
            // Wi-Fi check below.
            long testMs=Helper.writeSchedMs(sched.timeOn==1, sched.profile, sched.fallbackProfile, weekSched,false,false);
                
            //Wird Programm durch Wifi Verbindung gestartet, wird die Entsprechende
            //Programmeingabe sofort ausgeführt
            if (sched.timeOn==0 || (sched.logicConn.equals("or") && (testMs==0) ) )
            {
            	// wifiSSid stays empty unless the current connection state matches something. An
            	// empty value skips the immediate activation.
            	String wifiSSid="";
            	
            	WifiManager wifiManager = (WifiManager)MyApp.getAppCtx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            	ConnectivityManager conManager = (ConnectivityManager)MyApp.getAppCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo currentNetworkInfo =conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
            	// When connected, the anyWifiConnected marker matches any network. Otherwise the
            	// real SSID is used, with the double quotes that Android puts around it removed,
            	// so "Home" in quotes becomes Home.
            	if (currentNetworkInfo.getDetailedState() == DetailedState.CONNECTED)
            	{
                    if (wifiSched.ssid.equals(MyApp.anyWifiConnected)){wifiSSid=MyApp.anyWifiConnected;}
                    else
                    {
                    	wifiSSid=wifiManager.getConnectionInfo().getSSID();
                    	if (wifiSSid!=null) wifiSSid=wifiSSid.replace("\"", "");
                    	else wifiSSid="";
                    }
            	}
            	else //nicht verbunden
                    if (currentNetworkInfo.getDetailedState() == DetailedState.DISCONNECTED){
                        // When disconnected, only a schedule set to the wifiNotConnected marker
                        // can match. Any other state leaves wifiSSid empty.
                        if (wifiSched.ssid.equals(MyApp.wifiNotConnected))wifiSSid=MyApp.wifiNotConnected;
                    }


            	// The current network must equal the schedule's ssid or marker, and the schedule
            	// must be switched on.
            	if (wifiSSid.length()>0 && wifiSched.ssid.equals(wifiSSid) && sched.schedOn==1)
            	{
            		Datenbank db =new Datenbank(MyApp.getApp());
            		SQLiteDatabase sql=db.getWritableDatabase();
            		// The profile changes only if scheduling is activated and the running schedule
            		// is not sticky. The running schedule is the row marked active=2. It is
            		// demoted to 1 first and this row promoted second; in the reverse order the
            		// demotion would also catch this row.
            		if (Helper.isSchedActivated())
            		{
			            boolean isSticky=Helper.isActSchedSticky(sql);
            			if (!isSticky)
            			{
                            long active_id= sched.profile;
                            SQL.setActiveProfile(active_id);
            				Helper.activateProfile(SQL.readProfile(active_id), false, SchedEdit.this);
            				sql.execSQL("update schedules set active=1 where active=2");
            				sql.execSQL("update schedules set active=2 where _id="+schedId);
            			}
            			
            		}
            		// A history row is added whenever the Wi-Fi condition matched, even when the
            		// profile was not switched.
            		String sqls=String.format("insert into sched_history (sched_id,ms_start) values(%d,%d)",schedId, System.currentTimeMillis());
            		sql.execSQL(sqls);
            		
            		sql.close();
            		db.close();
            	}
            }

            // active is taken from the loaded row, where 2 marks the schedule that is currently
            // running. After the edit, its conditions are tested again.
            if (sched.active==2)
            {
            	Datenbank db =new Datenbank(MyApp.getApp());
            	SQLiteDatabase sql=db.getWritableDatabase();
            	boolean schedActiveStill = testStillActive(sql);
            	if (!schedActiveStill)
            	{
            		// If the conditions no longer hold, control falls back. The history schedule's
            		// profile is used when it is positive; otherwise this schedule's
            		// fallbackProfile is. For example, if the history returns profile 0 and id 0,
            		// the fallback profile is activated and no other row is marked running.
            		Schedule newSchedule = Helper.getFallbackFromHistory(Helper.getWifiConn(), sql);
            		
            		if (Helper.isSchedActivated())
            		{
            			long active_id=sched.fallbackProfile;
            			if (newSchedule.profile>0) active_id=newSchedule.profile;

                        SQL.setActiveProfile(active_id);
            			Helper.activateProfile(SQL.readProfile(active_id), false, SchedEdit.this);
            			sql.execSQL("update schedules set active=1 where _id="+schedId);
            			if (newSchedule.id>0) sql.execSQL("update schedules set active=2 where _id="+newSchedule.id);
            		}
            	}
            	sql.close();
            	db.close();
            }

            // Sent on every successful save, so listeners learn that schedules changed, whether or
            // not a profile was switched.
            Intent in = new Intent();
            in.setAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION);
            MyApp.appCtx.sendBroadcast(in);
            finish();
    	}

    	
    } } );

    btHelp.setOnClickListener(new OnClickListener() { public void onClick(View v) { 
        Intent intent = new Intent(SchedEdit.this, ContextHelp.class);
        intent.putExtra("content", "schedule_help");
        startActivity(intent);
    } });

    btCancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { finish(); } } );
    
    btDelete.setOnClickListener(new OnClickListener() { public void onClick(View v) { 
    	confirmDelete();
    } } );

}	
	
    /**
     * Shows a simple dialog. Its OK and cancel handlers are empty, so dismissing it only closes
     * the dialog and the user stays on the form.
     */
    public void errorMessage(String mess) {
        new AlertDialog.Builder(this)
        .setTitle("Message")
        .setMessage(mess)
        .setPositiveButton("Ok",
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        })
        .show();              
    }
 
    

    /**
     * The schedule is deleted and the screen closed only after a yes. No or cancel leave
     * everything unchanged.
     */
    private void confirmDelete()
      {
         new AlertDialog.Builder(this)
         .setTitle("")
         .setMessage(getString(R.string.eds_confirm_delete))
         .setPositiveButton(getString(R.string.yes),
             new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                delSchedule();
                 finish();
             }
         })
         .setNegativeButton(getString(R.string.no),
                 new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {                      
                 }
             })
         .setOnCancelListener(new OnCancelListener() {
             public void onCancel(DialogInterface dialog) {                
             }
         })
         .show();              
      }

    
  /**
   * Deletes every row keyed by schedId from the schedule, week, Wi-Fi, ms and history tables. For
   * a new schedule, schedId is 0.
   */
  private void delSchedule()
  {
	Datenbank db =new Datenbank(MyApp.getApp());
	SQLiteDatabase sql=db.getWritableDatabase();
	String sqls=String.format("delete from schedules where _id=%d", schedId);
	sql.execSQL(sqls);
	sqls=String.format("delete from schedule_week where sched_id=%d", schedId);
	sql.execSQL(sqls);
	sqls=String.format("delete from schedule_wifi where sched_id=%d", schedId);
	sql.execSQL(sqls);
	sqls=String.format("delete from sched_ms where sched_id=%d", schedId);
	sql.execSQL(sqls);
	sqls=String.format("delete from sched_history where sched_id=%d", schedId);
	sql.execSQL(sqls);
	
	// If the deleted schedule was running, control passes to the schedule from the history. This
	// happens only when both its profile and its id are positive; otherwise no profile is
	// switched. Unlike save, this path does not check isSchedActivated.
	if (sched.active==2)
	{
    	Schedule newSchedule = Helper.getFallbackFromHistory(Helper.getWifiConn(), sql);
    	if (newSchedule.profile>0 && newSchedule.id>0)
    	{
    		SQL.setActiveProfile(newSchedule.profile);
    		Helper.activateProfile(SQL.readProfile(newSchedule.profile), false, SchedEdit.this);
			sql.execSQL("update schedules set active=2 where _id="+newSchedule.id);
    	}
	}		

	sql.close();
	db.close();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
      // Results other than RESULT_OK leave wifiSched, weekSched and the texts unchanged.
      switch(requestCode){
      case WIFI_ID:
          if(resultCode==Activity.RESULT_OK){
        	  // An empty returned value puts back the select-Wi-Fi prompt and later fails save's
        	  // Wi-Fi check.
        	  wifiSched.ssid = data.getStringExtra("wifi");
        	  String wtext="";
              wtext=SchedEdit.this.getString(R.string.eds_selectwifi);
        	  if (wifiSched.ssid.length()>0)
        	  {
        		  String text1="";
        		  if (wifiSched.ssid.equals(MyApp.anyWifiConnected)) text1=SchedEdit.this.getString(R.string.sched_wifi_condition) +" "+SchedEdit.this.getString(R.string.sched_wifi)+" "+SchedEdit.this.getString(R.string.sched_anyWifiConnected);
        		  else if (wifiSched.ssid.equals(MyApp.wifiNotConnected)) text1=SchedEdit.this.getString(R.string.sched_wifi_condition) +" " + SchedEdit.this.getString(R.string.sched_noWifi) ;
        		  else text1=SchedEdit.this.getString(R.string.sched_wifi_condition)+" "+ SchedEdit.this.getString(R.string.sched_wifi)+" "+wifiSched.ssid;

        		  wtext=text1;
        	  }
              final TextView tv = (TextView) findViewById(R.id.esdWifiTv);
              tv.setText(wtext+"");

          }
          break;
          
          
      case TIME_ID:
          if(resultCode==Activity.RESULT_OK){
              final TextView tv = (TextView) findViewById(R.id.edsTimeTv);
              // Day flags are stored as 0 or 1. A missing extra counts as false, which gives 0.
              if (data.getBooleanExtra("mon", false)) weekSched.mon=1;
              else weekSched.mon=0;
              if (data.getBooleanExtra("tue", false)) weekSched.tue=1;
              else weekSched.tue=0;
              if (data.getBooleanExtra("wed", false)) weekSched.wed=1;
              else weekSched.wed=0;
              if (data.getBooleanExtra("thu", false)) weekSched.thu=1;
              else weekSched.thu=0;
              if (data.getBooleanExtra("fri", false)) weekSched.fri=1;
              else weekSched.fri=0;
              if (data.getBooleanExtra("sat", false)) weekSched.sat=1;
              else weekSched.sat=0;
              if (data.getBooleanExtra("sun", false)) weekSched.sun=1;
              else weekSched.sun=0;
              
              String text1=Helper.getWeekSchedText(weekSched);
              
              // The start time falls back to 0:00 when its extras are missing.
              weekSched.hStart=data.getIntExtra("startHour", 0);
              weekSched.mStart=data.getIntExtra("startMin", 0);
              // Stop fields are updated only when a stop time was chosen. Otherwise the old hStop
              // and mStop stay, but stopOn is 0, so save rejects an enabled time condition.
              if (data.getBooleanExtra("stoptimeOn", false))
              {
            	  weekSched.stopOn=1;
                  weekSched.hStop=data.getIntExtra("stopHour", 0);
                  weekSched.mStop=data.getIntExtra("stopMin", 0);
              }
              else
              {
            	  weekSched.stopOn=0;
              }
              
              
              // Here the days and times are joined with a line break, while onCreate joins them
              // with a space.
              text1+="\n"+Helper.getTimeSchedText(weekSched);
              
              
              
              tv.setText(text1);
          }
          break;
          
      }

      
  }

    /**
     * tests if schedule is still active
     * @return true if schedule is still valid
     */
    private boolean testStillActive(SQLiteDatabase sql) {
        // Both conditions start as satisfied, so a disabled condition never blocks "and". With
        // "and" and only Wi-Fi enabled, a matching network alone keeps the schedule active.
        boolean withinTimeframe=true;
        boolean connSatisfied=true;
        boolean schedActiveStill=true;
        String wifiSsid = Helper.getWifiConn();

        if (sched.wifiOn==1)
        {
        	connSatisfied=Helper.testWifiSched(wifiSsid, sql, (int)schedId);
        }
        if (sched.timeOn==1){
        	withinTimeframe=Helper.testTimeSched(sql, (int)schedId);
        }
        // "or" counts only enabled conditions that hold. Any logic value other than "and" or "or"
        // marks the schedule inactive.
        if (sched.logicConn.equals("and")){if (!connSatisfied || !withinTimeframe) schedActiveStill=false;}
        else if (sched.logicConn.equals("or")){if ((sched.wifiOn==1 && connSatisfied)  || (sched.timeOn==1 && withinTimeframe)); else schedActiveStill=false;}
        else schedActiveStill=false;

        // A schedule that is switched off is never still active, whatever its conditions say.
        if (sched.schedOn==0) schedActiveStill=false;

        return schedActiveStill;
    }
}
