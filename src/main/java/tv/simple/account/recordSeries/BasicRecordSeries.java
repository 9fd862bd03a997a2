package tv.simple.account.recordSeries;

import tv.simple.R;
import tv.simple.ui.fragment.recordSeries.RecordSeriesFragment;

/**
 * Fragment always shows upsell for basic user
 */
public class BasicRecordSeries extends RecordSeries
{
	public BasicRecordSeries(RecordSeriesFragment base)
	{
		super(base);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_upsell_record_series;
	}

	/**
	 * The upsell layout has no series or channel controls, so both setup hooks do nothing.
	 */
	@Override
	public void setupSeriesRecordUi()
	{
		// do nothing
	}

	@Override
	public void setupChannelOption()
	{
		// do nothing
	}
}
