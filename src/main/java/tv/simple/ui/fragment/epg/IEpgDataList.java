package tv.simple.ui.fragment.epg;

/**
 * Interface for getting the first Visible position.
 * 
 */
public interface IEpgDataList {

    /**
     * @return Returns the id of the first visible position in the data round.
     */
    public int getFirstVisiblePosition();

    /**
     * @return Returns the id of the last visible position in the data round.
     */

    public int getLastVisiblePosition();

}
