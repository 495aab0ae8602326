package to.typing.ui.ping;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import to.typing.R;
import to.typing.core.ping.PingChat;
import to.typing.util.Utils;

public class PingListViewHolder {
	 public RelativeLayout layout = null;
	 public RelativeLayout innerLayout = null;
	 public ImageView userPhotoImageView = null;

	 public RoundedImageView userPhotoImageViewBackground = null;

	 public ImageView backgroundIsTyping = null;
	 public TextView isTypingTextView = null;
	 public ImageView isTypingBalls = null;
	 public RelativeLayout unreadCountHolder = null;
	 public ImageView unreadCountBackground = null;
	 public TextView unreadCountTextView = null;
	 public ImageView unreadCountType = null;
	 public TextView usernameTextView = null;
	 public TextView dateTextView = null;
	 public TextView stateTextView = null;
	 public PingChat chat = null;
	 public ImageView loadingImage = null;
	 public TextView loadingTextView = null;
	 
	 
	 public View userViewBlock;// photo and title block
	 
	 public ImageView pingImageView;
	 public int statusColor = 0;
	 public int primaryColor = 0;
	 public int failedColor = 0;
	 public Drawable pingNew = null;
	 public boolean isFirstOfSecondColumn = false;
	 public boolean isLast = false;
	 public TextView userInitialsView;
	 public boolean isLeft;
	 
	 //By default the constructor has these statuses
	 public PingListViewHolder(Context context){
	  this.statusColor = Utils.getColorFromTheme(context, R.attr.theme_ColorDefaultInfoPingList);
	  this.primaryColor = Utils.getColorFromTheme(context, R.attr.theme_ColorPrimary);
	  this.failedColor = Color.parseColor("#F40000");
	  this.pingNew = Utils.getDrawableFromTheme(context, R.attr.theme_DrawableNewFlashIcon);
	 }
	}
