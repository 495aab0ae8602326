/*
 * Holds an invited user's phone number and invite date, and converts them to and from a JSON
 * object whose date is stored as epoch milliseconds, so fromJson restores what toJson wrote.
 */
package to.typing.core.user;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedUser {
    private static final String PHONE_NUMBER = "phone_number";
    private static final String INVITE_DATE = "invite_date";
    public String mPhoneNumber;
    private Date mInviteDate;

    public Date getInviteDate() {
        return mInviteDate;
    }

    public void setInviteDate(Date inviteDate) {
        mInviteDate = inviteDate;
    }

    @Override
    public String toString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setTimeZone(TimeZone.getDefault());

        return "{phone_number:" + mPhoneNumber + "\n" + "invited_at:"
                + dateFormat.format(mInviteDate) + "}";
    }

    /**
     * Serialize this object to JSON object.
     *
     * @return serialized JSON object
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(PHONE_NUMBER, mPhoneNumber);
        // The invite date must be set first, since its millisecond value is read here; for
        // example, a date at epoch start is written as 0.
        object.put(INVITE_DATE, mInviteDate.getTime());
        return object;
    }

    /**
     * De-serialize this object from JSON object.
     *
     * @param userObject the serialized JSON / de-serialized object
     * @throws JSONException
     */
    public void fromJson(JSONObject userObject) throws JSONException {
        mPhoneNumber = userObject.getString(PHONE_NUMBER);
        // A missing or non-numeric key throws JSONException, which leaves the phone number already
        // assigned above.
        mInviteDate = new Date(userObject.getLong(INVITE_DATE));
    }
}
