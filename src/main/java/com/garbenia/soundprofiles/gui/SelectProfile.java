/*
 * Shows the list of sound profiles as the main screen, runs first-start and upgrade work, and
 * opens the other screens from its buttons. When no app version is stored, onCreate imports a demo
 * backup if one exists; otherwise it arms the schedule. It then runs database upgrades,
 * reactivates the stored active profile and shows one-time hints that are guarded by preference
 * flags. fillProfileList rebuilds the shared `list` of row maps from ProfileList and binds it to a
 * drag-sort list view, on every resume and on each schedule-changed broadcast while the screen is
 * in front. Dragging a row reorders `list` and writes every row's index back to the database as
 * its sort position.
 */
package com.garbenia.soundprofiles.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.garbenia.soundprofiles.R;
import com.garbenia.soundprofiles.common.BootCompletedReceiver;
import com.garbenia.soundprofiles.common.Datenbank;
import com.garbenia.soundprofiles.common.Helper;
import com.garbenia.soundprofiles.common.MyApp;
import com.garbenia.soundprofiles.common.Profile;
import com.garbenia.soundprofiles.common.ProfileList;
import com.garbenia.soundprofiles.common.SQL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectProfile extends Activity {
	
	// variables
	
	private SimpleAdapter listAdapter;
	/**
	 * Row maps for the adapter, with keys "id", "image", "text" and "icon". fillProfileList
	 * refills it in place and the drop listener reorders it, so a row's index is both its
	 * on-screen position and the sort value that gets stored.
	 */
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
	/**
	 * Id of the active profile, where 0 means none is loaded yet. Nothing sets it before the check
	 * in onCreate, so each new instance asks the database for the active profile.
	 */
	private long actProfile = 0;
	/**
	 * Number of profiles found by the last fillProfileList call.
	 */
	private int profiles = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // The Holo theme is set before super.onCreate and setContentView, so the layout is
	    // inflated with it. Below Honeycomb the default theme stays.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
	    	setTheme(android.R.style.Theme_Holo);
	    
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_profile);
        
        //check if nf icon is activated
        
        if (Helper.isNfIconActivated())
			Helper.setSystemNotification();
            
        // no stored app version: import demo backup if present
        
        if (Helper.prefsAppVersion() == 0) {
        	
        	// Result of the demo import. It is 0 on success or one of the MyApp error constants,
        	// and only 0 produces the success toast.
        	int ret = 0;
        	
        	// fill Profil list
        	
        	fillProfileList();
                    	
        	// if SD present
        	
        	if (Helper.isSdPresent()) {
		    	
        		// if demo backup file exists import it
        	
        		if (Helper.backupExists(MyApp.demoBackupFile)) {
        			
        			// restoreDatabase returns 0 on success. Any other value stays in ret and skips
        			// all the follow-up steps inside this block.
        			if ((ret=Helper.restoreDatabase(MyApp.demoBackupFile)) == 0) {
        				
        				// set profile 1 active if no profile is active
        				
        				Datenbank dh = new Datenbank(this);        				
                    	SQLiteDatabase db = dh.getWritableDatabase();
                    	
                    	// The restored data may have no active profile. If the query returns no
                    	// row, profile _id 1 is marked active so that getActiveProfile below finds
                    	// one.
                    	Cursor c = db.rawQuery("select _id from profiles where active=1", null);

                    	if (c.moveToFirst() == false)
                    		db.execSQL("update profiles set active=1 where _id=1");
                    	c.close();
                    	
                    	db.close();
                    	dh.close();
                    	
                    	// delete rows with null in notification table
                    	
                    	SQL.deleteNullFromNotificationTable();
                    	
                    	// store sound files
                        		    
                    	Helper.storeSoundFiles();

                        // read profile values
                        
                        Profile p = SQL.readProfile(SQL.getActiveProfile());	
                    	
                        // activate profile
        		    	
        		    	Helper.activateProfile(p, false, this);

        		    	// set active schedule in db
        		    	
        		    	BootCompletedReceiver.setActiveSchedule();
        		    	
        		    	Helper.newVersion();
        			}
        			
        		} else 
        			ret = MyApp.errUnknown;
        		
        	} else
        		ret = MyApp.errSdNotPresent;
    		
    		// The toast appears only when every step succeeded. The error codes stored in ret are
    		// not shown to the user.
    		if (ret == 0) Toast.makeText(this, getString(R.string.sel_demoImported), Toast.LENGTH_LONG).show();
        	
        	// if demo app installed than offer uninstall
        	
        	if (isAppInstalled(MyApp.demoPackage)) {    		
        		// Offered only when the demo package is installed on the device, as isAppInstalled
        		// checks.
        		uninstallDemoDialog();   	
        		Helper.newVersion();
        	}

        // set alarm for active schedule
        	
        } else {
        	
        	// Outside the first-start path, the schedule is armed only while MyApp.alarmSet is
        	// false.
        	if (!MyApp.alarmSet) {
        		
        		// set active schedule
        		
    			BootCompletedReceiver.setActiveSchedule();    			
        	}
        }
        
		// perform version upgrade tasks
		
		if (MyApp.appVersion == 0) {
			
			// Runs only when MyApp.appVersion is 0. doDBChangesIfNeeded compares the stored
			// "version" preference with Helper.getVersion.
			doDBChangesIfNeeded();
			
			// show help if new version
			
            if (Helper.newVersion()) {
            	
            	// Help opens with "common" content only when Helper.newVersion returns true.
            	Intent i = new Intent(this, Help.class);
    			i.putExtra("content", "common");
    			this.startActivity(i);
            			
            }
		}
		
		// if no profile activated activate the stored active profile
		
		if (actProfile == 0) {
	    	
			// Falls back to the profile stored as active. A result of 0 or less means none is
			// stored, and then nothing is activated.
			actProfile = SQL.getActiveProfile();
			
	    	if (actProfile > 0) {
	    		
	    		// read profile values
	    		
	        	Profile p = SQL.readProfile(actProfile);
	        	
	        	//activate profile
	        	
	        	Helper.activateProfile(p, false, this);
	    	}
		}
		
		// display hint for notification access if API level > 17
		
		SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", 0);
		
		// The hint needs API 18 or higher and appears only once. The flag is written before the
		// dialog opens, so the hint never returns, however the dialog is closed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && !prefs.getBoolean("notificationAccessMsg", false)) {
			SharedPreferences.Editor editor = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", 0).edit();
			editor.putBoolean("notificationAccessMsg", true);
			editor.commit(); 			
			
			notificationAccessMsg();
		}
		
		// display instructions for Motorola devices
		
		if (android.os.Build.MANUFACTURER != null) {
			// The manufacturer is compared case-insensitively. The "motoCompatMsg" flag is
			// committed before the dialog, so the instructions appear once per preferences store.
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
				if (!Helper.getPref("motoCompatMsg", false)) {
					SharedPreferences.Editor editor = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", 0).edit();
					editor.putBoolean("motoCompatMsg", true);
					editor.commit(); 			

					motoCompatMsg();
				}
			}
		}
		
		// show profile on tap
		
        final ListView lv = (ListView) findViewById(R.id.sel_profilLv);
        // A tap opens ShowProfile for the tapped row. The id is looked up by position in `list`,
        // so `list` must stay in the same order as the adapter.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	  
            Intent i = new Intent(SelectProfile.this, ShowProfile.class);
            // The "id" value is stored as whatever type ProfileList.ids holds. Converting it with
            // toString and parseLong sends a long extra, which ShowProfile reads with getLong.
            i.putExtra("id", Long.parseLong(list.get(position).get("id").toString()));
            startActivity(i);
            
          }
        });
		
		// set on click listener for add profile button
		
		ImageButton bt = (ImageButton)findViewById(R.id.selAddBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				Intent i = new Intent(SelectProfile.this, NewProfile.class);
				startActivity(i);
			}
			
		});
		
		// set on click listener for exit button
		
		bt = (ImageButton)findViewById(R.id.selExitBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				// Exit does not finish this activity. It only brings up the home screen and leaves
				// this task in the background.
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			
		});
		
		// set on click listener for settings button
		
		bt = (ImageButton)findViewById(R.id.selPrefsBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				Intent i = new Intent(SelectProfile.this, Prefs.class);
				startActivity(i);
			}
			
		});
		
		// set on click listener for help button
		
		bt = (ImageButton)findViewById(R.id.selHelpBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				Intent i = new Intent(SelectProfile.this, Help.class);
				i.putExtra("content", "common");
				startActivity(i);
			}
			
		});
		
		// set on click listener for schedules button
		
		bt = (ImageButton)findViewById(R.id.selSchedBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				Intent i = new Intent(SelectProfile.this, Schedules.class);
				startActivity(i);
			}
			
		});
		
		// set on click listener for backup button
		
		bt = (ImageButton)findViewById(R.id.selBackupBtn);
		bt.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
					
				Intent i = new Intent(SelectProfile.this, Backup.class);
				startActivity(i);
			}
			
		});
		
	}
		
	/* onResume */
	
	@Override
	public void onResume() {
		
		// The list is refilled on each resume, so profiles added, edited or deleted in other
		// screens show up here.
		super.onResume();
		
		// fill profile list
		
		fillProfileList();
			
		// register receiver
		
		IntentFilter filter = new IntentFilter();
		// The receiver is registered in onResume and unregistered in onPause, so schedule changes
		// refresh the list only while the screen is visible. The two calls must stay paired,
		// because unregistering a receiver that is not registered throws.
		filter.addAction(MyApp.SCHEDULE_CHANGED_BROADCAST_ACTION);
		registerReceiver(receiver, filter);
		
	}
	
	
	/* onPause */
	
	@Override
	protected void onPause() {
		
		// unregister receiver
		
		unregisterReceiver(receiver);
		
		super.onPause();
	}
	
	// fill profile list
	
	private void fillProfileList() {
		
		// fill loads the parallel arrays ids, active, names and icons, where the same index refers
		// to the same profile.
		ProfileList pl = new ProfileList();
		
		pl.fill();
		
		
		profiles = pl.ids.length;
		
		// `list` is final and the listeners read this same object, so it is cleared and refilled
		// instead of being replaced.
		list.clear();
		
		// Index of the active row, or -1 if no row is active. It is used to scroll to that row.
		int pos = -1;
        for (int i=0; i<pl.ids.length; i++) {
        	
        	HashMap<String, Object> item = new HashMap<String, Object>();
        	
        	item.put("id", pl.ids[i]);

        	// Only active == 1 counts as active. If several rows had it, pos would end at the last
        	// one.
        	if (pl.active[i] == 1) {
        		item.put("image", R.drawable.activate);
        		pos = i;
        	} else {
        		item.put("image", R.drawable.inactive_profile);
        	}

        	item.put("text", pl.names[i]);
            item.put("icon", pl.icons[i]);
        	list.add(item);
        }

		DragSortListView lv = (DragSortListView) findViewById(R.id.sel_profilLv);
			
		// A new adapter is built on each refill. The keys "image", "text" and "icon" map onto the
		// row views, while "id" is kept only for the click and reorder handlers.
		listAdapter = new SimpleAdapter ( this,                      
										  list,                                 
										  R.layout.profile_list_item,
										  new String[] { "image", "text", "icon" },
										  new int[] {R.id.profileListIv,
													 R.id.profileListTv,
													 R.id.profileListIcon});
			
		// notifyDataSetChanged on a freshly set adapter has nothing pending, because setAdapter
		// already shows the new data.
		lv.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		// drag sort functionality
		
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);

		DragSortController controller = new DragSortController(lv);
		controller.setDragHandleId(R.id.profileListDragIv);
		// Swipe-to-remove is off, so only sorting is possible. With ON_DRAG, a drag starts when
		// the handle view profileListDragIv is dragged, not when a row is tapped.
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		lv.setFloatViewManager(controller);
		lv.setOnTouchListener(controller);
		lv.setDragEnabled(true);
		
        // scroll to active profile
		
        if (pos != -1)
        	lv.setSelection(pos);
	}
	
	/* update profile list */
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		 @Override 
		 public void onReceive(Context context, Intent intent) { 
			 // Rebuilds the whole list from the database on each schedule-changed broadcast.
			 fillProfileList();
		 }
	};		
	
	/* isAppInstalled: bei erstem Start pruefen, ob soundprofilesfree installiert ist */
	
	private boolean isAppInstalled(String uri) {
	    PackageManager pm = getPackageManager();

	    boolean installed = false;
	    
	    try {
	       // getPackageInfo throws NameNotFoundException when the package is absent. That
	       // exception is the only "not installed" signal here.
	       pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    
	    return installed;
	}		
		
	/* uninstallDemo: uninstall demo app */
	
	private void uninstallDemo(String app) {
		
    	Uri packageUri = Uri.parse("package:" + app);
    	// The DELETE action with a "package:" URI opens the system uninstall prompt for that
    	// package, and the user still confirms there.
    	startActivity(new Intent("android.intent.action.DELETE", packageUri));
	}
	
	/* confirm uninstall */
    
    private void uninstallDemoDialog() {
  	  
    	// The dialog cannot be cancelled, so the user must choose yes or no. No only closes it.
    	new AlertDialog.Builder(this)
		   .setTitle("")
		   .setCancelable(false)
		   .setMessage(getString(R.string.sel_uninstallDemoMsg))
		   .setPositiveButton(getString(R.string.sel_uninstallDemoYes), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	uninstallDemo(MyApp.demoPackage);
			    }
		   })
		   .setNegativeButton(MyApp.getAppCtx().getString(R.string.sel_uninstallDemoNo), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
		   })
		   .show();
    }
    
    /* notificationAccessMsg: hint that notification access is needed */
    
    private void notificationAccessMsg() {
  	  
    	new AlertDialog.Builder(this)
		   
    	.setTitle(getString(R.string.ed_notificationAccessTitle))
		   
		.setMessage(getString(R.string.ed_notificationAccessText))
		
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {

				// OK opens the notification listener settings screen, named by its action string.
				// No and cancel only close the dialog.
				Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				SelectProfile.this.startActivity(i);
			}
		}) 
  		
  		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int whichButton) {
  			}
     })
     
	 .setOnCancelListener(new DialogInterface.OnCancelListener() {
		 	public void onCancel(DialogInterface dialog) {
		 	}
	 })
	 
     .show();
    }
	
    /* motoCompatMsg: Motorola compatibility */
    
    private void motoCompatMsg() {
    	
    	// An information-only dialog: OK and cancel both just close it.
    	new AlertDialog.Builder(this)
		   
    	.setTitle(getString(R.string.ed_motoCompatMsgTitle))
		   
		.setMessage(getString(R.string.ed_motoCompatMsgText))
		
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
		 	public void onCancel(DialogInterface dialog) {
		 	}
	 })
		
	     .show();
	    }
    
    /* perform database changes if needed */
    
    private void doDBChangesIfNeeded() {
    	
		// get settings from preferences
		
    	SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", 0);
  		// Last app version stored in the default preferences file "<package>_preferences", or 0 if
  		// none was ever stored.
  		int last_version = prefs.getInt("version", 0);
    	
    	// if version <= 32 update notification table
    	
    	if (last_version < Helper.getVersion() && last_version <= 32) {
          	
    		SQL.deleteNullFromNotificationTable();
    		
    		// store sound files
            
    		Helper.storeSoundFiles();
    	}
    }
    
    /* storeProfileOrder: store profile order in database */
    
    private void storeProfileOrder() {
    	
    	int i;
    	
    	Datenbank dh = new Datenbank(MyApp.getApp());				    	
    	SQLiteDatabase db = dh.getWritableDatabase();
    	
    	for (i=0; i<list.size(); i++) {
    		
    		// Every row is rewritten with its list index as plh5, not only the rows that moved.
    		// For example, moving row 3 to position 0 gives the moved profile 0 and the former
    		// rows 0 to 2 the values 1 to 3.
    		db.execSQL(String.format("update profiles set plh5='%d' where _id=%d", i, list.get(i).get("id")));
    	}
    	
    	db.close();
    	dh.close();
    }
    	
	/* Drop listener DragSortListView */

    private DragSortListView.DropListener onDrop =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping a row on its own position changes nothing and skips the database write.
                if (from != to) {
                    // The item is removed first and then inserted at `to`, which is read as its
                    // final index. For example, from 1 to 3 on [A,B,C,D] gives [A,C,D] and then
                    // [A,C,D,B].
                    Map<String, ?> item = list.get(from);
                    list.remove(item);
                    list.add(to, item);
                    listAdapter.notifyDataSetChanged();

            		// store profile order
            		
                	storeProfileOrder();
                }
            }
        };

    /* Remove listener DragSortListView */
    
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        // Removal is disabled in the controller, so this listener has nothing to do.
        @Override
        public void remove(int which) {
        }
    };
	
}
