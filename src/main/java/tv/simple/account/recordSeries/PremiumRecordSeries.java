package tv.simple.account.recordSeries;

import tv.simple.R;
import tv.simple.ui.fragment.recordSeries.RecordSeriesFragment;

/**
 * Premium user can actually setup series record settings for
 * particular series
 */
public class PremiumRecordSeries extends RecordSeries
{
	public PremiumRecordSeries(RecordSeriesFragment base)
	{
		super(base);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_record_series;
	}

	/**
	 * Both setup hooks delegate back to the owning fragment; this class only chooses which layout
	 * applies.
	 */
	@Override
	public void setupSeriesRecordUi()
	{
		mFragment.setupView();
	}

	@Override
	public void setupChannelOption()
	{
		mFragment.setupChannelOption();
	}
}
