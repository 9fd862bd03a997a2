/*
 * Base class that keeps the fragment a user action works on for its subclasses.
 */
package tv.simple.account;

import tv.simple.ui.fragment.BaseFragment;

public abstract class UserActionInFragment<BaseType extends BaseFragment> {

    protected final BaseType mFragment;

    public UserActionInFragment(BaseType fragment) {
        mFragment = fragment;
    }
}
