/*
 * Represents a group-chat notice that someone was invited or left. The leave's JID and nick, the
 * inviter's JID, name, photo and subject, and the invitee list are each stored as local params.
 * Invitees are kept as a JSON array of objects with invitee_jid, invitee_photo and invitee_name,
 * and are rebuilt as new objects on each read. getInviteText and getOrderedInvitees both compare
 * the stored inviter JID with the registered account's JID, and move the current user to the front
 * when they are an invitee and not the inviter.
 */
package to.typing.core.widgets;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;

import org.jivesoftware.smackx.muc.MucInvitedUser;
import org.jivesoftware.smackx.muc.MucInviterUser;
import org.jivesoftware.smackx.muc.MucLeave;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.R;
import to.typing.federation.RegisterManager;

public class MUCInviteOrLeaveMessage extends Cloud9Message 
  {
  private static final String kInvitees = "invitees";
  private static final String kInviterName = "inviter_name";
  private static final String kInviterPhoto = "inviter_photo";
  private static final String kInviterJid = "inviter_jid";
  private static final String kInviterSubject = "inviter_subject";
  private static final String kLeaveJid = "leave_jid";
  private static final String kLeaveNick = "leave_nick";
  private static final String kInviteeJid = "invitee_jid";
  private static final String kInviteePhoto = "invitee_photo";
  private static final String kInviteeName = "invitee_name";
  
  public MUCInviteOrLeaveMessage()
    {
    super(WidgetType.MUC, MessageType.CUSTOM_MUC_INVITE);
    // These notices start in the READED_BY_USER state, replacing whatever state the superclass
    // constructor sets.
    mMessageState = MessageState.READED_BY_USER;
    }
  
  public void setLeave(MucLeave leave)
    {
    setLocalParam(kLeaveJid, leave.getJid());
    setLocalParam(kLeaveNick, leave.getNick());
    }
  
  /**
   * A fresh MucLeave is built from the stored params on each call, so changing it does not alter
   * the message.
   */
  public MucLeave getLeave()
    {
    MucLeave leave = new MucLeave();
    leave.setJid(getLocalParam(kLeaveJid));
    leave.setNick(getLocalParam(kLeaveNick));
    return leave;
    }
  
  /**
   * The four inviter fields have private setters, so this method is the only public way to set
   * them.
   */
  public void setInviter(MucInviterUser inviter)
    {
    setInviterJID(inviter.getJid());
    setInviterName(inviter.getNick());
    setInviterPhoto(inviter.getPhoto());
    setMucSubject(inviter.getSubject());
    }
  
  private void setInviterJID(String inviterJID)
    {
    setLocalParam(kInviterJid, inviterJID);
    }
  
  public String getInviterJID()
    {
    return getLocalParam(kInviterJid);
    }
  
  private void setInviterName(String inviterName)
    {
    setLocalParam(kInviterName, inviterName);
    }
  
  public String getInviterName()
    {
    return getLocalParam(kInviterName);
    }
  
  private void setMucSubject(String subject)
    {
    setLocalParam(kInviterSubject, subject);
    }
  
  public String getMucSubject()
    {
    return getLocalParam(kInviterSubject);
    }
  
  private void setInviterPhoto(String inviterPhoto)
    {
    setLocalParam(kInviterPhoto, inviterPhoto);
    }
  
  public String getInviterPhoto()
    {
    return getLocalParam(kInviterPhoto);
    }

  /**
   * The whole list replaces any earlier invitee value; an empty list is stored as "[]". A JSON
   * failure is rethrown unchecked.
   */
  public void setInvitees(ArrayList<MucInvitedUser> invitees)
    {
    JSONArray inviteesJSON = new JSONArray();
    for(MucInvitedUser i: invitees)
      {
      try
        {
        JSONObject inviteeJSON = new JSONObject();
        inviteeJSON.put(kInviteeJid, i.getJid());
        inviteeJSON.put(kInviteePhoto, i.getPhoto());
        inviteeJSON.put(kInviteeName, i.getNick());
        inviteesJSON.put(inviteeJSON);
        }
      catch (JSONException e)
        {
        throw new RuntimeException("unable to convert invitee to json", e);
        }
      }
    setLocalParam(kInvitees, inviteesJSON.toString());
    }
  
  public ArrayList<MucInvitedUser> getInvitees()
    {
    ArrayList<MucInvitedUser> ret = new ArrayList<MucInvitedUser>();
    try
      {
      // JSON parse errors are rethrown as RuntimeException, matching setInvitees.
      JSONArray inviteeJSON = new JSONArray(getLocalParam(kInvitees));
      for(int i = 0; i < inviteeJSON.length(); ++i)
        {
        JSONObject obj = inviteeJSON.getJSONObject(i);
        MucInvitedUser invitee = new MucInvitedUser();
        invitee.setNick(obj.getString(kInviteeName));
        invitee.setJid(obj.getString(kInviteeJid));
        invitee.setPhoto(obj.getString(kInviteePhoto));
        ret.add(invitee);
        }
      return ret;
      }
    catch (JSONException e)
      {
      throw new RuntimeException("unable to convert invitee from json", e);
      }
    }

  public String getLeaveText(Context context)
    {
    String ret = "";
    Resources res = context.getResources();
    ret = res.getString(R.string.chats_list_muc_leave_cell_text, getLeave().getNick());
    return ret;
    }
  
  public String getInviteText(Context context)
    {
    Resources res = context.getResources();
    String ret = "";
    // This needs a registered account, because its JID decides both who the inviter is and which
    // invitee is "myself".
    String myJid = RegisterManager.getInstance().getAccount().getJid();
    boolean ImTheInviter = myJid.equals(getInviterJID());
    String inviterName = getInviterName();
    ArrayList<MucInvitedUser> invitees = getInvitees();
    // order invitees
    int i = 0;
    MucInvitedUser myself = null;
    // invited user ordering is : myself first (if invitee), then all others
    if(!ImTheInviter)
      {
      // myPos starts at -1 and is incremented before each test, so after the break it holds the
      // index of the match. If there is no match, myself stays null and nothing is reordered.
      int myPos = -1;
      for(MucInvitedUser invitee : invitees)
        {
        ++myPos;
        if(invitee.getJid().equals(myJid))
          {
          myself = invitee;
          break;
          }
        }
      if(myself != null && myPos > 0)
        {
        // This is a swap, not a move, so the former first invitee takes my old slot, e.g. [A, B,
        // Me, C] becomes [Me, B, A, C].
        Collections.swap(invitees, 0, myPos);
        }
      }

    //append myself first
    StringBuilder sb = new StringBuilder();
    String separator = "";
    int max = invitees.size();
    for(MucInvitedUser invitee : invitees)
      {
      sb.append(separator);
      // myself is one of this list's own elements, so only the entry found above is rendered with
      // the "myself" string.
      if(myself != null && invitee.equals(myself))
        {
        sb.append(res.getString(R.string.muc_invitee_myself_nick));
        }
      else
        {
        sb.append(invitee.getNick());
        }
      // i counts the names appended so far. Before the last name the separator becomes the "and"
      // string, and after the first name it is ", ". Tracing four names gives "A, B, C and D"; two
      // names give "A and B"; with one name no separator is ever appended.
      if(++i+1 == max && max > 1)
        {
        separator = res.getString(R.string.muc_inviter_and_separator);
        }
      else if(i == 1)
        {
        separator = ", ";
        }
      }
    // The template receives the inviter's name and the joined invitee text.
    ret = res.getString(R.string.muc_invite_message_template, inviterName.toString(), sb.toString());
    return ret;
    }

  /**
   * Repeats getInviteText's reordering without building text, so the two copies of the ordering
   * rule must stay in step.
   */
  public ArrayList<MucInvitedUser> getOrderedInvitees()
    {
    String myJid = RegisterManager.getInstance().getAccount().getJid();
    boolean ImTheInviter = myJid.equals(getInviterJID());
    ArrayList<MucInvitedUser> invitees = getInvitees();
    // order invitees
    MucInvitedUser myself = null;
    // invited user ordering is : myself first (if invitee), then all others
    if(!ImTheInviter)
      {
      int myPos = -1;
      for(MucInvitedUser invitee : invitees)
        {
        ++myPos;
        if(invitee.getJid().equals(myJid))
          {
          myself = invitee;
          break;
          }
        }
      if(myself != null && myPos > 0)
        {
        Collections.swap(invitees, 0, myPos);
        }
      }
    return invitees;
    }
  }
