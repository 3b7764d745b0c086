/*
 * Draws up to four page dots, each hidden, selected or unselected according to pageInfo. setPages
 * fills pageInfo from a 1-based current page and a page count. showPageHint then applies that
 * state to the views, so nothing changes on screen until it is called after setPages or
 * setPageInfo.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellario.browser.maopaobrw1942.R;

public class PageHintView extends LinearLayout {
	private ImageView mPageHint1;
	private ImageView mPageHint2;
	private ImageView mPageHint3;
	private ImageView mPageHint4;

	private ImageView[] views;
	//页码最大值
	private int pageMaxCount = 4;
	private int[] pageInfo;
	
	public static final int SWITCH_PAGE_GONE = 0;
	public static final int SWITCH_PAGE_SELECT = 1;
	public static final int SWITCH_PAGE_UNSELECT = 2;


	public PageHintView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor inflates the layout and calls init; the other two leave views and
	 * pageInfo null.
	 */
	public PageHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.page_hint_layout, this,
				true);
		init();
		
	}

	public PageHintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	private void init() {
		mPageHint1 = (ImageView) findViewById(R.id.page_hint_page_1);
		mPageHint2 = (ImageView) findViewById(R.id.page_hint_page_2);
		mPageHint3 = (ImageView) findViewById(R.id.page_hint_page_3);
		mPageHint4 = (ImageView) findViewById(R.id.page_hint_page_4);

		views = new ImageView[] { mPageHint1, mPageHint2, mPageHint3, mPageHint4 };
		pageInfo = new int[] {SWITCH_PAGE_GONE, SWITCH_PAGE_GONE,
				SWITCH_PAGE_GONE, SWITCH_PAGE_GONE };
	}

	public void showPageHint() {
		// The dots are left untouched if the array is missing or is not exactly four long.
		if ((pageInfo == null) || (pageInfo.length != pageMaxCount)) {
			return;
		}

		for (int i = 0; i < pageInfo.length; i++) {
			switch (pageInfo[i]) {
			case SWITCH_PAGE_GONE:
				views[i].setVisibility(View.GONE);
				break;
			case SWITCH_PAGE_SELECT:
				views[i].setVisibility(View.VISIBLE);
				views[i].setImageResource(R.drawable.switchview_page_selected);
				break;
			case SWITCH_PAGE_UNSELECT:
				views[i].setVisibility(View.VISIBLE);
				views[i].setImageResource(R.drawable.switchview_page_unselected);
				break;
			}
		}
	}

	/**
	 * Returns this so that showPageHint can be chained. For example, currentPage 2 and pageCount 3
	 * make index 1 selected, indexes 0 and 2 unselected, and index 3 hidden. A count above four is
	 * ignored, and a currentPage outside 1..pageCount leaves every shown dot unselected.
	 */
	public PageHintView setPages(int currentPage, int pageCount) {
		if ((pageCount > pageMaxCount) || (pageInfo == null)
				|| (pageInfo.length != pageMaxCount)) {
			return this;
		}
		if (pageCount == 0) {
			for (int i = 0; i < pageMaxCount; i++) {
				pageInfo[i] = SWITCH_PAGE_GONE;
			}
		} else {
			for (int i = 0; i < pageMaxCount; i++) {
				if (i < pageCount) {
					if(i == currentPage - 1){
						pageInfo[i] = SWITCH_PAGE_SELECT;
					}else{
						pageInfo[i] = SWITCH_PAGE_UNSELECT;
					}
				} else {
					pageInfo[i] = SWITCH_PAGE_GONE;
				}
			}
		}

		return this;
	}
	
	public int[] getPageInfo(){
		// Returns the live array, so a caller's changes alter what showPageHint draws.
		return pageInfo;
	}
	
	public void setPageInfo(int[] pageInfo){
		// The array is used as given. showPageHint ignores it unless it has exactly four entries,
		// and a value other than the three SWITCH_PAGE constants leaves that dot as it was.
		this.pageInfo = pageInfo;
	}
}
