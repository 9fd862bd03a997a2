/*
 * Filters the items of one group. It sends the group id, with optional instance state and
 * composition, on top of the base paging and time-range parameters, and drops null entries.
 */
package tv.simple.worker.filter;

import android.util.Pair;

import java.util.ArrayList;

import tv.simple.config.Constants;

public class GroupItemFilter extends Filter {
    protected static final String GROUP_ID_PARAM_NAME = "GroupID";
    protected static final String STATE_PARAM_NAME = "state";
    protected static final String COMPOSITION_PARAM_NAME = "composition";

    /**
     * Hides the base value of 40 only within this class. The constructor uses it, while the base
     * class's null fallbacks still use 40.
     */
    protected final Integer DEFAULT_PAGE_SIZE = 20;

    private final String mGroupId;
    private Constants.INSTANCE_STATE mState;
	private Constants.COMPOSITION mComposition;
    
    public GroupItemFilter(String groupId) {
        super();
        mGroupId = groupId;
        
        // Runs after super() has set pages 1-40, and recomputes the range from the first page to
        // 1-21.
        this.setPageSize( DEFAULT_PAGE_SIZE );
    }

	public GroupItemFilter setComposition(Constants.COMPOSITION composition) {
		mComposition = composition;
		return this;
	}

	public Pair<String, String> getCompositionParam() {
		return mComposition != null ? 
				new Pair<String, String>(COMPOSITION_PARAM_NAME, mComposition.toString()) : null;
	}

    public GroupItemFilter setState(Constants.INSTANCE_STATE state) {
		mState = state;
		return this;
	}
    
	public Pair<String, String> getStateParam() {
		return mState != null ? 
				new Pair<String, String>(STATE_PARAM_NAME, mState.toString()) : null;
	}
	
    @Override
    public ArrayList<Pair<String, String>> getParams() {
        ArrayList<Pair<String, String>> params = super.getParams();
        
        // Always added, even when the id is null, because getNotNullParams drops only null pairs,
        // not pairs holding a null value.
        params.add( new Pair<String, String>(GROUP_ID_PARAM_NAME, mGroupId) );
        params.add( getStateParam() );
        params.add( getCompositionParam() );

        return getNotNullParams(params);
    }

}
