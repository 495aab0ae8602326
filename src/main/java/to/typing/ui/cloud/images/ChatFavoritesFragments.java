/*
 * Shows the favourite images for one jid in a two-column grid, paging rows through
 * CloudImagesChatFavoritesAdapter and EndlessListener. The jid comes from the arguments, or from
 * the registered account when the arguments lack it. Views are looked up in onCreateView and wired
 * to a new adapter in onActivityCreated; updateImages repeats the same wiring with a fresh
 * adapter. The loading, empty and retry views sit inside the grid's empty view and are switched by
 * the load listener. Tapping an image opens PhotoViewer, whose result reloads the adapter, and an
 * accepted pick is passed up to the activity, which then goes back.
 */
package to.typing.ui.cloud.images;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.BingCloudContract;
import to.typing.core.user.User;
import to.typing.federation.RegisterManager;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;
import to.typing.ui.photo_viewer.PhotoViewer;
import to.typing.ui.widgets.ExpandableHeightGridView;

public class ChatFavoritesFragments extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
   
   /**
    * Set in onCreate and never cleared; getInstance returns the most recently created fragment, or
    * null before any has been created.
    */
   private static ChatFavoritesFragments myInstance = null;
   
   private ExpandableHeightGridView mGrid  = null;
   
   private CloudImagesChatFavoritesAdapter mAdapter = null;
   protected static final int PHOTO_VIEW_PICK = 0;
   private View mEmptyViewHolder = null;
   private View mEmptyView = null;
   private View mLoadingView = null;
   private View mRetryView = null;
   private View mRetryClickableView = null;
   
   public static final User EXTRA_USER = null;
   public static final String EXTRA_JID = "extra_jid";
   
   private String mJid;
   private String mClass;
   
   public static ChatFavoritesFragments getInstance(){
	   return myInstance;
   }

   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      myInstance = this;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      // Closes an adapter left over from an earlier activity creation before it is replaced.
      if (mAdapter != null) {
         mAdapter.close();
      }
      
      Bundle args = getArguments();
      if (args != null && args.containsKey(EXTRA_JID)) {
         mJid = args.getString(EXTRA_JID);
      } else {
         // Without EXTRA_JID in the arguments, the registered account's jid is used.
         mJid = RegisterManager.getInstance().getAccount().getJid();
      }
      
      mAdapter = new CloudImagesChatFavoritesAdapter(getActivity(), mJid, 30, 30, true);
      mAdapter.setOnLoadMoreChangeListener(new OnLoadMoreChangeListener() {
         
         @Override
         public void didStartLoadingMore() {
            // While a load runs, only the loading view is shown.
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            mRetryView.setVisibility(View.INVISIBLE);
         }
         
         @Override
         public void didEndLoadingMore() {
            mLoadingView.setVisibility(View.INVISIBLE);
            // After a load, the retry view shows on failure and the empty view otherwise; both sit
            // in the grid's empty view, so they only appear while the grid has no items.
            if (mAdapter.isFailed()) {
               mRetryView.setVisibility(View.VISIBLE);
               mEmptyView.setVisibility(View.INVISIBLE);
            } else {
               mEmptyView.setVisibility(View.VISIBLE);
               mRetryView.setVisibility(View.INVISIBLE);
            }
         }
      });
      
      mGrid.setAdapter(mAdapter);  
      Log.d("Fragmento", "O numero de imagens \ufffd " + mAdapter.getCount()); 
      // Loads the next page once the last visible cell is within 30 of the end.
      mGrid.setOnScrollListener(new EndlessListener(mAdapter, 30));
      mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), PhotoViewer.class);
            // The viewer is pointed at the favorites for this jid, sorted by _order in descending
            // order and opened at the tapped position.
            intent.putExtra("data_source", BingCloudContract.BingFavorites.FAVORITES_URI);
            intent.putExtra("start_index", position);
            intent.putExtra("sort_by", "_order DESC");
            intent.putExtra("can_send", true);
            intent.putExtra("copy_favorites", true);
            intent.putExtra("show_cloud_tab", true);
            intent.putExtra("search_filter", mJid);
            intent.putExtra("jid", mJid);
            intent.putExtra("use_id", true);
            intent.putExtra("can_send_mail", false);
            
            // The result comes back in onActivityResult under PHOTO_VIEW_PICK.
            startActivityForResult(intent, PHOTO_VIEW_PICK);
         }
      });
      mGrid.setEmptyView(mEmptyViewHolder);
      mGrid.setBackgroundColor(Color.WHITE);
      // Retry clears the failure and loads another page.
      mRetryClickableView.setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View view) {
            mAdapter.retry();
         }
      });  
        
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Bundle args = getArguments();
      // Views are only looked up here, so onActivityCreated and updateImages must run after this
      // method.
      View view = inflater.inflate(R.layout.fragment_images_favorites, container, false);
      mGrid = (ExpandableHeightGridView)view.findViewById(R.id.gridview);
      mGrid.setExpanded(false);
      mGrid.setNumColumns(2);
      mEmptyViewHolder = view.findViewById(R.id.emptyViewHolder);
      mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
      mLoadingView = mEmptyViewHolder.findViewById(R.id.loadingView);
      mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);
      mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);
      
      return view;
   }
   
   @Override
   public void onDestroy() {
      // Releases the adapter's cursor.
      if (mAdapter != null) {
         mAdapter.close();
      }
      
      super.onDestroy();
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (mAdapter != null) {
         // Reloads whatever the result code is, even on cancel.
         mAdapter.reload();
      }
      
      if (resultCode == Activity.RESULT_OK) {
         switch (requestCode) {
            case PHOTO_VIEW_PICK:
               // Hands the viewer's result to the host activity and then leaves it.
               getActivity().setResult(resultCode, data);
               getActivity().onBackPressed();
               break;
         }
      }
   }
   
   @Override
   public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);
      
      // Reloads each time the fragment becomes visible again.
      if (mAdapter != null && !hidden) {
         mAdapter.reload();
      }
   }
   
   public int getImageList() {
	   // Gives 0 before any adapter exists.
	   return mAdapter == null ? 0 : mAdapter.getCount(); 
   }
   
   public void changeGridViewHeight(int scrollY){
	   ViewGroup.LayoutParams layoutparams = this.mGrid.getLayoutParams();
	   layoutparams.height = 1000;
	   this.mGrid.setLayoutParams(layoutparams);
   }
   public int getCellHeight(){
	   return this.mAdapter.getCellHeight();
   }

@Override
public void onClick(View arg0) {
	Log.d("CLICK","Carreguei no fragmento");
}


@Override
public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
		long arg3) {
	Log.d("CLICK","Carreguei no item detectado correctamente");
}

/**
 * Same setup as onActivityCreated, but with a fresh adapter for the current jid; it needs mJid and
 * the views set by the earlier lifecycle steps.
 */
public void updateImages(){
	if (mAdapter != null) {
		mAdapter.close();
	}
	mAdapter = new CloudImagesChatFavoritesAdapter(getActivity(), mJid, 30, 30, true);
    mAdapter.setOnLoadMoreChangeListener(new OnLoadMoreChangeListener() {
       
       @Override
       public void didStartLoadingMore() {
          mLoadingView.setVisibility(View.VISIBLE);
          mEmptyView.setVisibility(View.INVISIBLE);
          mRetryView.setVisibility(View.INVISIBLE);
       }
       
       @Override
       public void didEndLoadingMore() {
          mLoadingView.setVisibility(View.INVISIBLE);
          if (mAdapter.isFailed()) {
             mRetryView.setVisibility(View.VISIBLE);
             mEmptyView.setVisibility(View.INVISIBLE);
          } else {
             mEmptyView.setVisibility(View.VISIBLE);
             mRetryView.setVisibility(View.INVISIBLE);
          }
       }
    });
    
    // Switches the grid to the new adapter; the old one was closed above.
    mGrid.setAdapter(mAdapter);  
    Log.d("Fragmento", "O numero de imagens \ufffd " + mAdapter.getCount()); 
    mGrid.setOnScrollListener(new EndlessListener(mAdapter, 30));
    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       
       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Intent intent = new Intent(getActivity(), PhotoViewer.class);
          intent.putExtra("data_source", BingCloudContract.BingFavorites.FAVORITES_URI);
          intent.putExtra("start_index", position);
          intent.putExtra("sort_by", "_order DESC");
          intent.putExtra("can_send", true);
          intent.putExtra("copy_favorites", true);
          intent.putExtra("show_cloud_tab", true);
          intent.putExtra("search_filter", mJid);
          intent.putExtra("jid", mJid);
          intent.putExtra("use_id", true);
          intent.putExtra("can_send_mail", false);
          
          startActivityForResult(intent, PHOTO_VIEW_PICK);
       }
    });
    mGrid.setEmptyView(mEmptyViewHolder);
    mGrid.setBackgroundColor(Color.WHITE);
    mRetryClickableView.setOnClickListener(new View.OnClickListener() {
       
       @Override
       public void onClick(View view) {
          mAdapter.retry();
       }
    });
}
   
}
