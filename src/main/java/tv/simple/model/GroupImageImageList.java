/*
 * The sizes of a group image, whose URL comes from GroupImage's Url field.
 */
package tv.simple.model;

public class GroupImageImageList extends ImageList<GroupImage> {
}
