/*
 * Callbacks a ping viewer uses to advance, report media progress, mark messages seen and start
 * activities.
 */
package to.typing.ui.ping;

import android.content.Intent;

public interface ReadStatusInterface {

	
	public void goToNext();
	public void setMediaProgress(float progress, int total_time);
	public void setMediaProgress(float progress);
	public void markAsSeen();
	
	public void startActivity(Intent intent);
	
}
