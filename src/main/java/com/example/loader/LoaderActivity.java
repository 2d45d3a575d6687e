/*
 * Shows a list of picture groups whose URLs are taken from an intent string with
 * MainActivity.pattern, and lets the user switch category or download a group. onCreate parses the
 * "imgList" extra into imgList and URLS, sizes six category buttons and wires each one to a
 * getImgList task. That task POSTs to a category page, reparses the response body with the same
 * pattern and rebuilds the adapter through setupViews. Tapping a row asks for confirmation and
 * starts DownPic, which derives eight picture URLs from the chosen entry and saves each one
 * through MainActivity.storeInSD. A scroll listener sets the adapter's busy flag while the list
 * flings.
 */
package com.example.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dhymark.cache.ImageLoader;
import com.example.piccut.MainActivity;
import com.example.piccut.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoaderActivity extends Activity {
	protected static final String TAG = "ListViewPerformaceActivity";
	 /**
	  * Array the adapter displays and DownPic reads by row position; it is replaced each time a
	  * category list is loaded.
	  */
	 String[] URLS;
	 
	 List<String> imgList;
	 
	 /**
	  * Row position of the last tap, kept in a field because the dialog's confirm listener reads
	  * it later; a second tap before confirming overwrites it.
	  */
	 int Index;
	/**
	 * These initializers run when the activity is constructed, before onCreate, so they read
	 * MainActivity's static sizes at that moment. Integer division truncates: with sw of 720 each
	 * button is 120 wide, so six buttons span the full width.
	 */
	int TopHeight = MainActivity.sh/30;
	int TopWidth = MainActivity.sw/6;
	 LinearLayout Lay_top;
    Button btnMeinv;	//美女
    Button btnWeimei;	//唯美
    Button btnMan;		//男生
    Button btnDongman;		//动漫
    Button btnLove;		//QQ情侣
    Button btnTuijian;		//随近推荐
	private LoaderAdapter adapter; 
    private ListView mListview; 
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.loaderlay);
	     
	        imgList =  new ArrayList<String>();
	        
	         // The activity must be started with an "imgList" string extra. Each non-overlapping
	         // match of the pattern becomes one entry, in the order found.
	         Matcher matcher = MainActivity.pattern.matcher(getIntent().getStringExtra("imgList")) ;
	         
	         
	        while(matcher.find()) 
         	{
         		imgList.add(matcher.group());
         	} 
	         
	    URLS = new String[imgList.size()+1];
         
         // Copies entries in the same order, so list row i maps to URLS[i].
         for(int i =0;i<imgList.size();i++){
        	 URLS[i] = imgList.get(i);
         }
	         
	    	Lay_top = (LinearLayout) findViewById(R.id.lay_top);
	    	
	    	btnMeinv = (Button) findViewById(R.id.btn_meinv);
	    	btnMeinv.setHeight(TopHeight);
	    	btnMeinv.setWidth(TopWidth);
	    	
	    	btnWeimei = (Button) findViewById(R.id.btn_weimei);
	    	btnWeimei.setHeight(TopHeight);
	    	btnWeimei.setWidth(TopWidth);
	    	
	    	btnMan = (Button) findViewById(R.id.btn_man);
	    	btnMan.setHeight(TopHeight);
	    	btnMan.setWidth(TopWidth);
	    	
	    	btnDongman = (Button) findViewById(R.id.btn_dongman);
	    	btnDongman.setHeight(TopHeight);
	    	btnDongman.setWidth(TopWidth);
	    	
	    	btnLove = (Button) findViewById(R.id.btn_love);
	    	btnLove.setHeight(TopHeight);
	    	btnLove.setWidth(TopWidth);
	    	
	    	btnTuijian = (Button) findViewById(R.id.btn_tuijian);
	    	btnTuijian.setHeight(TopHeight);
	    	btnTuijian.setWidth(TopWidth);
	    	
	    	// Each category button starts a new getImgList task on its own category page; the
	    	// shown list changes only when that task finishes with a non-empty body.
	    	btnMeinv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new getImgList(LoaderActivity.this).execute("http://img.gallery.example/mv/zx.asp");
				}});
	    	
	    	btnWeimei.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new getImgList(LoaderActivity.this).execute("http://img.gallery.example/wm/zx.asp");
					
				}});
	    	btnMan.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new getImgList(LoaderActivity.this).execute("http://img.gallery.example/ns/zx.asp");
					
				}});
	    	btnTuijian.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new getImgList(LoaderActivity.this).execute("http://img.gallery.example/wz/zx.asp");
					
				}});
	    	btnDongman.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new getImgList(LoaderActivity.this).execute("http://img.gallery.example/dm/zx.asp");
				}});
	    	btnLove.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new getImgList(LoaderActivity.this).execute("http://img.gallery.example/ql/zx.asp");
				}});
	    	
	        // Runs after URLS is filled, because the adapter is built over the array as it stands
	        // at this point.
	        setupViews();
	    }
	 @Override
	 protected void onDestroy()
	    {
	            // The adapter is created by setupViews in onCreate. Its image cache is cleared
	            // before the activity goes away.
	            ImageLoader imageLoader = adapter.getImageLoader();
	            if (imageLoader != null)
	            {
	                    imageLoader.clearCache();
	            }

	            super.onDestroy();
	    }
	    /**
	     * Builds a fresh LoaderAdapter over the current URLS on each call, so calling it again
	     * from getImgList swaps the displayed list. The scroll and item listeners are re-attached
	     * to the same ListView each time.
	     */
	    private void setupViews() {
	        mListview = (ListView) findViewById(R.id.main_lv_list);
	        adapter = new LoaderAdapter(500,LoaderActivity.this,URLS);
	        mListview.setAdapter(adapter);
	        mListview.setOnScrollListener(mScrollListener);
	        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
          {
          	@Override
          	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          	{
          		  Index = position;
          		new AlertDialog.Builder(LoaderActivity.this).setTitle("确定下载该组图？")  
          		.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
              	    
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads Index when the button is pressed, not when the dialog was built.
					new DownPic(LoaderActivity.this).execute(URLS[Index]);
					
				}  
          		})  
          		.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
              	    
          			// Cancel does nothing beyond the dialog closing itself.
          			@Override
          			public void onClick(DialogInterface dialog, int which) {  
          			       }  
          			   })  
          			  .show();
          		
          		
          			}	
        	 
          });
	    }

	    /**
	     * The busy flag is true only during a fling; idle and touch scrolling both clear it. After
	     * every state change the adapter is notified, so visible rows are rebound with the new
	     * flag.
	     */
	    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            switch (scrollState) {
            
	                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	                    adapter.setFlagBusy(false);
	                    break;
	                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	                    adapter.setFlagBusy(false);
	                    break;
	                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	                    adapter.setFlagBusy(true);
	                    break;
	                default:
	                    break;
	            }
	            adapter.notifyDataSetChanged();
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	    };
	    
	    
	    
	    
	    /**
	     * Turns one group URL into eight picture downloads and reports the outcome in a toast. The
	     * result is null when all eight were saved and "fail" if any download, decode or save
	     * failed.
	     */
	    public class DownPic extends AsyncTask<String, Integer, String>{

	        ProgressDialog progressDialog;

	        /**
	         * The context argument is ignored; the progress dialog is built in onPreExecute on the
	         * UI thread.
	         */
	        public DownPic(Context context){

	        }

	        /**
	         * 这里的String参数对应AsyncTask<String, Integer, String>中第一个参数
	         * 这里的String返回值对应AsyncTask<String, Integer, String>中第三个参数
	         * 该方法并不运行在UI线程当中，主要用于异步操作，所有在该方法中不能对UI当中的空间进行设置和修改
	         */
	        @Override
	        protected String doInBackground(String... params) {
	        	String result = null;
	        	String rootUrl = params[0]; 
	            // Splits the entry around its last underscore and last dot. For ".../abc_12.jpg":
	            // header ".../abc", index "_12", bottom ".jpg". The entry must contain an
	            // underscore before its last dot, or substring throws here, outside the try below.
	            String header = rootUrl.substring(0,rootUrl.lastIndexOf("_"));
	            String index = rootUrl.substring(rootUrl.lastIndexOf("_"),rootUrl.lastIndexOf("."));
                String bottom = rootUrl.substring(rootUrl.lastIndexOf("."), rootUrl.length());
                
                // a group holds 2 x 4 pictures, named <header><index>_<row>_<column><extension>
                for(int i=0;i<2;i++){
        			for(int j=0;j<4;j++){
        				// With i=1, j=2 this gives ".../abc_12_2_3.jpg", and the file is saved as
        				// "Piccut_6"; the names run from Piccut_0 to Piccut_7.
        				String url = header+index+ "_" +(i+1)+"_"+(j+1)+bottom; 
        				try{   
        		    		  
        		    		URL imageUrl = new URL(url);   
        		    		HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection(); 
        		    		// Connecting and reading each get up to 30 seconds per picture.
        		    		conn.setConnectTimeout(30000);   
        		    		conn.setReadTimeout(30000);    
        					conn.setInstanceFollowRedirects(true);    
        					InputStream is = conn.getInputStream();
        					Bitmap b = BitmapFactory.decodeStream(is);
        					is.close();
        					conn.disconnect();
        		            // A failed save or any exception only marks the result; the loop goes
        		            // on, so one failure does not stop the remaining pictures.
        		            if (!MainActivity.storeInSD(b, "Piccut_"+((i*4)+j))) {
        		            	result = "fail";
        		            }
        	    		 } catch (Exception e) {   
        	    			 result = "fail";
        	    		 }  
        			}
        		}
	            
	            // Stays null only if no iteration set "fail".
	            return result;
	        }

	        /**
	         * 这个方法在doBackground完成后调用，用于在doBackground完成后对UI进行操作，比如关闭进度框，跳转屏幕等
	         * String参数对应doBackground的返回值
	         */
	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            // Safe to dismiss here because onPreExecute created the dialog before the
	            // background work began.
	            progressDialog.dismiss();
	            Toast.makeText(LoaderActivity.this, result == null ? "下载成功" : "下载失败", Toast.LENGTH_SHORT).show();

	        }

	        /**
	         * 进行异步操作前的准备工作，该方法运行在UI线程当中，所以可以对UI进行设置和修改
	         */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            progressDialog = new ProgressDialog(LoaderActivity.this);
	            progressDialog.setMessage("下载图片中，请稍等");
	            progressDialog.show();

	        }

	        /**
	         * 当doInBackground方法中调用publishProgress方法时触发该事件，该方法运行在UI线程当中
	         * 可以对UI进行操作，利用参数中的数值对UI进行设置和修改
	         */
	        @Override
	        protected void onProgressUpdate(Integer... values) {
	            super.onProgressUpdate(values);
	        }


	    }
	    
	    /**
	     * Fetches a category page and keeps the response body in the imgUrl field. onPostExecute
	     * reads that field rather than the returned value.
	     */
	    class getImgList  extends AsyncTask <String , Integer, String> { 
	    	ProgressDialog dialog = null; 
	    	String imgUrl = null;
	    	
	            public getImgList(Context context){ 
	            } 
	            @Override 
	            protected String doInBackground(String ... params) { 
	        		// Sends a POST with an empty form body encoded as UTF-8.
	        		HttpPost httpRequest =new HttpPost(params[0]);
           		List <NameValuePair> postparams =new ArrayList<NameValuePair>(); 
           		
           		try{ 
           			HttpEntity httpEntity =
           			new UrlEncodedFormEntity(postparams,"UTF-8"); 
          			//添加请求
           			httpRequest.setEntity(httpEntity); 
          			//取得默认的HttpClient
           			HttpClient httpClient =new DefaultHttpClient(); 
           			httpClient.getParams();
          			//取得HttpResponse
           			HttpResponse httpResponse =httpClient.execute(httpRequest); 
           				//取得返回的数据信息
           				HttpEntity entity = httpResponse.getEntity();
           				if (entity != null) {
   			                InputStream inputStream = entity.getContent();//获取数据流

   			                ByteArrayOutputStream swapStream =

   			                    new ByteArrayOutputStream();
   			                byte[] buff = new byte[512];

   			                int rc = 0;

   			                // Buffers the whole response in memory in 512-byte chunks until read
   			                // reports the end of the stream.
   			                while ((rc = inputStream.read(buff, 0, 512)) > 0) {

   			                    swapStream.write(buff, 0, rc);

   			                }

   			                byte[] in2b = swapStream.toByteArray();

   			                // Decodes the bytes with the platform default charset.
   			                String strResult = new String(in2b);

   			                // Only a non-empty body is stored, so an empty response leaves imgUrl
   			                // null and the current list unchanged.
   			                if (strResult != null && !strResult.equals("")) {

   			                	imgUrl = strResult;
   			                 

   			                }
           					
           				}
           				// On success the connection manager is shut down; on an exception the
           				// request is only aborted and imgUrl stays null.
           				httpRequest.abort();
           				httpClient.getConnectionManager().shutdown();
           		 
           		} catch(Exception e) { 
           			httpRequest.abort();
           		} 
				
	 					// Always returns null; the body is passed through imgUrl instead.
	 					return null;
	            } 
	            
	            @Override 
	            protected void onPostExecute(String result) { 
	                super.onPostExecute(result); 
	                dialog.dismiss(); 
	                // nothing was received, keep the current list
	                if (imgUrl == null) {
	                	return;
	                }
	                // Rebuilds imgList and URLS from the body the same way onCreate parses the
	                // intent extra, then setupViews creates a new adapter. For example, a body
	                // with three matches gives a three-row list.
	                imgList = new ArrayList<String>();
		         Matcher matcher = MainActivity.pattern.matcher(imgUrl) ;
		        while(matcher.find()) 
	         	{ 
	         		imgList.add(matcher.group());
	         	} 
		        
		        URLS = new String[imgList.size()+1];
		         
		         for(int i =0;i<imgList.size();i++){
		        	 URLS[i] = imgList.get(i);
		         }
		     	
	             setupViews();
	            } 
	            
	            @Override 
	            protected void onPreExecute() { 
	                //UI操作 
	                super.onPreExecute(); 
	                dialog = new ProgressDialog(LoaderActivity.this); 
	                // Shown for the whole request and dismissed in onPostExecute, whether or not a
	                // body arrived.
	                this.dialog.setMessage("数据加载中，下载八组图建议在WIFI或者3G网路下使用！");
	                this.dialog.show(); 
				
	            } 
	            
	            @Override 
	            protected void onProgressUpdate(Integer... values) { 
	                super.onProgressUpdate(values); 
	            } 
	    }
}
