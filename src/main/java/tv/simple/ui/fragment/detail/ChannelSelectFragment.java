/*
 * Lists a SourceList as single-choice rows, checks the row that matches the group state's locked
 * source, and on a tap writes that row's source id back into the same GroupState object, then pops
 * the back stack. Rows are built in list order, so a row position is also a source index, which is
 * what lets onItemClick map a position straight back to a Source.
 */
package tv.simple.ui.fragment.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldavex.helpers.utility.Helpers;

import java.util.ArrayList;
import java.util.List;

import tv.simple.R;
import tv.simple.model.GroupState;
import tv.simple.model.Model;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.ui.fragment.BaseFragment;

/**
 * Picks the channel of a series recording: writes the chosen source's id (null for auto)
 * into the group state it was given, then goes back.
 */
public class ChannelSelectFragment extends BaseFragment<ChannelSelectFragment.ViewModel> implements AdapterView.OnItemClickListener {

    public static class ViewModel extends Model {
        /** a null source stands for automatic selection */
        public final SourceList sources;
        public final GroupState groupState;

        public ViewModel(SourceList sources, GroupState groupState) {
            this.sources = sources;
            this.groupState = groupState;
        }
    }

    public ChannelSelectFragment() {
    }

    public ChannelSelectFragment(ViewModel model) {
        super(model);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> labels = new ArrayList<>();
        // One label per source in list order, so row i is sources.get(i); a null entry gets the
        // auto label, and any other entry is formatted from its station ident and channel id.
        for (Source source : mStoredData.sources) {
            labels.add(source == null
                    ? Helpers.getStringValue(R.string.auto)
                    : String.format(Helpers.getStringValue(R.string.group_channel_format), source.StationIdent, source.ChannelID));
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // -1 when no row matches, and then no row is checked.
        int selected = getSelectedIndex();
        if (selected >= 0) {
            listView.setItemChecked(selected, true);
        }
        listView.setOnItemClickListener(this);

        // The list is stored as the root before the base onCreateView runs, and that call's result
        // is what gets returned.
        mRootView = listView;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private int getSelectedIndex() {
        String sourceId = mStoredData.groupState.LockSourceId;
        // A null and an empty locked id both mean automatic, so the row of the null entry is
        // looked up; indexOf(null) gives -1 if the list has no auto row.
        if (sourceId == null || "".equals(sourceId)) {
            return mStoredData.sources.indexOf(null);
        }
        return mStoredData.sources.getIndexById(sourceId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Source source = mStoredData.sources.get(position);
        // Writes into the GroupState instance held by the view model, so whoever passed that
        // object in sees the choice after the pop; the auto row stores null, never an empty
        // string.
        mStoredData.groupState.LockSourceId = source == null ? null : source.ID;
        getFragmentManager().popBackStack();
    }
}
