/*
 * Builds the canned instant-message list from ten fixed string resources, resolving each through
 * the application context and keeping only entries whose text is non-blank, in resource order.
 */
package com.lanvino.common.uiframework.presenters;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.array.ArrayListItem;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

public class CannedImPresenter extends AbstractPresenter {

	public List<ArrayListItem> getCannedImList() {

		Observable<Integer> idList = Observable.fromIterable(
			Arrays.asList(
					R.string.tCannedIM1,
					R.string.tCannedIM2,
					R.string.tCannedIM3,
					R.string.tCannedIM4,
					R.string.tCannedIM5,
					R.string.tCannedIM6,
					R.string.tCannedIM7,
					R.string.tCannedIM8,
					R.string.tCannedIM9,
					R.string.tCannedIM10)
		);

		// Resolve each string and drop the blank ones
		Single< List< ArrayListItem > > res =
				idList.map( i -> new ArrayListItem( i, getContext().getString( i ), null) )
                .filter( item -> item.primaryText != null && ! item.primaryText.trim().isEmpty() )
                .toList();

		// Nothing in the chain switches schedulers, so it runs synchronously on the calling thread
		// and blockingGet returns the finished list.
		return res.blockingGet();
	}

}
