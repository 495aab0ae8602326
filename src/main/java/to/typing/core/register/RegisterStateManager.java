/*
 * Keeps the progress of a multi-step registration form in one database row so that it can be
 * restored later. A lazily created singleton owns a static single-thread executor. saveOrUpdate
 * flattens a Bundle's fields into the register_state table under _id 1. getState reads that same
 * row back into a Bundle with the same keys, so what one method writes is what the other returns.
 */
package to.typing.core.register;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import to.typing.App;
import to.typing.Log;

public class RegisterStateManager {
    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static RegisterStateManager mInstance=null;
    /**
     * Static and package-visible, so it is shared by any code in this package rather than held per
     * instance.
     */
    static ExecutorService EXECUTOR_SERVICE=null;
    /**
     * Synchronized so that two threads calling at the same moment cannot both see null and build
     * two managers.
     */
    public synchronized static RegisterStateManager getInstance() {
        if(mInstance == null) {
            mInstance = new RegisterStateManager();
        }
        return mInstance;
    }
    private RegisterStateManager() {
        resetExecutorService();
    }

    /**
     * Shuts down any earlier executor with shutdownNow, which interrupts its running task and
     * drops queued ones, before making a new single-thread executor. The first task submitted
     * lowers the worker thread's priority to the minimum, so later tasks queued on that thread run
     * at that priority as well.
     */
    private void resetExecutorService() {
        if (EXECUTOR_SERVICE!=null){
            EXECUTOR_SERVICE.shutdownNow();
        }
        EXECUTOR_SERVICE=Executors.newSingleThreadExecutor();
        EXECUTOR_SERVICE.submit(new Runnable() {
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }
        });
    }


    public void saveOrUpdate(final Bundle savedInstanceState){
            // A missing key gives null for a string, false for the boolean and 0 for the step, and
            // those defaults are written as they are.
            String countryName=savedInstanceState.getString("mCountryName");
            String countryCode=savedInstanceState.getString("mCountryCode");
            String phoneNumberEditText=savedInstanceState.getString("mPhoneNumberEditText");
            Boolean alreadyRegistered=savedInstanceState.getBoolean("mAlreadyRegistered");
            String federation=savedInstanceState.getString("mFederation");
            String usernameEditText=savedInstanceState.getString("mUsernameEditText");
            int currentStep=savedInstanceState.getInt("mCurrentStep");

        SQLiteDatabase db=App.getInstance().getSQLiteDatabase();
        ContentValues dbValues=new ContentValues();
        // Every save uses _id 1 and getState reads only _id 1, so both methods work on a single
        // row; with CONFLICT_REPLACE, a new save replaces the old row on a key conflict instead of
        // failing.
        dbValues.put("_id","1");
        dbValues.put("county_name",countryName);
        dbValues.put("country_code", countryCode);
        dbValues.put("phone_number_edit_text",phoneNumberEditText);
        // A Boolean is stored as 1 or 0, which is why getState compares this column against 1.
        dbValues.put("already_registered", alreadyRegistered);
        dbValues.put("federation",federation);
        dbValues.put("username_edit_text",usernameEditText);
        dbValues.put("current_step",currentStep);
        db.insertWithOnConflict("register_state",null,dbValues,SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Returns null when no row with _id 1 exists or when the query throws. If reading a column
     * throws after the row is found, the exception is only logged, and the returned Bundle holds
     * just the keys put before the failure.
     */
    public Bundle getState(){
        Bundle bundle = null;
        SQLiteDatabase db=App.getInstance().getSQLiteDatabase();

        Cursor c = null;
        try{
            c = db.query("register_state",
                    null,
                    new StringBuilder("_id").append(" = ?").toString(),
                    new String[]{"1"},
                    null,
                    null,
                    null);

            if(c.moveToFirst())
            {
                bundle=new Bundle();
                Boolean mAlreadyRegistered;
                // Any stored value other than 1, including 0 or NULL read as 0, maps to false.
                if(1==c.getInt(c.getColumnIndex("already_registered"))){
                    mAlreadyRegistered=Boolean.TRUE;
                }else{
                    mAlreadyRegistered=Boolean.FALSE;
                }
                bundle.putInt("mCurrentStep",c.getInt(c.getColumnIndex("current_step")));
                bundle.putString("mCountryName",c.getString(c.getColumnIndex("county_name")));
                bundle.putString("mCountryCode",c.getString(c.getColumnIndex("country_code")));
                bundle.putString("mPhoneNumberEditText",c.getString(c.getColumnIndex("phone_number_edit_text")));
                bundle.putBoolean("mAlreadyRegistered",mAlreadyRegistered);
                bundle.putString("mFederation",c.getString(c.getColumnIndex("federation")));
                bundle.putString("mUsernameEditText",c.getString(c.getColumnIndex("username_edit_text")));
            }
       } catch (Exception e) {
            Log.d(getClass().getName(), "Exception "+e.getMessage());

        } finally {
            // Closed in finally so that the cursor is released on both the normal path and the
            // exception path.
            if (c != null) {
                c.close();
            }
        }
        return bundle;
    }
}
