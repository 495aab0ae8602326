/*
 * Hosts the status notifications screen in fullscreen, with a title in the condensed typeface and
 * a cancel button that acts like Back.
 */
package to.typing.ui.status;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import to.typing.R;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.FontUtils;
import to.typing.util.Utils;

public class Status24NotificationsFragmentActivity extends C9IMFragmentActivity {

   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      Utils.setActivityInFullscreen(this);

      setContentView(R.layout.activity_status24notifications);
      Typeface tfType = FontUtils.getTypefaceAvenirNextCondensedRegular();
      
      // The cancel button goes through onBackPressed, so it leaves the screen the same way the
      // system Back key does.
      findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });
      TextView title = (TextView)findViewById(R.id.title);
      title.setTypeface(tfType);
      title.setText(R.string.title_activity_status24notifications);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      switch (item.getItemId()) {
      // The action bar home item closes the activity; other items go to the superclass.
      case android.R.id.home:
         finish();
         return true;
      default:
         break;
      }
      return super.onOptionsItemSelected(item);
   }
}
