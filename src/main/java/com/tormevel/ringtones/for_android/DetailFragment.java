/*
 * A fragment that shows one ringtone: it plays or pauses it through the shared RingtonePlayer, and
 * applies it as ringtone, notification, alarm or contact ringtone, or saves it as a download. The
 * view tree is inflated once and reused. MainActivity pushes the ringtone to show through the
 * listeners registered at creation. To apply a ringtone, the file is copied, a MediaStore row is
 * inserted, and the row's Uri is given to RingtoneManager or the contact picker. Offline ringtones
 * go through this on the UI thread. Online ones run it in an AsyncTask, while a separate polling
 * thread waits for the shared volatile ringUri and applies it.
 */
package com.tormevel.ringtones.for_android;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevel.ringtones.for_android.views.ChooseContactActivity;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DetailFragment extends BaseFragment<MainActivity> {

	private View rootView;
	/**
	 * Written by the AsyncTask's background thread and read by the polling thread, so volatile
	 * makes the new value visible across threads.
	 */
	private volatile Uri ringUri = null;

	private View mLayoutAd;
	private AdView mAdView;

	private RingtonePlayer mPlayer; 
	private ProgressBar proBarTime;
	private ImageView imgPlay;
	private TextView waitText;
	private ProgressBar waitProgress;
	private ImageView backAction;
	private Ringtone ringtone;

	
	/**
	 * Each action carries a MediaStore flag column, a RingtoneManager type, a folder name passed
	 * to Utils.copyRing, and its success and error messages. CONTACT and DOWNLOAD reuse the
	 * "is_ringtone" column. Their media type never reaches RingtoneManager, because CONTACT goes
	 * to the contact picker and processSetRingtone skips DOWNLOAD.
	 */
	public static enum SET_TYPE {
		RINGTONE ("is_ringtone",RingtoneManager.TYPE_RINGTONE, "Ringtones", TOAST_SMS.RINGTONE),
		NOTIFICATION("is_notification",RingtoneManager.TYPE_NOTIFICATION, "notifications", TOAST_SMS.NOTIFICATION),
		ALARM("is_alarm",RingtoneManager.TYPE_ALARM, "alarms", TOAST_SMS.ALARM),
		CONTACT("is_ringtone",10000, "Ringtones",TOAST_SMS.CONTACT),
		DOWNLOAD("is_ringtone",10000,"Download",TOAST_SMS.DOWNLOAD);

		private String type;

		private int media_type = 0;

		private TOAST_SMS toast_sms;
		
		private String folder;

		private SET_TYPE(String type, int media_type, String folder, TOAST_SMS toast) {
			this.type = type;
			this.media_type = media_type;
			this.toast_sms = toast;
			this.folder = folder;
		}

		public String getType() {
			return type;
		}
		
		/**
		 * Drops the "is_" prefix, so NOTIFICATION gives "notification". This fills the waiting
		 * message.
		 */
		public String getValueType() {
			return type.replace("is_" , "");
		}

		public int getMediaType() {
			return media_type;
		}

		public int getNok() {
			return toast_sms.getNok();
		}

		public int getOk() {
			return toast_sms.getOk();
		}
		
		public String getFolder(){
			return folder;
		}

	}

	private enum TOAST_SMS {
		RINGTONE	(R.string.default_ringtone_success, R.string.default_ringtone_error),
		NOTIFICATION(R.string.default_notification_success, R.string.default_notification_error),
		ALARM		(R.string.default_alarm_success,R.string.default_alarm_error ),
		CONTACT		(R.string.default_contact_success, R.string.default_contact_error),
		DOWNLOAD	(R.string.download_success, R.string.download_error);

		private int ok;
		private int nok;

		TOAST_SMS(int OK, int NOK) {
			ok = OK;
			nok = NOK;
		}

		public int getNok() {
			return nok;
		}

		public int getOk() {
			return ok;
		}
	}

	/**
	 * The icon and the text of each action map to the same action, so tapping either one triggers
	 * it. registerAction walks this map to wire the views.
	 */
	private static final SparseArray<SET_TYPE> allAction = new SparseArray<SET_TYPE>() {
		{
			put(R.id.icon_set_call, SET_TYPE.RINGTONE);
			put(R.id.text_set_call, SET_TYPE.RINGTONE);
			
			put(R.id.icon_set_sms, SET_TYPE.NOTIFICATION);
			put(R.id.text_set_sms, SET_TYPE.NOTIFICATION);
			
			put(R.id.icon_set_alarm, SET_TYPE.ALARM);
			put(R.id.text_set_alarm, SET_TYPE.ALARM);
			
			put(R.id.icon_set_contact, SET_TYPE.CONTACT);
			put(R.id.text_set_contact, SET_TYPE.CONTACT);
			
			put(R.id.icon_download, SET_TYPE.DOWNLOAD);
			put(R.id.text_download, SET_TYPE.DOWNLOAD);
		}
	};

	@SuppressLint("InflateParams") 
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null) {
			// Inflated without a parent; the container attaches it later.
			rootView = inflater.inflate(R.layout.fragment_detail,null);
			mPlayer = RingtonePlayer.getInstances();
			try {
				mLayoutAd = rootView.findViewById(R.id.layout_detail_ads);
				mAdView = (AdView) rootView.findViewById(R.id.ad_detail);
				
				// The ad is requested only when online. onResume repeats this check and hides the
				// block when offline.
				if (NetworkChecker.isOnline(getContext())){
					mLayoutAd.setVisibility(View.VISIBLE);
					mAdView.loadAd(MainApplication.buildAdRequest());
				}
				
				
				RelativeLayout detailLayout = (RelativeLayout) rootView.findViewById(R.id.layout_detail_ringtone);

				RelativeLayout playLayout = (RelativeLayout) detailLayout.findViewById(R.id.layout_big_icon);
				imgPlay = (ImageView) playLayout.findViewById(R.id.icon_playing_status);
				imgPlay.setOnClickListener(playRingtone);
				imgPlay.setTag("bigIcon");
				proBarTime = (ProgressBar) playLayout.findViewById(R.id.progressBarTimeRing);
				backAction = (ImageView) detailLayout.findViewById(R.id.icon_back_status);
				backAction.setOnClickListener(backActionListener);
				waitProgress = (ProgressBar)detailLayout.findViewById(R.id.progress_bar_waiting);
				waitProgress.setVisibility(View.GONE);
				waitText = (TextView)detailLayout.findViewById(R.id.text_set_online);
				waitText.setVisibility(View.GONE);
				
				RelativeLayout layoutActions = (RelativeLayout) detailLayout.findViewById(R.id.layout_detail_action);
				registerAction(layoutActions);
				
				// Registered under this class's name, so MainActivity can tell this fragment to
				// refresh or give it a new ringtone.
				getMainActivity().setFragmentListener(getClass().getName(), updateListener);
				getMainActivity().setPutRingtoneListener(getClass().getName(), putRingtoneListener);
				// The player's events hide the spinner that was shown while an online ringtone
				// loads.
				mPlayer.addPlayEventListener(playRingtoneListener);
			} catch (Exception e) {
				Utils.LOG(e,"Error: ");
			}
		} else {
			// On a repeat call the cached view may still be attached to its old container. It is
			// detached first because a view can have only one parent.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		return rootView;
	}
	
	/**************************************************** functions **********************************************************************/
	
	private void initRingtone() {
		// With no ringtone set, this falls back to the first offline ringtone, if there is one.
		// The download action is hidden when the ringtone is already in the downloaded list. The
		// play progress and icon are always reset.
		if (ringtone == null){
			List<Ringtone> rings = Utils.dataOffline(getMainActivity());
			if (rings.size() > 0){
				ringtone = rings.get(0);
			}
		}
		if (ringtone != null){
			getMainActivity().setTextTitleTopBar(ringtone.getName());
			if (Utils.dataDownloaded().contains(ringtone)){
				rootView.findViewById(R.id.text_download).setVisibility(View.GONE);
				rootView.findViewById(R.id.icon_download).setVisibility(View.GONE);
			}else { 
				rootView.findViewById(R.id.text_download).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.icon_download).setVisibility(View.VISIBLE);
			}
			
		}
		proBarTime.setProgress(0);
		imgPlay.setImageResource(R.drawable.icon_ringtone);
	}
	
	public void setRingtone(Ringtone ring) {
		this.ringtone = ring;
		initRingtone();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mLayoutAd != null){
			if (NetworkChecker.isOnline(getContext())){
				mLayoutAd.setVisibility(View.VISIBLE);
				mAdView.loadAd(MainApplication.buildAdRequest());
			}else { 
				mLayoutAd.setVisibility(View.GONE);
			}
		}
		if (mAdView != null) {
			mAdView.resume();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.removePlayEventListener(playRingtoneListener);
		}
		if (mAdView != null) {
			mAdView.destroy();
		}
	}
	
    /**************************************************** events **********************************************************************/


	private FragmentListener updateListener = new FragmentListener(){
		@Override
		public void onListener(Integer index) {
			if (index == Utils.DetailFrag){
				initRingtone();
			}
		}
	};
	
	private PutRingtoneListener putRingtoneListener = new PutRingtoneListener(){
		@Override
		public void onListener(Ringtone ring) {
			// A null ringtone refreshes the current ringtone, or the fallback, instead of
			// replacing it.
			if (ring != null){ 
				setRingtone(ring);
			}else { 
				initRingtone();
			}
		}
	};

	private EventListener<Ringtone> playRingtoneListener = new EventListener<Ringtone>(){
		@Override
		public void onEvent(Event<Ringtone> evt) {
			waitProgress.setVisibility(View.GONE);
		}
	};
	
    /**************************************************** event click **********************************************************************/

	private View.OnClickListener playRingtone = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ringtone != null){
				// The ringtone id is parsed as the player position. The same position as the
				// player's current one toggles pause and resume. Any other position starts playing
				// this ringtone.
				int index = Integer.valueOf(ringtone.getId());
				try {
					if (mPlayer.getPos() != index){
						mPlayer.setCurrentPos(index);
						mPlayer.play(ringtone, getActivity(), proBarTime, imgPlay);
						if (ringtone.isOnline()){
							waitProgress.setVisibility(View.VISIBLE);
						}
					}else { 
						mPlayer.pauseResume();
					}
				} catch (Exception ex) {
					Utils.LOG(ex, "Ringtones", "error item click at ringtone:" + index);
				}
			}
		}
	};
	
	private View.OnClickListener setRingtone = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is applied while no ringtone is chosen. Online ringtones need connectivity;
			// offline ones can be applied without it.
			if (ringtone == null){
				return;
			}
			if (ringtone.isOnline() && NetworkChecker.isOnline(getMainActivity()) == false){
				showToast(R.string.internet_disconnected);
			}else { 
				// Playback is paused before the file is copied and applied.
				if (RingtonePlayer.getInstances().isPlayerPlaying()){
					RingtonePlayer.getInstances().pause();
				}
				// The tag was set to the action by registerSetAction.
				final SET_TYPE actionType = (SET_TYPE) v.getTag();
				if (ringtone.isOnline()){
					waitProgress.setVisibility(View.VISIBLE);
					waitText.setText(getContext().getString(R.string.set_online, actionType.getValueType()));
					waitText.setVisibility(View.VISIBLE);
				}
				applyRingtone(ringtone, actionType);
			}
		}
	};
	
	private View.OnClickListener backActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainActivity activity = getMainActivity();
			activity.setCurrentItem(activity.getLastItem(), false);
		}
	};
 
    /**************************************************** events lite **********************************************************************/

    private void registerAction(RelativeLayout actionLayout) {
		Typeface fontMuaThu = getMainActivity().getFontMuaThu();
		for (int i = 0; i < allAction.size(); i++) {
			registerSetAction(actionLayout,allAction.keyAt(i), allAction.valueAt(i), fontMuaThu);
		}
	}
    
    /**
     * Tags the view with its action, routes its clicks to the shared setRingtone listener, and
     * gives text views the app font.
     */
    private void registerSetAction(RelativeLayout actionLayout,int id, SET_TYPE type, Typeface font) {
		View findViewById = actionLayout.findViewById(id);
		findViewById.setTag(type);
		findViewById.setOnClickListener(setRingtone);
		if (findViewById instanceof TextView) {
			((TextView) findViewById).setTypeface(font);
		}
	}

	/**
	 * Copies the ringtone file and inserts a MediaStore audio row for it. Returns the row's Uri,
	 * or null when the copy fails, the content Uri cannot be resolved, or the insert fails.
	 */
	private Uri getRingtoneUri(Ringtone rings, SET_TYPE actionType) { 
		Uri newUri = null;
		
		// create rings track contentValues object
		final ContentValues trackValues = new ContentValues();

		trackValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

		// set the type flags for every type except CONTACT
		for (SET_TYPE st : SET_TYPE.values()) {
			if (st == SET_TYPE.CONTACT) continue;
			trackValues.put(st.getType(), st.getType().equals(actionType.getType()));
		}

		trackValues.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		File outputFID = Utils.copyRing(getMainActivity(), rings, actionType);
		if (outputFID != null) {
			// A download also calls buildCode on the ringtone and records the copied file's path
			// in it, before the row is inserted.
			if (actionType == SET_TYPE.DOWNLOAD) {
				rings.buildCode();
				rings.file(outputFID.getPath());
			}
			
			try {  
				trackValues.put(MediaStore.Audio.AudioColumns.ARTIST, "cssounds");
				trackValues.put(MediaStore.MediaColumns.DATA, outputFID.getAbsolutePath());
				trackValues.put(MediaStore.MediaColumns.TITLE, outputFID.getName());
				trackValues.put(MediaStore.MediaColumns.SIZE, outputFID.length());
				// Uri
				newUri = MediaStore.Audio.Media.getContentUriForPath(outputFID.getAbsolutePath());
				// delete before set
				getMainActivity().getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=\"" + outputFID.getAbsolutePath() + "\"", null);
			} catch (Exception e) {
				Utils.LOG(e, TAG, "Exception");
			}
			
			// If resolving or deleting failed before newUri was set, nothing is inserted and null
			// is returned.
			newUri = newUri != null ? getMainActivity().getContentResolver().insert(newUri, trackValues) : null;
		}
		return newUri;
	}

	/**
	 * For a non-download action with a Uri, the system default for that media type is set. Any
	 * action with a Uri shows the success message and an interstitial ad. A null Uri only shows
	 * the error message.
	 */
	private void processSetRingtone(Uri newUri, SET_TYPE actionType) {
		if (newUri != null) {
			if (actionType != SET_TYPE.DOWNLOAD) {
				RingtoneManager.setActualDefaultRingtoneUri(getMainActivity(), actionType.getMediaType(), newUri);
			}
			showToast(actionType.getOk());
			// show ad
			MainApplication.get().showMInterstitialAd();
			
		} else {
			showToast(actionType.getNok());
		}
	}

	private void applyRingtone(final Ringtone ringtone, final SET_TYPE actionType) {
		
		if (ringtone.isOnline() == false){
			
			Uri newUri = getRingtoneUri(ringtone, actionType);
			if (actionType == SET_TYPE.CONTACT) {
				chooseContactForRingtone(newUri);
			} else {
				processSetRingtone(newUri, actionType);
			}
		}else { 
			
			// Cleared so the polling thread cannot pick up a Uri left over from an earlier
			// attempt.
			ringUri = null;
			
			// waits for the background task to provide ringUri
			Thread waitThread = new Thread(){ 
				public void run() {
					// Polls 51 times at 300 ms, about 15 s. If ringUri is still null after that,
					// nothing is applied and the error toast is shown.
					for (int i = 0; i <= 50 ; i++) {
						try {
							if (ringUri != null){
								if (actionType == SET_TYPE.CONTACT) {
									chooseContactForRingtone(ringUri);
								} else {
									processSetRingtone(ringUri, actionType);
								}
	
								// Applies the Uri at most once, then stops polling.
								break;
							}else { 
								try {
									Thread.sleep(300);
								} catch (Exception e1) {
									Utils.LOG(e1, TAG,"Thread waiting error: ");
									break;
								}
							}
						} catch (Exception e) {
							Utils.LOG(e, TAG,"InterruptedException error: ");
							break;
						}
					}
					// Also covers getRingtoneUri returning null in the background task: the loop
					// then runs its full length before the error appears.
					if (ringUri == null) {
						showToast(actionType.getNok());
					}
				};
			};
			
			new AsyncTask<ObjectInput, Integer, Ringtone>() {
				@Override
				protected Ringtone doInBackground(ObjectInput... params) {
					ObjectInput input = params[0];
					Ringtone rings = input.ringtone;
					// ringUri is set first, so the polling thread can apply the ringtone while the
					// download callback request, which skips the cache, is still running. Its
					// response is ignored.
					ringUri = getRingtoneUri(rings, input.actionType);
					DataService.getSource(URLBuilder.getInstance().download()
							.callbackWith(rings.getId()), false);
					return rings;
				}
				@Override
				protected void onPostExecute(Ringtone ring) {
					// Runs on the UI thread once the copy and the callback request have finished,
					// whether or not a Uri was produced.
					waitText.setVisibility(View.GONE);
					waitProgress.setVisibility(View.GONE); 
					if (actionType == SET_TYPE.DOWNLOAD) {
						//add to list downloads
						AppPreferences pref = AppPreferences.getInstance();
						// The download is stored as a copy marked offline. Its index is one past
						// the current count: with three saved downloads it gets index 4. Its
						// string form goes into the "cached_data_down" set.
						Set<String> listDownloads = pref.getStringSet("cached_data_down");
						Ringtone clone = ring.clone().online(false).
								setIndex(listDownloads.size() + 1);
						listDownloads.add(clone.toString());
						pref.putStringSet("cached_data_down", listDownloads);
						//set refresh for data downloads
						Utils.listDownloads = null;
						Intent notifyHome = new Intent("UpdateListView");
						//HomeListFragment does not take this broadcast
						ArrayList<String> keyNotGetBroadCast = new ArrayList<String>();
						keyNotGetBroadCast.add(HomeListFragment.class.getSimpleName());
						notifyHome.putStringArrayListExtra("keyNotGetBroadCast",
								keyNotGetBroadCast);
						getActivity().sendBroadcast(notifyHome);
					}				}
			}.execute(new ObjectInput(ringtone, actionType));
			try { 
				waitThread.start();
			} catch (Exception e) {
				Utils.LOG(e, TAG,"InterruptedException error: ");
			}
			
		}
		
	}

	/**
	 * Groups both arguments into the single parameter type the AsyncTask takes.
	 */
	private class ObjectInput{
		public Ringtone ringtone;
		public SET_TYPE actionType;
		public ObjectInput(Ringtone ringtone, SET_TYPE actionType) {
			this.ringtone = ringtone;
			this.actionType = actionType;
		}
	}
	
	/**
	 * Opens ChooseContactActivity with ACTION_EDIT and the inserted row's Uri as data. The
	 * picker's result comes back under REQUEST_CODE_CHOOSE_CONTACT. The method always returns
	 * true, even when the launch fails.
	 */
	private boolean chooseContactForRingtone(Uri newUri) {
		try {
			Intent it = new Intent(Intent.ACTION_EDIT, newUri);
			it.setClassName(R.class.getPackage().getName(), ChooseContactActivity.class.getName());
			startActivityForResult(it, Utils.REQUEST_CODE_CHOOSE_CONTACT);
		} catch (Exception e) {
			Utils.LOG(e, "Couldn't open Choose Contact window");
		}
		return true;
	}
	
	public void showToast(final int toast) {
		// Posts to the UI thread, so the polling thread can report results as well.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
			}
		});

	}
}
