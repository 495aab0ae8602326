/*
 * Base list adapter that shows the users returned by the shared ExtraContactsLoader's
 * getContactsListNotInAppAsUsers, while subclasses build and fill rows through newView and
 * bindView. The constructor loads the current list and registers as a loader listener, and each
 * later users update reloads the list unless auto update was turned off. Two lists are kept:
 * mOriginalValues is the full snapshot, and mExtraUsers is what the rows show, which the filter
 * replaces with the users whose usernames contain the typed text.
 */
package to.typing.util;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import to.typing.core.user.User;

abstract public class ExtraContactsLoaderAdapter extends BaseAdapter implements ExtraContactsLoader.ExtraContactsLoaderListener, Filterable {

  ///////////////////////////////////////////////////////////
  // Members
  ///////////////////////////////////////////////////////////

  protected List<User> mExtraUsers = null;
  protected Context mContext = null;
  /**
   * When true, getCount reports zero rows while the user list stays loaded; setDoFakeCount and
   * unsetDoFakeCount toggle it.
   */
  private boolean mFakeCount = false;
  private ExtraContactsFilter mFilter = null;
  /**
   * Guards the copies of mOriginalValues made inside the filter's performFiltering.
   */
  private final Object mLock = new Object();
  /**
   * Full, unfiltered snapshot taken by setExtraUsers; filtering always starts from it, so clearing
   * the constraint brings every user back.
   */
  private ArrayList<User> mOriginalValues = null;
  /**
   * Read by extraContactsLoaderDidUpdateUsers; starts true in the constructor.
   */
  private boolean mAutoUpdateData;

  ///////////////////////////////////////////////////////////
  // Init / dealloc

  public ExtraContactsLoaderAdapter(Context context) {
    super();

    mContext = context;

    mAutoUpdateData = true;

    ExtraContactsLoader loader = ExtraContactsLoader.getInstance();

    // Loading before registering gives the adapter data even if no update ever arrives.
    setExtraUsers(loader.getContactsListNotInAppAsUsers());

    loader.addListener(this);
  }

  @Override
  protected void finalize() throws Throwable {
    // Unregisters from the shared loader so it stops calling back into this adapter.
    ExtraContactsLoader.getInstance().removeListener(this);

    super.finalize();
  }

  ///////////////////////////////////////////////////////////
  // Public methods

  /**
   * If this is true, adapter will update data automatically.
   * If you want to ovveride this behaviour, call this method and set the new behaviour.
   * There isn't a "get" for this as we cannot assign a theorical default value.
   */
  public void setAutoUpdateData(boolean auto) {
    mAutoUpdateData = auto;
  }

  /**
   * Replaces both the shown list and the full snapshot, dropping any filter result; extraUsers
   * must be non-null, because copying null into an ArrayList throws a NullPointerException.
   */
  public void setExtraUsers(List<User> extraUsers) {
    mExtraUsers = extraUsers;

    mOriginalValues = new ArrayList<User>(extraUsers);
  }

  ///////////////////////////////////////////////////////////
  // BaseAdapter implements

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public int getCount() {
    // Example: with 12 users and the fake count set, the list shows no rows, yet getItem can still
    // return any of the 12.
    return mFakeCount ? 0 : mExtraUsers.size();
  }

  @Override
  public Object getItem(int position) {
    return mExtraUsers.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids are just positions, which matches hasStableIds returning false.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v;
    // A recycled row is reused when the list offers one, and newView runs only otherwise; bindView
    // runs in both cases, so it must set every field of the row.
    if (convertView == null) {
      v = newView(mContext, parent);
    }
    else {
      v = convertView;
    }

    User user = (User) getItem(position);

    bindView(v, mContext, user, position);

    return v;
  }

  ///////////////////////////////////////////////////////////
  // ExtraContactsLoader.ExtraContactsLoaderListener implements

  @Override
  public void extraContactsLoaderWillUpdate(ExtraContactsLoader loader) {}

  @Override
  public void extraContactsLoaderDidUpdate(ExtraContactsLoader extraContactsLoader) {}

  @Override
  public void extraContactsLoaderWillUpdateUsers(ExtraContactsLoader loader) {}

  @Override
  public void extraContactsLoaderDidUpdateUsers(ExtraContactsLoader loader) {
    if (mAutoUpdateData) {
      // On the main thread the new list is applied and the view notified at once.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        setExtraUsers(loader.getContactsListNotInAppAsUsers());
        this.notifyDataSetChanged();
      }
      else {
        // Off the main thread the list is fetched here on the calling thread, and only the
        // assignment and the notification are wrapped in an AutoRunnable.
        final List<User> l = loader.getContactsListNotInAppAsUsers();

        new AutoRunnable() {
          @Override public void run() {
            setExtraUsers(l);
            notifyDataSetChanged();
          }
        };
      }
    }
  }

  ///////////////////////////////////////////////////////////
  // Public methods

  public void setDoFakeCount() {
    mFakeCount = true;
  }

  public void unsetDoFakeCount() {
    mFakeCount = false;
  }

  ///////////////////////////////////////////////////////////
  // Filterable implements

  public Filter getFilter() {
    // Created on first use and reused on later calls.
    if (mFilter == null) {
      mFilter = new ExtraContactsFilter();
    }
    return mFilter;
  }

  ///////////////////////////////////////////////////////////
  // Abstract

  abstract public void bindView(View view, Context context, User user, int position);

  abstract public View newView(Context context, ViewGroup parent);

  ///////////////////////////////////////////////////////////
  // Internal
  ///////////////////////////////////////////////////////////

  private class ExtraContactsFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
      FilterResults results = new FilterResults();

      // Takes a snapshot of the shown list if no full snapshot exists yet.
      if (mOriginalValues == null) {
        synchronized (mLock) {
          mOriginalValues = new ArrayList<User>(mExtraUsers);
        }
      }

      // A null or empty constraint yields a copy of the full snapshot.
      if (prefix == null || prefix.length() == 0) {
        ArrayList<User> list;
        synchronized (mLock) {
          list = new ArrayList<User>(mOriginalValues);
        }

        results.values = list;
        results.count = list.size();
      }
      else {
        // Matching ignores case and accepts the text anywhere in the username, not only at its
        // start: constraint "an" keeps "Dana" and "Anne" but drops "Bob".
        String prefixString = prefix.toString().toLowerCase();

        ArrayList<User> values;
        synchronized (mLock) {
          // The loop runs over a copy taken under the lock, not over the shared snapshot itself.
          values = new ArrayList<User>(mOriginalValues);
        }

        final int count = values.size();
        final ArrayList<User> newValues = new ArrayList<User>();

        for (int i = 0; i < count; i++) {
          final User value = values.get(i);
          final String valueText = value.getUsername().toLowerCase();

          if (valueText.contains(prefixString)) {
            newValues.add(value);
          }
        }

        results.values = newValues;
        results.count = newValues.size();
      }

      return results;
    }

    /**
     * The filtered list replaces only mExtraUsers, so mOriginalValues still holds every user; an
     * empty result invalidates the data set instead of reporting a change.
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      //noinspection unchecked
      mExtraUsers = (List<User>) results.values;

      if (results.count > 0) {
        notifyDataSetChanged();
      }
      else {
        notifyDataSetInvalidated();
      }
    }
  }
}
