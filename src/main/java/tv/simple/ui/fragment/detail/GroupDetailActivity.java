package tv.simple.ui.fragment.detail;

import tv.simple.model.GroupDetail;

/**
 * An activity (or the fragment standing in for one) that shows a group's detail
 */
public interface GroupDetailActivity {
    GroupDetail getGroupDetail();
}
