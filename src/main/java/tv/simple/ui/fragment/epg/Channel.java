/*
 * Holds one channel's program blocks as a sparse map from an int key to a list of TitleBlockInfo,
 * plus a cached list of those blocks with duplicate UUIDs dropped and sorted by TitleBlockInfo's
 * own ordering. Each overridden mutator empties that cache. The next read through one of the three
 * unique-episode accessors rebuilds the cache and fires the optional listener. updateInstanceState
 * walks only the cached list, so it reaches nothing while the cache is empty.
 */
package tv.simple.ui.fragment.epg;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tv.simple.config.Constants;
import tv.simple.model.ItemInstance;

public class Channel extends SparseArray<List<TitleBlockInfo>>{
	private ArrayList<TitleBlockInfo> mUniqueEpisodes;
	private OnContentsChanged mOnContentsChangedListener;
	
	public Channel(){
		mUniqueEpisodes = new ArrayList<TitleBlockInfo>();
	}
	
	public static abstract class OnContentsChanged{
		public abstract void onContentsChanged();
	}
	
	public void setOnContentsChangedListener(OnContentsChanged listener){
		this.mOnContentsChangedListener = listener;
	}
	
	private void notifyOnContentsChanged(){
		if(mOnContentsChangedListener != null){
			mOnContentsChangedListener.onContentsChanged();
		}
	}
	
	/**
	 * An empty list doubles as the stale flag, so a channel with no blocks rebuilds and notifies
	 * on every call.
	 */
	public int getUniqueEpisodesSize(){
		if(mUniqueEpisodes.size() == 0){
			createUniqueEpisodeList();
			notifyOnContentsChanged();
		}
		return mUniqueEpisodes.size();
	}
	
	public TitleBlockInfo getUniqueEpisodeAt(int position){
		if(mUniqueEpisodes.size() == 0){
			createUniqueEpisodeList();
			notifyOnContentsChanged();
		}
		// Out-of-range positions, negatives included, yield null instead of throwing.
		return position >= 0 && position < mUniqueEpisodes.size() ? mUniqueEpisodes.get(position) : null;
	}
	
	public int getPositionOfUniqueEpisode(TitleBlockInfo titleBlockInfo){
		if(mUniqueEpisodes.size() == 0){
			createUniqueEpisodeList();
			notifyOnContentsChanged();
		}
		
		return mUniqueEpisodes.indexOf(titleBlockInfo);
	}
	
	/**
	 * The first block seen for each UUID is the one kept. Keys are walked in ascending order and
	 * each list in its own order, so a block filed under two keys comes from the lower key.
	 */
	private void createUniqueEpisodeList(){
		HashMap<String,TitleBlockInfo> mapper = new HashMap<String,TitleBlockInfo>();
		for(int i = 0 ; i < this.size(); i++){
			for(TitleBlockInfo info : this.get(super.keyAt(i))){
				if(!mapper.containsKey(info.UUID)){
					mapper.put(info.UUID, info);
				}
			}
		}
		
		mUniqueEpisodes.clear();
		mUniqueEpisodes.addAll(mapper.values());
		// HashMap order is arbitrary, so this sort is what keeps positions stable between
		// rebuilds.
		Collections.sort(mUniqueEpisodes);
	}

	@Override
	public void put(int key, List<TitleBlockInfo> value) {
		super.put(key, value);
		mUniqueEpisodes.clear();
	}



	@Override
	public void remove(int key) {
		super.remove(key);
		mUniqueEpisodes.clear();
	}

	@Override
	public void removeAt(int index) {
		super.removeAt(index);
		mUniqueEpisodes.clear();
	}

	@Override
	public void delete(int key) {
		super.delete(key);
		mUniqueEpisodes.clear();
	}

	@Override
	public void append(int key, List<TitleBlockInfo> value) {
		super.append(key, value);
		mUniqueEpisodes.clear();
	}
	
	/**
	 * Matches block UUIDs against instanceId and skips blocks that have no instance.
	 */
	public void updateInstanceState(String instanceId, Constants.INSTANCE_STATE newState){
		for(TitleBlockInfo episode : mUniqueEpisodes){
			if(episode.UUID.equals(instanceId)){
				ItemInstance itemInstance = episode.getInstance();
				if(itemInstance != null){
					itemInstance.updateInstanceState(newState);
				}
			}
		}
	}
}
