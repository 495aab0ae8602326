/*
 * Shows the stored memories (images, videos and music videos) in a grid fed by a CursorLoader over
 * the memories content provider, newest first, with MemoriesAdapter building one cell per row. A
 * tap either opens the item in MediaViewer or, in edit mode, toggles the cell's selection mark and
 * records it in a map keyed by grid position. The remove bar hands the selected memories to
 * MemoriesManager, whose listener reports the outcome in a toast. When the caller asks for a
 * result, the viewer is started for a result and whatever it returns is passed straight back to
 * the caller.
 */
package to.typing.ui.memories;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.typing.Flags;
import to.typing.R;
import to.typing.content_providers.contracts.MemoriesContract;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.Memory;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.util.Utils;

public class MemoriesActivity extends C9IMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
  public static final String EXTRA_GET_RESULT = "get_result";
  public static final String EXTRA_RESULT_PATH = "result_path";
  public static final String EXTRA_RESULT_TYPE = "result_type";
  public static final String EXTRA_RESULT_URL = "result_url";
  public static final String EXTRA_RESULT_THUMB_URL = "thumb_url";
  public static final String EXTRA_RESULT_MUSICVIDEOS = "result_mv";

  // Sent Intent request
  public static final int REQUEST_CODE_SEND_BACK = 1;

  private Context mContext;
  private GridView mMemoriesGrid;
    private MemoriesAdapter mMemoriesAdapter;
  private RelativeLayout mEmptyView;
  public MenuItem mSelectButton;
  private boolean mEditMode = false;
    private ImageView mRemoveButton;
    private RelativeLayout mRemoveContainer;
    /**
     * Selected memories keyed by their grid position as a decimal string; wrapped as a
     * synchronized map in onCreate, filled and emptied by onItemClick and cleanCells, and its size
     * drives the counter and the remove button's enabled state.
     */
    private Map<String,Memory> memoriesToRemove;
  private MemoriesActivity mInstance = null;
  private StateListDrawable stateDeleted;
  private RelativeLayout mNotificationContainer;
  private C9IMTextView mNotificationText;

  /**
   * Only the removal callbacks do anything here; each shows a long toast with the success or
   * failure text.
   */
  private MemoriesManager.MemoriesManagerInterfaceListener mListener = new MemoriesManager.MemoriesManagerInterfaceListener() {

    @Override
    public void memoryFailedToAdd(Cloud9Message cloud9MessageToSend) {
    }

    @Override
    public void memoryAdded(Cloud9Message cloud9MessageToSend, Memory savedMemory) {
    }

    @Override
    public void memoriesRemoved(List<Memory> memories) {
        Toast.makeText(mContext, getResources().getString(R.string.success_remove_memories), Toast.LENGTH_LONG).show();
    }

    @Override
    public void memoriesFailedToRemove(List<Memory> memories) {
        Toast.makeText(mContext, getResources().getString(R.string.failed_remove_memories), Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Set from EXTRA_GET_RESULT; when true, opening a memory asks MediaViewer for a result instead
   * of just starting it.
   */
  private boolean mIs2GetResult = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mInstance = this;
    mContext = getApplicationContext();
    setContentView(R.layout.activity_memories);
    // Loader id 0 with this activity as callbacks; the adapter starts with a null cursor and gets
    // its data from onLoadFinished.
    getSupportLoaderManager().initLoader(0, null, this);

    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey(EXTRA_GET_RESULT)) {
      mIs2GetResult = extras.getBoolean(EXTRA_GET_RESULT, false);
    }

    mMemoriesGrid = (GridView) findViewById(R.id.memories_grid);
    mEmptyView = (RelativeLayout) findViewById(R.id.emptyViewHolder);
    mMemoriesAdapter = new MemoriesAdapter(this, null, false, this);
    mMemoriesGrid.setAdapter(mMemoriesAdapter);
    mMemoriesGrid.setOnItemClickListener(this);
    mMemoriesGrid.setEmptyView(mEmptyView);
      memoriesToRemove = Collections.synchronizedMap(new HashMap<String, Memory>());
      mRemoveContainer = (RelativeLayout) findViewById(R.id.remove_container);
      mRemoveButton = (ImageView) findViewById(R.id.remove_image);
      mRemoveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Copies the selected values into a list before handing them off, then leaves edit
            // mode; cleanCells empties the map, so this order keeps the list intact.
            List<Memory> memories = new ArrayList<Memory> ();
              for (Memory memory : memoriesToRemove.values()){
                memories.add(memory);
              }
              MemoriesManager.getInstance().removeMemories(memories, mListener, mInstance.getContentResolver());
              mEditMode = false;
              cleanCells();
              updateActivityTitle();
              updateMenuItem();
          }
      });
      // Enabled state shows the themed delete icon, disabled state the inactive icon; the button
      // starts disabled and updateActivityTitle enables it once at least one cell is selected.
      stateDeleted = new StateListDrawable();
      stateDeleted.addState(new int[]{android.R.attr.state_enabled}, Utils.getDrawableFromTheme(this, R.attr.theme_MemoryDeleteIconBottom));
      stateDeleted.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.typ_memories_delete_icon_inactive));
      mRemoveButton.setImageDrawable(stateDeleted);
      mRemoveButton.setEnabled(false);
      mNotificationContainer = (RelativeLayout) findViewById(R.id.notification_container);
      mNotificationText = (C9IMTextView) findViewById(R.id.text_notification);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only a successful result carrying an intent from the viewer is forwarded to this activity's
    // caller, after which this screen closes; any other result leaves it open.
    if (requestCode == REQUEST_CODE_SEND_BACK && resultCode == RESULT_OK && intent != null) {
      setResult(RESULT_OK, intent);
      finish();
    }

  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The select item switches edit mode, in which tapped cells are marked for removal.
    mSelectButton = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.memories_menu_item_text);
    mSelectButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    updateMenuItem();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != Menu.FIRST)
      return super.onOptionsItemSelected(item);
    // Each tap toggles edit mode; leaving it through updateMenuItem also clears every selection.
    mEditMode = !mEditMode;
    updateMenuItem();
    return true;
  }

  // Update the select menu item and the remove bar for the current mode
    public void updateMenuItem(){

        // mSelectButton is set in onCreateOptionsMenu, the only way into edit mode.
        mSelectButton.setVisible(true);
        String menuTitle;
        if (mEditMode) menuTitle = getResources().getString(R.string.memories_menu_item_text_cancel);
        else menuTitle = getResources().getString(R.string.memories_menu_item_text);

        // The title is wrapped in a span covering its whole length so the foreground colour
        // applies to all of it.
        SpannableString styledMenuTitle = new SpannableString(menuTitle);
        styledMenuTitle.setSpan(new ForegroundColorSpan(0), 0, menuTitle.length(), 0);
        mSelectButton.setTitle(styledMenuTitle);

        // Leaving edit mode clears the marks and hides the remove bar; entering it only shows the
        // bar, keeping the map as it is.
        if(!mEditMode) {
            cleanCells();
            mRemoveContainer.setVisibility(View.GONE);
        }
        else mRemoveContainer.setVisibility(View.VISIBLE);

        updateActivityTitle();

    }

  /**
   * Maps each selected position back to a visible child: position 7 with first visible position 4
   * gives child index 3. Positions outside the visible range give null from getChildAt and are
   * skipped, but every key is still cleared from the map.
   */
  public void cleanCells(){
      for(String index : memoriesToRemove.keySet()) {
          View memory_cell = mMemoriesGrid.getChildAt(Integer.parseInt(index) - mMemoriesGrid.getFirstVisiblePosition());
          if (memory_cell != null && memory_cell.getTag() != null) {
              MemoriesHolder holder = (MemoriesHolder) memory_cell.getTag();
              holder.selectedIcon.setVisibility(View.GONE);
          }
      }
      memoriesToRemove.clear();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // No projection or selection, so all columns and rows are loaded, sorted by the date column
      // descending.
      CursorLoader cursorLoader = new CursorLoader(this, MemoriesContract.CONTENT_URI, null, null, null, "date desc");
      return cursorLoader;
  }

  @Override
  @SuppressLint("NewApi")
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    mMemoriesAdapter.swapCursor(data);

    // Invalidating the menu rebuilds it, which runs onCreateOptionsMenu and updateMenuItem again;
    // from Honeycomb on the platform call is used, earlier releases use the support version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      invalidateOptionsMenu();
    else
      supportInvalidateOptionsMenu();
  }

  @Override
  @SuppressLint("NewApi")
  public void onLoaderReset(Loader<Cursor> loader) {
    // Dropping the cursor keeps the adapter from reading a cursor the loader is about to close.
    mMemoriesAdapter.swapCursor(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      invalidateOptionsMenu();
    else
      supportInvalidateOptionsMenu();
  }

  @Override
  public void onClick(View view) {

  }


  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
      // Every cell gets a MemoriesHolder in MemoriesAdapter.newView, and bindView puts that row's
      // Memory on it.
      MemoriesHolder holder = (MemoriesHolder) view.getTag();
      if(mEditMode){
          // Whether the mark is shown decides the toggle, so a second tap on the same cell
          // deselects it and removes its key.
          if(holder.selectedIcon.isShown()) {
              holder.selectedIcon.setVisibility(View.GONE);
              memoriesToRemove.remove(Integer.toString(position));
          }
          else {
              holder.selectedIcon.setVisibility(View.VISIBLE);
              memoriesToRemove.put(Integer.toString(position), holder.memory);
          }
          updateActivityTitle();
      }
      else{
        Intent intent = new Intent(this, MediaViewer.class);
        intent.putExtra("camebymemories", true);
        intent.putExtra("text", "");
        intent.putExtra("extra", holder.memory.extra);
        intent.putExtra("thumb_url", holder.memory.thumbUrl);
        intent.putExtra("type", holder.memory.type);
        intent.putExtra("uri", holder.memory.url);
        intent.putExtra("id_memory", holder.memory.id);
        // Music videos are saveable only if the flag allows it, every other type always is; type
        // "i" gets the image player title and anything else the video title.
        if (holder.memory.getType().equals("mv")) intent.putExtra("can_save", Flags.CAN_SAVE_MUSIC_VIDEO);
        else intent.putExtra("can_save", true);
        if (holder.memory.getType().equals("i")) intent.putExtra("title", getResources().getString(R.string.image_player_title));
        else intent.putExtra("title", getResources().getString(R.string.video_player_title));
        intent.putExtra("can_addmemories", false);

        // REQUEST_CODE_SEND_BACK ties the viewer's reply to onActivityResult, which forwards it to
        // the caller.
        if (mIs2GetResult) {
          intent.putExtra("return_result", true);
          startActivityForResult(intent, REQUEST_CODE_SEND_BACK);
        } else {
          startActivity(intent);
        }
        Utils.setEnterAnimation(this);
    }
  }

    /**
     * Does nothing outside edit mode; inside it, a non-empty selection shows the count and enables
     * the remove button, while an empty one hides the count and disables the button.
     */
    public void updateActivityTitle(){

        if( mEditMode ) {
            if(memoriesToRemove.size() > 0) {
                mNotificationContainer.setVisibility(View.VISIBLE);
                mNotificationText.setText(Integer.toString(memoriesToRemove.size()));
                mRemoveButton.setClickable(true);
                mRemoveButton.setEnabled(true);
            }
            else{
                mNotificationContainer.setVisibility(View.GONE);
                mRemoveButton.setClickable(false);
                mRemoveButton.setEnabled(false);
            }
        }

    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    Utils.setLeaveAnimation(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean onKey = true;
    switch (keyCode) {
      // The back key finishes directly with the leave animation and reports the event as handled;
      // every other key returns false so it is not consumed here.
      case KeyEvent.KEYCODE_BACK:
        finish();
        Utils.setLeaveAnimation(this);
        break;
      default:
        onKey = false;
        break;

    }
    return onKey;
  }
}
