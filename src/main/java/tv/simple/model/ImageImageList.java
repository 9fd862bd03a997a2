/*
 * The sizes of a plain image, from which ImageList picks by width.
 */
package tv.simple.model;

public class ImageImageList extends ImageList<Image> {
}
