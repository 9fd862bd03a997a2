/*
 * One playable stream: its location, profile and container type.
 */
package tv.simple.model;

public class Stream extends Model {
	public String Location;
	public String ProfileID;
	public String ContainerType;
}
