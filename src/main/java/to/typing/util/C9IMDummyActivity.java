/*
 * Shows its layout, reports RESULT_OK and finishes at once in onCreate, so its caller gets a
 * successful result without user input.
 */
package to.typing.util;

import android.app.Activity;
import android.os.Bundle;

import to.typing.R;
import to.typing.ui.widgets.C9IMFragmentActivity;

public class C9IMDummyActivity extends C9IMFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c9_imdummy);

        setResult(Activity.RESULT_OK);
        C9IMDummyActivity.this.finish();
    }
}
