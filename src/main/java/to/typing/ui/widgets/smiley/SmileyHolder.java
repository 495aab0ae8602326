/*
 * Name, group and sticker flag of one smiley, set as an ImageView tag and stored as Gson JSON in
 * the recents list.
 */
package to.typing.ui.widgets.smiley;

public class SmileyHolder {

	public String smiley;
	public boolean isSpecial;
	public String group;

	public SmileyHolder(String smiley, String group, boolean isSpecial) {
		this.smiley = smiley;
		this.isSpecial = isSpecial;
		this.group = group;
	}

	/**
	 * Two holders are equal only when flag, group and name all match.
	 */
	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o instanceof SmileyHolder) {
			SmileyHolder other = (SmileyHolder) o;
			same = other.isSpecial == isSpecial && other.group.equals(group) && other.smiley.equals(smiley);
		}
		return same;
	}
}
