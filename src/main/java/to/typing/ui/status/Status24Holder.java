/*
 * Plain holder of the views and identifiers of one status row, with public fields assigned and
 * read by other code; it has no methods of its own. The views are grouped into a header, like and
 * comment controls, and one-, two- and three-status layouts, each with its own image and text
 * lists.
 */
package to.typing.ui.status;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;

import java.util.List;

import to.typing.core.status24.Status24;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.RatioImageView;

public class Status24Holder {
	/**
	 * Null until a status is assigned to this holder.
	 */
	public Status24 status = null;

	public ViewGroup layout;

	public C9IMTextView username;

	public C9IMTextView date;

	public C9IMTextView numberOfLikes;

	public ImageView buttonLike;

	public RelativeLayout numberOfLikesHolder;

	public ImageView userPhoto;
	public GradientDrawable userPhotoBG;

	public ImageView shadow;

	public C9IMTextView numberOfComments;

	public ImageView buttonComment;

	public RelativeLayout numberOfCommentsHolder;

	public RelativeLayout buttonCommentHolder;

	public RelativeLayout buttonLikeHolder;

	public ImageView stateView;

	public ViewGroup headerHolder;

	public ViewGroup oneStatusHolder;

	public ViewGroup twoStatusHolder;

	public ViewGroup threeStatusHolder;

	/**
	 * The all-status lists and the one-, two- and three-status lists are separate fields; nothing
	 * here ties their sizes together.
	 */
	public List<ProgressBar> allStatusImagesProgress;

	public List<RatioImageView> allStatusImages;

	public List<C9IMTextView> allStatusTexts;

	public ImageView editButton;

	public View darkenView;

	public List<RatioImageView> oneStatusImages;

	public List<C9IMTextView> oneStatusTexts;

	public List<RatioImageView> twoStatusImages;

	public List<C9IMTextView> twoStatusTexts;

	public List<RatioImageView> threeStatusImages;

	public List<C9IMTextView> threeStatusTexts;
	
	public TextView unreadCountLabel;
	/**
	 * Null until some caller assigns a progress wheel.
	 */
	public ProgressWheel pw = null;

	public RelativeLayout previewsHolder;
	/**
	 * These start at -1 and null, and nothing in this class sets them.
	 */
	public long status24id = -1;
	public String status24username = null;
	public String status24server = null;
	public ProgressBar sendingProgress;

}
