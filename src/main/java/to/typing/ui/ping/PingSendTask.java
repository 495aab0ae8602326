package to.typing.ui.ping;

import to.typing.util.C9IMAsyncTask;

public class PingSendTask extends C9IMAsyncTask<Object, Void, Void> {

	/**********************************************************/
	/* Private Constants                                      */
	/**********************************************************/

	@SuppressWarnings("unused")
	private static final String TAG = PingSendTask.class.getSimpleName();

	/**********************************************************/
	/* Inherited Methods from C9IMAsyncTask                   */
	/**********************************************************/

	@Override
	protected Void doInBackground() throws Exception {

		return null;
	}

	@Override
	protected void onPostExecute(Exception e, Void v) {

	}

}
