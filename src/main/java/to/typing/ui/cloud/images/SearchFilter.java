/*
 * Plain holder for one image search filter: its name, whether it is selected, the query text it
 * adds, drawable resource ids for its icons and backgrounds, a fixed flag and a numeric id.
 */
package to.typing.ui.cloud.images;

public class SearchFilter {
	public String name = null;
	public boolean selected = false;
	public String filter = "";
	public int image = 0;
	public int scopeImage = 0;
	public int scopeImageHighlighted = 0;
	public int scopeBGHighlighted = 0;
	public boolean fixed = false;
	public int filterDbId = 0;
	
	public SearchFilter(String name, boolean selected, String filter, int image, int scopeImage, int scopeImageHighlighted, int scopeBGHighlighted, boolean fixed, int id) {
		this.name = name;
		this.selected = selected;
		this.filter = filter;
		this.image = image;
		this.scopeImage = scopeImage;
		this.scopeImageHighlighted = scopeImageHighlighted;
		this.scopeBGHighlighted = scopeBGHighlighted;
		this.fixed = fixed;
		this.filterDbId = id;
	}
	
}
