package to.typing.ui.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import org.jivesoftware.smack.C9IMChatStateListener;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.ping.PingChat;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.DownloadableWidget;
import to.typing.core.widgets.Widget;
import to.typing.core.widgets.WidgetManager;
import to.typing.core.widgets.WidgetMessagePacketExtension;
import to.typing.ui.MainActivity;
import to.typing.ui.contacts.ContactProfile;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.AutoRunnable;
import to.typing.util.BadgeCountInterface;
import to.typing.util.CircularCameraFragment;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.PingBallListSectionedAdapter;
import to.typing.util.Utils;

public class PingsFragment extends Fragment implements 
	LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener,
	C9IMChatStateListener,
	MainActivity.OnPagerListener
{

	/**********************************************************/
	/* Private Constants                                      */
	/**********************************************************/

	private static final String TAG  = "PingsFragment";

	private static final int LOADER_PINGS = 0;
	private static final int LOADER_CONTACTS = 1;

	/**********************************************************/
	/* Private, Static variables                              */
	/**********************************************************/

	private static PingsFragment myInstance = null;
	
	public static final int AMOUNT_TO_SHOW_HEADER = 2;

	/**********************************************************/
	/* Private, Instance variables                            */
	/**********************************************************/

	private StaggeredGridView mGridList;
	private PingListAdapter mListAdapter;
	private ListView mListView;
	private PingBallListSectionedAdapter mSectionedAdapter;
	private Cursor mPingsCursor;
	private RoundedImageView mFakeCameraPreview;
	//
	FrameLayout mCameraLayout;
	private View mStartCamera;
	
	ServiceConnection mServConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			mService = ((TypingService.LocalBinder)service).getService();
			if ((mService==null) || (mService.getConnection() == null)) return;
			mService.getConnection().addPingStateListener(PingsFragment.this);
		}
	};
	protected TypingService mService;
	private Handler mIsTypingAndComposingHandler = null;
	private Runnable mIsTypingRunnable = null;
	
	ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onPingsUpdated();
            super.onChange(selfChange);
        }
    };
    
    private BadgeCountInterface mListenerPings = null;
    private C9IMFragmentActivity mActivity = null;
	private CircularCameraFragment standardCameraFragment = null;
	private CircularCameraFragment frontCameraFragment = null;
	public CircularCameraFragment current = null;

	private boolean singleShot = false;//will take only one pic?
	private boolean frontCam = false;

	/**********************************************************/
	/* Getters and Setters                                    */
	/**********************************************************/
	
	public static PingsFragment getInstance() {
		return myInstance;
	}
	
	/**********************************************************/
	/* Public Instance Methods from Fragment                  */
	/**********************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInstance = this;
		
		mActivity = (C9IMFragmentActivity) getActivity();
        setHasOptionsMenu(true);
        
        mSectionedAdapter = new PingBallListSectionedAdapter(getActivity());
        mSectionedAdapter.setShowHeaderForEmptySections(false);

        
        mListAdapter = new PingListAdapter(getActivity(), null, false);

		//Load both pings and our contacts DB
        getLoaderManager().initLoader(LOADER_PINGS, null, this);
        getLoaderManager().initLoader(LOADER_CONTACTS, null, this);
        
        getActivity().bindService(new Intent(getActivity(), TypingService.class), mServConn, 0x01/*BIND_AUTO_CREATE*/);
        
        mPingsCursor = getActivity().getContentResolver().query(
                   PingChatContract.CONTENT_URI,
                   new String[] { "Count(*)" },
                   "unread_message_count > ?",
                   new String[] { "0" },
                   null
        ); 
        
        mPingsCursor.registerContentObserver(mObserver);
        
    }
	
	public void startTalking() {
		
    	Intent intent = new Intent(getActivity(), PingComposer.class);
    	intent.putExtra("name", getResources().getString(R.string.new_ping));
    	intent.putExtra("from_beggining", true);
		startActivity(intent);
		Utils.setEnterAnimation(getActivity());
	}

	public void startCameraWithJid(String jid) {
	
		((MainActivity)getActivity()).activateComposerPagerWithJid(jid);
	}
	
	
    public void startCamera() {
		((MainActivity)getActivity()).activateComposerPager();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSectionedAdapter.addSectionAdapter(mListAdapter);
        
        mListView = (ListView)getView().findViewById(R.id.pings_fragment_list);
        mListView.setAdapter(mSectionedAdapter);
        
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				onClickedItem(view);
				return true;
			}
        	
        });
        
        mListAdapter.setPingsFragment(this);
        ((MainActivity)getActivity()).setOnPageListener(this);
        
    }
	private void onClickedItem(View view) {
		final PingListViewHolder holder = (PingListViewHolder) view.getTag();
		

		Activity activity = getActivity();
	
		ContextThemeWrapper ctw = new ContextThemeWrapper( activity, R.style.C9IMDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View mCustomTitle = inflater.inflate(R.layout.alert_dialog_builder_title_with_image, null);
		
		RelativeLayout mUserPictureHolder = (RelativeLayout)mCustomTitle.findViewById(R.id.userPictureHolder);
		ImageView mCustomTitleImageView = (ImageView)mCustomTitle.findViewById(R.id.user_photo);
		
		ViewGroup mucPicsHolder = (ViewGroup)mCustomTitle.findViewById(R.id.mucPicsHolder);
		TextView mCustomTitleTextView = (TextView)mCustomTitle.findViewById(R.id.text);
								
		builder.setCustomTitle(mCustomTitle);
		
		Resources res = getResources();
		
    	mUserPictureHolder.setVisibility(View.VISIBLE);
    	mucPicsHolder.setVisibility(View.INVISIBLE);
		mCustomTitleImageView.setVisibility(View.VISIBLE);
		
		
		final String seeProfile = res.getString(R.string.chats_list_context_menu_profile);
		final String closePings = res.getString(R.string.ping_list_context_menu_close);
		
		if (holder.chat.user!=null) {
			
			//Single image
		
			ImageLoader imageLoader = ImageLoader.getInstance();
	        
			int drawableNoPhoto2=  Utils.getResourceId(activity, R.attr.theme_DrawableContactsNoPhoto2);
	        DisplayImageOptions displayOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto2);
	        
			imageLoader.displayImage(holder.chat.user.getPhotoURL(), mCustomTitleImageView, displayOptions);
			mCustomTitleTextView.setText(holder.chat.user.getUsername());
						
			builder.setItems(
				new CharSequence[] {seeProfile, closePings},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						final String jid = holder.chat.user.getJid();
						if (which == 0) {
							
							Activity activity = getActivity();
							Intent intent = new Intent(activity, ContactProfile.class);
							intent.putExtra("extra_jid", jid);
							startActivity(intent);
							Utils.setEnterAnimation(activity);
							
						} else if (which == 1) {
							
							deletePingWith(jid);
							NotificationManager mNotificationManager =
									(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(holder.chat.withJid, 0);
					    }
						
					}
				}
			);
			
		} else {
			//No user for this ping chat, must be deleted
			
			Log.e(TAG, "No user to delete pings from!");
			builder.setItems(
				new CharSequence[] {closePings},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						final String jid = holder.chat.withJid;
						if (which == 0) {
							
							deletePingWith(jid);
							NotificationManager mNotificationManager =
									(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(holder.chat.withJid, 0);
					    }
						
					}
				}
			);
			
		}
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
	}

	private void deletePingWith(String jid) {
		final PingChat chat = PingChat.findByJid(jid);
		
		chat.delete();
	}

	/**********************************************************/
	/* Protected Instance Methods from Fragment               */
	/**********************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	 View view = inflater.inflate(R.layout.pings_fragment,container, false);
    	 
    	 return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		
		mActivity  = (C9IMFragmentActivity) getActivity();
		mIsTypingAndComposingHandler  = new Handler(mActivity.getMainLooper());
		
		mIsTypingRunnable = new Runnable() {

			@Override
			public void run() {
				
				for (String chatsJid : mListAdapter.getAllChatsWith()) {
					long lastComposingDate =  mListAdapter.getLastTimePingChat(chatsJid);
					if (lastComposingDate<0) continue;
					if (0==lastComposingDate) continue;
					
					Date now = new Date();
					long now_longtime = now.getTime();
					
					long diff  = now_longtime - lastComposingDate;
					if (diff  > 30000) {
						stopIsTyping(chatsJid);
					}
					else {
						// check again just after the 30 second typing timeout runs out
						mIsTypingAndComposingHandler.postDelayed(this, 30000 - diff  + 100);
					}
				}
				
			}
			
		};
		if (mIsTypingAndComposingHandler!=null) mIsTypingAndComposingHandler.removeCallbacks(mIsTypingRunnable);
		
		
		launchFrontCamera();
		
		setupContactsInPingList();
		
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onDestroy() {
		getActivity().unbindService(mServConn);
		mPingsCursor.unregisterContentObserver(mObserver);
		mPingsCursor.close();
		if ((mService==null) || (mService.getConnection() == null)) {}
		else 
			mService.getConnection().removePingStateListener(this);
		
		if (myInstance == this) myInstance = null;
		super.onDestroy();
	}
	
	/**********************************************************/
	/* Public Instance Methods from LoaderCallbacks           */
	/**********************************************************/
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Context ctx = getActivity();
		
		CursorLoader loader = null;
		if (id == LOADER_PINGS) {
			loader =  new CursorLoader(ctx, PingChatContract.CONTENT_URI, null, null, null, "last_message_activity_date DESC");
			
			loader.setUpdateThrottle(2500L);
		} else if (id == LOADER_CONTACTS) {
			loader =  new CursorLoader(ctx, UserContract.CONTENT_URI, new String[]{"realname||username AS columnC","*"},
					"contact=?", new String[] { "1" }, "lower(columnC) ASC");
			
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		int id = loader.getId();
		if (id == LOADER_PINGS) {
			mListAdapter.swapCursor(data);
			
		} else if (id == LOADER_CONTACTS) {
			setupContactsInPingList();
		}
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if (id == LOADER_PINGS) {
			mListAdapter.swapCursor(null);	
		} else if (id == LOADER_CONTACTS) {
			setupContactsInPingList();
		}
	}
	
	/**********************************************************/
	/* Public Instance Methods from OnItemClickListener       */
	/**********************************************************/
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		final PingListViewHolder holder = (PingListViewHolder) v.getTag();
		if (UserManager.getInstance().isUserWithJidBlocked(holder.chat.withJid)) {
			
			ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.C9IMDialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			
		    String unblock_user = getResources().getString(R.string.unblock_user);
   			
    		builder.setTitle(getResources().getString(R.string.unblock_title,
 					holder.usernameTextView.getText()))
    		.setMessage(getResources().getString(R.string.unblock_text_onchat,
    				holder.usernameTextView.getText()))
 					.setPositiveButton(unblock_user, 
	        		   new DialogInterface.OnClickListener() {
	   		           public void onClick(DialogInterface dialog, int which) {
	   		        	   try {
								UserManager.getInstance().unblockUserWithJid(holder.chat.withJid);		   		        		   
								updateContentResolvers();
								
								startTalking(holder);
	   		        		   
			    	       } catch (Exception e) {
							Log.e(TAG, "Error setting positive button", e);
							}
	   		           }    			          
	        		   })
	        		   .setNegativeButton(getResources().getString(android.R.string.cancel), 
						   Utils.getIgnoreDialogClickListener(TAG)).show();
			
		
		} else {
			
			startTalking(holder);
		}

	}

	private void updateContentResolvers() {
		if ( getActivity() != null )
			getActivity().getContentResolver().notifyChange(PingChatContract.CONTENT_URI, null);
	}

	private void startTalking(final PingListViewHolder holder) {

		Activity activity = getActivity();
		
		Rect rectgle= new Rect();
		Window window= activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int StatusBarHeight= rectgle.top;
		
		String jid = holder.chat.withJid;
		holder.usernameTextView.getText().toString();
		int unreadCount = holder.chat.unreadMessageCount;
		
		if (unreadCount==0) {
			if (holder.chat.mHasFailedSentMessages) {

				Intent intent = new Intent(activity, ReadPingActivity.class);
	 			intent.putExtra("jid", jid);
	 			intent.putExtra("status_height", StatusBarHeight);
	 			startActivity(intent);
	 			Utils.setEnterAnimation(activity);
			}
			else
			((MainActivity)getActivity()).activateComposerPagerWithJid(holder.chat.withJid);
		}
		else {
			Cloud9Message messageToRead = holder.chat.firstToReadMessage;
			if (messageToRead==null) return;
			
			Cloud9Message.MessageState messageState = messageToRead.getMessageState();
			
			switch (messageState) {
			case FAILED: {
				
				this.handleFailedMessage(messageToRead);
				break;
			}
			case PROCESSING: {
				
				this.handleProcessingMessage(messageToRead);
				break;
			}
			default:
				Intent intent = new Intent(activity, ReadPingActivity.class);
	 			intent.putExtra("jid", jid);
	 			intent.putExtra("status_height", StatusBarHeight);
	 			startActivity(intent);
	 			Utils.setEnterAnimation(activity);
			}
		}
	}

	private void handleProcessingMessage(Cloud9Message messageToRead) {
		
		ContentResolver cr = mActivity.getContentResolver();
		
		/*
		 * if message is a widget message, we should downloadIt
		 */
		final PacketExtension ext =  messageToRead.getExtension("w","w");
		WidgetMessagePacketExtension cExt = (WidgetMessagePacketExtension) ext;
		String widgetId = cExt.getAbbreviatedWidgetType();
		
		Widget widget =  WidgetManager.getInstance().getWidget( widgetId);
		if (widget instanceof DownloadableWidget) {
			DownloadableWidget dWidget = (DownloadableWidget) widget;
			
			dWidget.downloadChatMessage(cr, messageToRead, true);
		}
		
	}

	private void handleFailedMessage(final Cloud9Message message) {
		
		final ContentResolver cr = mActivity.getContentResolver();
		
		/*
		 * if message is a widget message, offer to download it again
		 */
		final PacketExtension ext =  message.getExtension("w","w");
		WidgetMessagePacketExtension cExt = (WidgetMessagePacketExtension) ext;
		String widgetId = cExt.getAbbreviatedWidgetType();
		
		final Widget widget =  WidgetManager.getInstance().getWidget( widgetId);
		if (widget instanceof DownloadableWidget) {

			ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.C9IMDialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

			builder.setTitle(getResources().getString(R.string.ping_download_failed))
	    		.setMessage(getResources().getString(R.string.ping_download_failed_body))		    					 
	    		.setPositiveButton
	    		(getResources().getString(R.string.ping_download_failed_retry), new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog,
	    					int which)
	    			{
	    				((DownloadableWidget) widget).downloadChatMessage(cr, message, true);
	    				message.setMessageState(Cloud9Message.MessageState.PROCESSING, cr);
	    			}
	    		})
	    		.setNegativeButton
	    		(getResources().getString(R.string.ping_download_failed_discard), new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog,
	    					int which)
	    			{	    				
	    				message.delete(cr);
	    				cr.notifyChange(PingChatContract.CONTENT_URI, null);
	    				
	    			}
	    		}).show();

				
		}
	}

	
	/**********************************************************/
	/* Private Instance Methods                               */
	/**********************************************************/
	
	private void onPingsUpdated() {

		if (mActivity==null) return;
		ContentResolver cr = mActivity.getContentResolver();
		
		Cursor cursor = cr.query(
				            PingChatContract.CONTENT_URI,
				            new String[] { "Count(*)" },
				            "unread_message_count > ?",
				            new String[] { "0" },
				            null
		);
		
		if (cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			mListenerPings.updateBadge(count);
		}
		cursor.close();
		
	}
	
	public void setPingsBadgeListener(BadgeCountInterface listener) {
		mListenerPings = listener;
	}

	/**********************************************************/
	/* Inherited Methods from C9IMChatStateListener           */
	/**********************************************************/
	//Metodos de jivesoftware (indican si el de enfrente esta tecleando)
	
	@Override
	public void onComposingMessageFrom(String from) {
		long time  =
		mListAdapter.getLastTimePingChat(StringUtils.parseBareAddress(from));

		if (time  < 0) {
			return; //This is the case for unknow ping chats!
		}
		
		if (0  == time) {
			//Not typing until now: schedule the typing timeout check
			mIsTypingAndComposingHandler.postDelayed(mIsTypingRunnable, 30100);
		}
		
		Date now = new Date();
		time = now.getTime();
		mListAdapter.setLastTimePingChat(StringUtils.parseBareAddress(from), time);

		if (0  != time) {
			mListAdapter.setPingChatIsTyping(true, StringUtils.parseBareAddress(from));
		}
		
	}
	
	@Override
	public void onPausedComposingMessageFrom(String from) {
		stopIsTyping(StringUtils.parseBareAddress(from));
	}
	
	public void stopIsTyping(String jid) {
	  mListAdapter.setLastTimePingChat(jid, 0);
	  mListAdapter.setPingChatIsTyping(false, jid);
	  mIsTypingAndComposingHandler.removeCallbacks(mIsTypingRunnable);
	  // re-run the shared check so other contacts still typing keep their timeout
	  mIsTypingAndComposingHandler.post(mIsTypingRunnable);

	 }
	
	public void launchFrontCamera() {
		Log.d(TAG, "launching camera");
		
		
	}
	
	private RoundedImageView getFakeCameraPreview() {
		if (mFakeCameraPreview==null)
			mFakeCameraPreview = (RoundedImageView) getView().findViewById(R.id.fake_camera_preview);
		return mFakeCameraPreview;
	}

	public void setupContactsInPingList() {
		if (!isAdded()) return;
		if (mListAdapter == null) return;
		
		final ContentResolver cr = getActivity().getContentResolver();
		final BaseAdapter adapter = mListAdapter;
		new GCD.GCDRunnable(GCD.GCDPriority.NORMAL) {

			@Override
			public void run() {
				
				PingChat.insertPingChatFromContacts(cr);

				new AutoRunnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
					
				};
				
			}
			
		};
		
	}

	@Override
	public void onPageStateChange(int state) {
		
		
	}


}
