package midatec;

import javax.microedition.lcdui.Image;

/**
 * An image tagged with a type byte and a character.
 */
final class ImageEntry {
	/**
	 * Type byte and character that tag the image.
	 */
	byte type;
	char character;
	Image image;
}
