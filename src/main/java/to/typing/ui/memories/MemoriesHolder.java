package to.typing.ui.memories;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import to.typing.core.memories.Memory;

/**
 * View references for one grid cell plus the memory last bound to it.
 */
public class MemoriesHolder {
  public RelativeLayout mainView;
  public ImageView thumbMemory;
  public ImageView iconMemory;
  public ImageView selectedIcon;
  public Memory memory; //Used to pass file info to the media player.
}
