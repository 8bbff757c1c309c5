/*
 * Holds an image button and its text label as one pair; the fields are plain references, set by
 * the constructor and the setters with no checks.
 */
package fm.rockola.rockolafm.activity.tab;

import fm.rockola.rockolafm.view.LoaderImageButton;
import fm.rockola.rockolafm.view.NovecentoTextView;

public class ImageText{

	LoaderImageButton image;
	NovecentoTextView text;
	
	public ImageText(LoaderImageButton image, NovecentoTextView text) {
		super();
		this.image = image;
		this.text = text;
	}
	
	public LoaderImageButton getImage() {
		return image;
	}
	public void setImage(LoaderImageButton image) {
		this.image = image;
	}
	public NovecentoTextView getText() {
		return text;
	}
	public void setText(NovecentoTextView text) {
		this.text = text;
	}
	
	
}
