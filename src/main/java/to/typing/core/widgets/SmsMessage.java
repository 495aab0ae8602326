/*
 * Carries one SMS on top of TextMessage. The number and text are stored as the chat phone and
 * body, and the thread id, SMS id, type and date are kept in fields here.
 */
package to.typing.core.widgets;

import java.util.Date;

public class SmsMessage extends TextMessage {	
	private String mSmsName = null;
	private String mSmsThreadId = null;
	private String mSmsId = null;
	private Date mSmsDate = null;
	private String mSmsType = null;
	
	public String getSmsType() {
		return mSmsType;
	}
	public void setSmsType(String smsType) {
		this.mSmsType= smsType;
	}

	public String getSmsName() {
		return mSmsName;
	}
	public void setSmsName(String smsName) {
		this.mSmsName = smsName;
	}
	
	public String getChatWithJid() {
		return isMyMessage() ? getTo(): getFrom();
	}
	

	/**
	 * Only type "2" counts as sent by the user, and that choice sets whether getChatWithJid
	 * returns the to or the from address.
	 */
	public boolean isMyMessage() {
		return "2".equals(mSmsType);
	}
	
	public String getSmsNumber() {
		return this.getChatWithPhone();
	}
	public void setSmsNumber(String smsNumber) {
		this.setChatWithPhone(smsNumber);
	}
	public String getSmsContent() {
		return this.getBody();
	}
	public void setSmsContent(String smsContent) {
		this.setBody(smsContent);
	}
	
	public String getSmsThreadId() {
		return mSmsThreadId;
	}
	public void setSmsThreadId(String smsThreadId) {
		this.mSmsThreadId = smsThreadId;
	}
	
	public String getSmsId() {
		return mSmsId;
	}
	public void setSmsId(String smsId) {
		this.mSmsId = smsId;
	}
	
	/**
	 * Returns the SMS date rather than a creation time, so it stays null until setSmsDate is
	 * called.
	 */
	@Override
	public Date getDate() {
		return mSmsDate;
	}
	public void setSmsDate(Date smsDate) {
		this.mSmsDate = smsDate;
	}
}
