/*
 * Callbacks that a SuperTextView's parent supplies: the current template and text box style, a
 * check on whether the view may move to a point along with a fallback point, text-change and
 * keyboard notifications, menu visibility, vertical moves and left or right movement events.
 */
package to.typing.ui.widgets;

import android.graphics.PointF;
import android.view.View;

import to.typing.util.PingTemplate;
import to.typing.util.SuperTextView;

public interface SuperTextViewParentInterface {

	PingTemplate getCurrentTemplate();

	boolean getTextBoxFontColorIsBlack();

	boolean getTextBoxBackgroundActive();

	boolean superTextViewCanMoveToPoint(SuperTextView notSuperTextView,
			PointF pointToMoveTo);

	PointF superTextViewFallbackMoveForPoint(
			SuperTextView notSuperTextView, PointF pointToMoveTo);
	
	void textChanged(String newText);
	
	void hideSoftKeyboard(final View view);
	
	void showSoftKeyboard(final View view);

	void moveSuperTextY(int supertextViewMovedYPosition);

	void sendComposing();

	void showMenuContainer(boolean isShown);

	void leftMovement();
	
	void rightMovement();
}
