/*
 * Binds memory rows from a cursor to grid cells: newView inflates a cell and caches its child
 * views in a MemoriesHolder stored as the view tag, and bindView reuses that holder for each row.
 * bindView rebuilds a Memory from the current row, attaches it to the holder for the activity's
 * click handling, chooses the type badge and loads the thumbnail through the shared ImageLoader
 * instance.
 */
package to.typing.ui.memories;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.R;
import to.typing.core.memories.Memory;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class MemoriesAdapter extends CursorAdapter {

  private LayoutInflater mInflater = null;
  private DisplayImageOptions mDisplayOptions = null;
  private ImageLoader mImageLoader = null;


  public MemoriesAdapter(Context context, Cursor c, boolean autoRequery, View.OnClickListener listener) {
    super(context, c, autoRequery);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.mContext = context;
    mImageLoader = ImageLoader.getInstance();

    // Display options are built once so every cell shares the same fallback icon for thumbnails
    // that fail to load.
    int drawableNoPhoto = Utils.getResourceId(context, R.drawable.cloud_images_download_failed_icon);
    mDisplayOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);

  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The Memory stored on the holder is what MemoriesActivity reads on a tap, so it must be set
    // on every bind because recycled cells change rows.
    Memory memoryCell = Memory.loadFromCursor(cursor, context.getContentResolver());
    MemoriesHolder holder = (MemoriesHolder) view.getTag();
    holder.memory = memoryCell;
    // Videos get the play badge, music videos their own badge, and images hide the badge.
    if (memoryCell.isVideo()) {
      holder.iconMemory.setVisibility(View.VISIBLE);
      holder.iconMemory.setImageResource(R.drawable.typ_play_icon_memories);
    }
    else if (memoryCell.isMusicVideo()) {
      holder.iconMemory.setVisibility(View.VISIBLE);
      holder.iconMemory.setImageResource(R.drawable.typ_music_video_memories);
    }
    else if (memoryCell.isImage()) {
      holder.iconMemory.setVisibility(View.GONE);
    }
    RelativeLayout.LayoutParams paramsLayout = (RelativeLayout.LayoutParams) holder.thumbMemory.getLayoutParams();
    // A margin of one pixel on each side of the thumbnail.
    paramsLayout.setMargins(1, 1, 1, 1);
    holder.thumbMemory.setLayoutParams(paramsLayout);
    mImageLoader.displayImage(memoryCell.getThumbUrl(), holder.thumbMemory, mDisplayOptions);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View cell = mInflater.inflate(R.layout.memories_grid_cell, parent, false);
    MemoriesHolder holder = new MemoriesHolder();
    holder.mainView = (RelativeLayout) cell.findViewById(R.id.main_view_memories);
    holder.thumbMemory = (ImageView) cell.findViewById(R.id.thumb_memory);
    holder.iconMemory = (ImageView) cell.findViewById(R.id.icon_memory);
    holder.selectedIcon = (ImageView) cell.findViewById(R.id.selected_icon_memory);
    cell.setTag(holder);
    return cell;
  }
}
