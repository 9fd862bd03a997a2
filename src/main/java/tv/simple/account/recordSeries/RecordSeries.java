package tv.simple.account.recordSeries;

import tv.simple.account.UserActionInFragment;
import tv.simple.ui.fragment.recordSeries.RecordSeriesFragment;

/**
 * User actionable for record series fragment where each user could potentially
 * have 2 separate views for upsell or series recording setup
 */
public abstract class RecordSeries extends UserActionInFragment<RecordSeriesFragment>
{
	public RecordSeries(RecordSeriesFragment base)
	{
		super(base);
	}

	/**
	 * The layout the fragment should use. Basic returns the upsell layout and premium the series
	 * settings layout.
	 */
	public abstract int getLayoutId();

	public abstract void setupSeriesRecordUi();

	public abstract void setupChannelOption();
}
