/*
 * Shows an address entry screen whose list suggests addresses as the user types, and returns the
 * chosen address to the calling activity as a result. onCreate fills srclist once through
 * initData. Each text change then rebuilds destlist through getData, and the inner adapter draws
 * it with the typed text marked red. Tapping a row copies its address into the edit box. The go
 * button or Enter runs loadInputUrl, which sets the result, logs a statistic for text UrlUtils
 * accepts as an address, trims the stored history and finishes.
 */
package com.mellario.browser.maopaobrw1942.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.SystemManager;
import com.mellario.browser.maopaobrw1942.skin.SkinManager;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.tools.SystemTools;
import com.mellario.browser.maopaobrw1942.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 输入界面
 */
public class InputActivity extends Activity implements TextView.OnEditorActionListener {
    
    /**
     * Set to true on every submit through loadInputUrl, including an empty one; nothing in this
     * class sets it back to false.
     */
    public static boolean fromInputActivity = false;
    
    private InputAdapter mInputAdapter;
    /**
     * Rows from the stored input history, filled once by initData in reverse cursor order; getData
     * filters it on every keystroke but never changes it.
     */
    private List<Map<String, Object>> srclist = new ArrayList<Map<String, Object>>();
    /**
     * The list the adapter reads; each text change replaces it with a fresh list from getData
     * rather than editing it in place.
     */
    private List<Map<String, Object>> destlist = new ArrayList<Map<String, Object>>();
    private EditText mInputEdit;
    
    private FrameLayout mContent;
    private RelativeLayout mTitle;
    private RelativeLayout mLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();
    	// requestWindowFeature has to come before setContentView, or Android throws an exception.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		setContentView(R.layout.input_list_activity);
		
		mLayout = (RelativeLayout) findViewById(R.id.input_layout);
		mTitle = (RelativeLayout) findViewById(R.id.input_tittle);
		mContent = (FrameLayout) findViewById(R.id.input_list_content);
        SystemTools.setActivityBrightness(this);
        mInputEdit = (EditText) findViewById(R.id.input_edittext);
        mInputEdit.setOnEditorActionListener(this);
        // Any edit recomputes the suggestion list, including the setText of the tab address
        // further down; that works only because mInputAdapter is created before that setText runs.
        mInputEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                destlist = getData();
                mInputAdapter.notifyDataSetChanged();
            }
        });
		
        ListView listView = (ListView) findViewById(R.id.inputlist);
        InputListViewHead inputListViewHead = (InputListViewHead) getLayoutInflater().inflate(
                R.layout.input_listview_head, null);
        inputListViewHead.setActivity(this);
        // The header is added only when its create call reports true, so the list may have no
        // header.
        if (inputListViewHead.create()) {
            listView.addHeaderView(inputListViewHead);
        }
        
        // initData runs while mInputEdit has not yet received the tab address, and it must come
        // before the first getData call because getData filters srclist.
        initData();
        destlist = getData(); 
        mInputAdapter = new InputAdapter(this); 
        listView.setAdapter(mInputAdapter); 

        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Walks the fixed child structure of the input_row layout to reach a text view
                // whose text is taken as the row's address; the casts and child indices must match
                // that layout, so changing the layout breaks this line.
                String url = ((TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(1)).getChildAt(1)).getText().toString();
                mInputEdit.setText(url);
                // The cursor goes to the end so further typing extends the chosen address.
                mInputEdit.setSelection(url.length());
            }
        });
        ImageView inputimagebuttom = (ImageView) findViewById(R.id.input_imagebutton);
        inputimagebuttom.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadInputUrl();
            }
        });
        
        String currentTabUrl = "";
        try{
            // If the intent carries no extras, getExtras returns null, the exception is caught and
            // the box starts empty.
            Intent intent = getIntent();
            currentTabUrl = intent.getExtras().getString("currentTabUrl");
        }catch(Exception ex){
            ex.printStackTrace();
        }

        mInputEdit.setText(currentTabUrl);
        // Selecting all on focus lets the first keystroke replace the prefilled tab address.
        mInputEdit.setSelectAllOnFocus(true);
        // A non-zero skin id switches the backgrounds and go button to skin images; if the skin
        // bitmap cannot be loaded, only a toast is shown and the default look stays.
        if (ConfigManager.getSkinCurrentId(0) != 0) {
            Bitmap bitmap = SkinManager.getInstance().getSkin();
            if (bitmap != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                mLayout.setBackgroundDrawable(bitmapDrawable);
                mTitle.setBackgroundResource(R.drawable.skin_title_bg);
                mContent.setBackgroundResource(R.drawable.skin_mid);
                inputimagebuttom.setImageDrawable(getResources().getDrawable(R.drawable.title_bar_go_btn_bg_skin));
                
            } else {
                Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
            }
        }
        
    }
         
    /**
     * Returns the given address to the caller as a same-tab load and closes. When this activity is
     * hosted inside a parent activity, the result is set on the parent instead.
     */
    void loadHeadUrl(String url){
    	Intent resultIntent = new Intent();
        resultIntent.putExtra("EXTRA_ID_NEW_TAB", false);
        resultIntent.putExtra("EXTRA_ID_URL", url);
        
        if (getParent() != null) {
        	getParent().setResult(Activity.RESULT_OK, resultIntent);
        } else {
        	setResult(Activity.RESULT_OK, resultIntent);
        }
        
        finish();
    }
    
    /**
     * Empty text closes without setting any result, so the caller gets the default cancel result.
     * Other text is returned the same way loadHeadUrl returns an address, then the stored history
     * is trimmed before finishing.
     */
    private void loadInputUrl(){
        fromInputActivity = true;
        if (mInputEdit.getText().toString().equals("")) {
        	finish();
        }else {
    		Intent resultIntent = new Intent();
            resultIntent.putExtra("EXTRA_ID_NEW_TAB", false);
            resultIntent.putExtra("EXTRA_ID_URL", mInputEdit.getText().toString());
            
            if (getParent() != null) {
            	getParent().setResult(Activity.RESULT_OK, resultIntent);
            } else {
            	setResult(Activity.RESULT_OK, resultIntent);
            }
            if(UrlUtils.isUrl(mInputEdit.getText().toString())){
                // The statistic gets the form returned by checkUrl, not the raw typed text.
                String url = UrlUtils.checkUrl(mInputEdit.getText().toString());
                StatisticsManager.getInstance().addStatistic(9, 3, url, 1);
            }
            //只保留最近的100条输入记录
            Cursor cursor = InputContentProviderProxy.getStockInput(InputActivity.this.getContentResolver());
            // Any failure while trimming, including a null cursor, is caught and printed, so the
            // screen still closes.
            try{
                cursor.moveToLast();
                // moveToPosition succeeds only when j is at least 0, so the delete runs only with
                // more than 100 rows. For example, 130 rows give last position 129 and j = 29, so
                // the input rows up to the id of the row at position 29 go and 100 stay. An empty
                // cursor gives j = -101 and nothing is deleted.
                int j = cursor.getPosition()-100;
                if(cursor.moveToPosition(j)){
                    InputContentProviderProxy.delData(this.getContentResolver(), InputContentProvider.COLUMN_ORIGINAL
                            + " IN (0, 1) AND _id<=?", cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_ID)));
                }  
            }catch(Exception ex){
                ex.printStackTrace();
            }finally{
                if(cursor != null){
                    cursor.close();
                }
            }
            finish();
        }
    }
    //获得历史数据
    private void initData(){
        // Adds three prefix entries only if the box already has text, then adds each stored row
        // walking from the cursor's last row back to its first.
        Cursor cursor = InputContentProviderProxy.getStockInput(this.getContentResolver());
        Map<String, Object> tmp;
        tmp = new HashMap<String, Object>();
        if(!mInputEdit.getText().toString().equals("")){
        	tmp.put("tittle", "http://");
        	tmp.put("url", "http://");
        	srclist.add(tmp);
        	tmp = new HashMap<String, Object>();
        	tmp.put("tittle", "www.");
        	tmp.put("url", "www.");
        	srclist.add(tmp);
        	tmp.put("tittle", "wap.");
        	tmp.put("url", "wap.");
        	srclist.add(tmp);
        }
        try{
            // moveToLast returns false on an empty cursor, so no history rows are added then.
            if (cursor.moveToLast()) {
                do {
                    tmp = new HashMap<String, Object>();
                    tmp.put("tittle", cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_TITTLE)));
                    tmp.put("url", cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_URL)));
                    srclist.add(tmp);
                } while(cursor.moveToPrevious());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        } 
        
    }
    /**
     * Builds the list for the current text in four parts: prefix hints, matching history rows,
     * guessed domain endings, then every recommended link. Empty text skips the hints and endings,
     * but indexOf of an empty string is 0, so every history row still matches.
     */
    private List<Map<String, Object> > getData(){ 
    	List<Map<String, Object> >  destlist = new ArrayList<Map<String, Object> >(); 
    	
    	
        if("http://".indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")){
        	Map<String, Object> map = new HashMap<String, Object>(); 
        	map.put("tittle", "http://");
        	map.put("url", "http://");
        	destlist.add(map);
        }
        
        if("www.".indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")){
        	Map<String, Object> map = new HashMap<String, Object>(); 
        	map.put("tittle", "www.");
        	map.put("url", "www.");
        	destlist.add(map);
        }
        
        if("wap.".indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")){
        	Map<String, Object> map = new HashMap<String, Object>(); 
        	map.put("tittle", "wap.");
        	map.put("url", "wap.");
        	destlist.add(map);
        }
        
        // A row matches when the text appears anywhere in its address or title; the same map
        // object from srclist is added, not a copy.
        for(Map<String, Object> m :srclist){
            if(m.get("url").toString().indexOf(mInputEdit.getText().toString()) != -1 || m.get("tittle").toString().indexOf(mInputEdit.getText().toString()) != -1)
            {
                destlist.add(m);
            }
       }
        
        Map<String, Object> map = new HashMap<String, Object>(); 
        String s =mInputEdit.getText().toString();
        // Text longer than four characters that ends in a dot gets the top-level names it still
        // lacks. For example, abc.com. has .com but not .cn, so only abc.com.cn is offered, while
        // sina. has none of the three and gets sina.com, sina.cn and sina.net. Text containing
        // .com.cn gets no ending.
        if(s.length()>4 && s.substring(s.length()-1).equals(".") && s.indexOf(".com.cn") == -1){
            if(s.indexOf(".net") != -1 && s.indexOf(".com") == -1)
            {
                map.put("tittle", s + "com");
            	map.put("url", s + "com");
            	destlist.add(map);
            	map = new HashMap<String, Object>(); 
            	map.put("tittle", s + "cn");
            	map.put("url", s + "cn");
            	destlist.add(map);
            	
            }else if(s.indexOf(".com") != -1 && s.indexOf(".cn") == -1){
            	map.put("tittle", s  + "cn");
            	map.put("url", s  + "cn");
            	destlist.add(map);
            }else if(s.indexOf(".cn") != -1 && s.indexOf(".com") == -1){
            	map.put("tittle", s  + "com");
            	map.put("url", s  + "com");
            	destlist.add(map);
            }else if(s.indexOf(".cn") == -1 && s.indexOf(".com") == -1 && s.indexOf(".net") == -1){
            	map.put("tittle", s  + "com");
            	map.put("url", s  + "com");
            	destlist.add(map);
            	map = new HashMap<String, Object>(); 
            	map.put("tittle", s  + "cn");
            	map.put("url", s  + "cn");
            	destlist.add(map);
            	map = new HashMap<String, Object>(); 
            	map.put("tittle", s  + "net");
            	map.put("url", s  + "net");
            	destlist.add(map);
            }
        }else if(s.length()>4 && s.indexOf(".cn") == -1 && s.indexOf(".com") == -1 && s.indexOf(".net") == -1){
        	map.put("tittle", s + ".com");
        	map.put("url", s  + ".com");
        	destlist.add(map);
        	map = new HashMap<String, Object>(); 
        	map.put("tittle", s  + ".cn");
        	map.put("url", s  + ".cn");
        	destlist.add(map);
        	map = new HashMap<String, Object>(); 
        	map.put("tittle", s  + ".net");
        	map.put("url", s  + ".net");
        	destlist.add(map);
        }else if(s.length()>0 && s.length()<=4 && s.substring(s.length()-1).equals(".")){
        	map.put("tittle", s + "com");
        	map.put("url", s  + "com");
        	destlist.add(map);
        	map = new HashMap<String, Object>(); 
        	map.put("tittle", s  + "cn");
        	map.put("url", s  + "cn");
        	destlist.add(map);
        	map = new HashMap<String, Object>(); 
        	map.put("tittle", s  + "net");
        	map.put("url", s  + "net");
        	destlist.add(map);
        }else if(s.length()>0 && s.length()<=4 && !s.substring(s.length()-1).equals(".")){
            map.put("tittle", s + ".com");
            map.put("url", s  + ".com");
            destlist.add(map);
            map = new HashMap<String, Object>(); 
            map.put("tittle", s  + ".cn");
            map.put("url", s  + ".cn");
            destlist.add(map);
            map = new HashMap<String, Object>(); 
            map.put("tittle", s  + ".net");
            map.put("url", s  + ".net");
            destlist.add(map);
        }
        
        //推荐链接返回
        Cursor cursor = InputContentProviderProxy.getRecommendUrl(this.getContentResolver());
		try{
		    // Recommended links are appended on every call, whatever the text, so they always
		    // follow the other entries.
		    for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
				Map<String, Object> tmp = new HashMap<String, Object>();
	            tmp.put("tittle", cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_TITTLE)));
	            tmp.put("url", cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_URL)));
	            destlist.add(tmp);
	        }
		}catch(Exception ex){
		    ex.printStackTrace(); 
		}finally{
		    if(cursor != null){
		        cursor.close();
		    }
		} 
    	
    	
    	return destlist; 
    }     
    
    /**
     * Draws the rows of destlist; getItem and getItemId both return the position, so row data has
     * to be read from destlist directly.
     */
    public class InputAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        public InputAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            return destlist.size();
        }
        
        @Override
        public Object getItem(int position) {
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.input_row, null, false);
            TextView titleView = (TextView) convertView.findViewById(R.id.BookmarkRow_Title);
            TextView urlView = (TextView) convertView.findViewById(R.id.BookmarkRow_Url);
            titleView.setText((String) destlist.get(position).get("tittle"));
            urlView.setText((String) destlist.get(position).get("url"));
            SpannableStringBuilder style1 = new SpannableStringBuilder(titleView.getText().toString());
            if(titleView.getText().toString().indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")){
            	style1.setSpan(new ForegroundColorSpan(Color.RED), titleView.getText().toString().indexOf(mInputEdit.getText().toString()), titleView.getText().toString().indexOf(mInputEdit.getText().toString())+mInputEdit.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            titleView.setText(style1);
            SpannableStringBuilder style2 = new SpannableStringBuilder(urlView.getText().toString());
            if(urlView.getText().toString().indexOf(mInputEdit.getText().toString()) != -1 && !mInputEdit.getText().toString().equals("")){
                style2.setSpan(new ForegroundColorSpan(Color.RED), urlView.getText().toString().indexOf(mInputEdit.getText().toString()), urlView.getText().toString().indexOf(mInputEdit.getText().toString())+mInputEdit.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            urlView.setText(style2);
            return convertView;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only an Enter key event submits, on its key-down; its key-up is consumed too. Editor
        // actions that arrive with a null event return false, so default handling applies.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                loadInputUrl();
            }
            return true;
        }
        return false;
    }
}
