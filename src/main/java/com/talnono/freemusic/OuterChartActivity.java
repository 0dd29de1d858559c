/*
 * Lists a fixed set of music charts and opens InnerChartActivity for the one tapped. onCreate
 * fills the static mChartsList from two parallel arrays and binds it to the list view, which shows
 * only each chart's display name. A tap passes both the short code and the name to the next screen
 * as the extras "CHART_CODE" and "CHART_NAME".
 */
package com.talnono.freemusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class OuterChartActivity extends Activity {
	static final ArrayList<HashMap<String, Object>> mChartsList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter mChartsListAdapter;
	ListView mChartsListView;
	final String CHART_CODE = "CHART CODE";
	final String CHART_VALUE = "CHART VALUE";
	/**
	 * Parallel to chart_value_array: entry i of one pairs with entry i of the other, so both need
	 * the same length and order; if the value array were shorter, fillChartArray would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	String[] chart_code_array = {"en_pop", "jk_pop", "us", "uk", "ja", "ch",
			"co", "la", "jz", "ra", "ro", "el", "en", "fr", "ge", "sp", "it", "jp", "sk"};
	String[] chart_value_array = {"European and American Pop Chart", "Japan and South Korea Pop Chart", 
			"American Billboard Chart","UK Singles Chart", "Japan Public Trust Chart", "Chinese Pop Chart",
							"Country Music", "Latin Music", "Jazz Music", "Rap Music","Rock Music", 
							"Electronic Music", "English Music", "French Music", "German Music", "Spanish Music", 
							"Italian Music", "Japanese Music", "South Korean Music"};
	
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.outer_chart);
		this.setTitle(R.string.activity_chart_list_title);
		// The rows are filled before the adapter is created, so the first layout already shows
		// them.
		fillChartArray();
		mChartsListView = (ListView)findViewById(R.id.charts_list);
		
		mChartsListView.setItemsCanFocus(true);
		mChartsListView.setCacheColorHint(0);
		mChartsListView.setDividerHeight(0);
		mChartsListAdapter = new SimpleAdapter(this, mChartsList,
				R.layout.out_chart_row, 
				new String[] { CHART_VALUE }, 
				new int[] { R.id.chart_value }
		);
		mChartsListView.setAdapter(mChartsListAdapter);
		mChartsListView.setFastScrollEnabled(true);
		mChartsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent chartIntent = new Intent();
		        chartIntent.setClass(getApplicationContext(), InnerChartActivity.class);
		        // For example, tapping the first row sends CHART_CODE "en_pop" and CHART_NAME
		        // "European and American Pop Chart".
		        chartIntent.putExtra("CHART_CODE", (String)mChartsList.get(position).get(CHART_CODE));
		        chartIntent.putExtra("CHART_NAME", (String)mChartsList.get(position).get(CHART_VALUE));
		        startActivity(chartIntent);
			}		    
		});
	}
    
    void fillChartArray(){
		// Clearing first stops the static list from gaining a second copy of every row when the
		// activity is created again.
		mChartsList.clear();
		for(int i = 0; i < chart_code_array.length; i++) {
			HashMap<String, Object> chartRow = new HashMap<String, Object>();
			chartRow.put(CHART_CODE, chart_code_array[i]);
			chartRow.put(CHART_VALUE, chart_value_array[i]);
			mChartsList.add(chartRow);
		}
    }
	
}
