/*
 * A group-list filter that adds category, state, composition, error-state, sort and image options
 * to the base paging and time-range parameters. Each optional value becomes a request parameter
 * only when it is set, and getParams removes the empty slots. The category, state, composition and
 * error-state setters mark the filter valid again. clone carries over the category and these query
 * values, but not the paging, the time range or the image flag.
 */
package tv.simple.worker.filter;

import android.util.Pair;

import java.util.ArrayList;

public class GroupFilter extends Filter {
	
	public enum SORT_TYPE { 
		DATE_RECORDED("recordedtime"),
		ALPHA("title");
		
		private final String mValue;
		
		SORT_TYPE(String val) {
			mValue = val;
		}
		
		@Override
		public String toString() {
			return mValue;
		}
	}
	
	public enum SORT_ORDER { 
		/**
		 * The sort order is sent as the string "true" for ascending and "false" for descending.
		 */
		ASC(true),
		DESC(false);
		
		private final boolean mValue;
		
		SORT_ORDER(boolean asc) {
			mValue = asc;
		}
		
		@Override
		public String toString() {
			return String.valueOf(mValue);
		}
	}

	/**
	 * Request keys; the T_RANGE and PAGE entries use the same key strings as the base class's
	 * constants.
	 */
	protected enum PARAM_NAMES { 
		CATEGORY_ID("categoryid"), 
		T_RANGE("trange"), 
		PAGE("page"), 
		STATE("state"),
		COMPOSITION("composition"),
		ERROR_STATE("errorstate"),
		ORDER_BY("orderby"),
		ASC("asc"),
        INCLUDE_IMAGES("includeImages");
				
		private final String mKey;
		
		PARAM_NAMES(String keyIn) {
			mKey = keyIn;
		}
		
		@Override
		public String toString() {
			return mKey;
		}
	}
	
	private String 	mCategoryId;
	private final String mCategoryName;
	
	private String 	mState;
	private String 	mComposition;
	private String 	mErrorState;


    /**
     * Images are requested by default, and the parameter is sent only when this flag is false.
     */
    private boolean mIncludeImages = true;
	
	private SORT_ORDER mSortOrder;
	private SORT_TYPE mSortType;
	
	public GroupFilter(String categoryId, String categoryName) {
		mCategoryId   = categoryId;
		mCategoryName = categoryName;
	}
	
	public GroupFilter() {
		// These are empty strings, not nulls, so the category parameter is still sent, with an
		// empty value.
		this("", "");
	}
	
	@Override
	public GroupFilter clone() {
		// This is a new instance, so paging restarts at page 1, and the time range, base date,
		// order key and image flag are at their defaults.
		GroupFilter out = new GroupFilter(mCategoryId, mCategoryName);

		out.setState(mState);
		out.setSorting(mSortType, mSortOrder);
		out.setComposition(mComposition);
		out.setErrorState(mErrorState);
		
		return out;
	}

	@Override
	public ArrayList<Pair<String, String>> getParams() {
		// Base entries come first, in the order trange, page, orderby; the group entries follow,
		// and then the nulls are dropped.
		ArrayList<Pair<String, String>> params = super.getParams();
		params.add( getCategoryParam() );
		params.add( getStateParam() );
		params.add( getCompositionParam() );
		params.add( getErrorStateParam() );

		params.add( getSortOrderParam() );
		params.add( getSortTypeParam() );

        params.add( getIncludeImagesParam() );

		return getNotNullParams(params);
	}
	
	@Override
	public String getDisplayLabel() {
		return mCategoryName;
	}

	public GroupFilter setCategoryId(String mCategoryId) {
		mIsValid = true;
		this.mCategoryId = mCategoryId;
		return this;
	}

	public Pair<String, String> getCategoryParam() {
		return mCategoryId != null ? 
				new Pair<String, String>(PARAM_NAMES.CATEGORY_ID.toString(), mCategoryId) : null;
	}

	public GroupFilter setState(String state) {
		mIsValid = true;
		mState = state;

		return this;
	}

	public Pair<String, String> getStateParam() {
		return mState != null ? 
				new Pair<String, String>(PARAM_NAMES.STATE.toString(), mState) : null;
	}

	public GroupFilter setComposition(String composition) {
		mIsValid = true;
		mComposition = composition;
		return this;
	}

	public Pair<String, String> getCompositionParam() {
		return mComposition != null ? 
				new Pair<String, String>(PARAM_NAMES.COMPOSITION.toString(), mComposition) : null;
	}

	public GroupFilter setErrorState(String errorState) {
		mIsValid = true;
		mErrorState = errorState;
		return this;
	}

	public Pair<String, String> getErrorStateParam() {
		return mErrorState != null ? 
				new Pair<String, String>(PARAM_NAMES.ERROR_STATE.toString(), mErrorState) : null;
	}

	public void clearSorting() {
		mSortOrder = null;
		mSortType = null;
	}

	/**
	 * Either value may be null, and an unset value simply leaves out its parameter. Unlike the
	 * other setters, this one does not mark the filter valid.
	 */
	public void setSorting(SORT_TYPE sortType, SORT_ORDER sortOrder) {
		mSortType = sortType;
		mSortOrder= sortOrder;
	}
	
	public Pair<String, String> getSortTypeParam() {
		return mSortType != null ? 
				new Pair<String, String>(PARAM_NAMES.ORDER_BY.toString(), mSortType.toString()) : null;
	}
	
	public Pair<String, String> getSortOrderParam() {
		return mSortOrder != null ? 
				new Pair<String, String>(PARAM_NAMES.ASC.toString(), mSortOrder.toString()) : null;
	}

	public SORT_ORDER getCurrentSortOrder() {
		return mSortOrder;
	}

    public void setIncludeImages( boolean includeImages ) {
        mIncludeImages = includeImages;
    }

    private Pair<String, String> getIncludeImagesParam() {
        // The test is inverted: only an explicit false adds includeImages=false to the request.
        return !mIncludeImages ? new Pair<String, String>(PARAM_NAMES.INCLUDE_IMAGES.toString(), "false") : null;
    }
}
