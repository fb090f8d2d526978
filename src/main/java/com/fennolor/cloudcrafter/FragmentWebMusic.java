/*
 * Shows a grid of six icons and uses a hidden WebView as the display area. Tapping an icon hides
 * the grid, enables JavaScript, loads the fixed page for that position and then shows the WebView
 * in the grid's place. HelloWebViewClient keeps followed links inside the same WebView.
 */
package com.fennolor.cloudcrafter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;

public class FragmentWebMusic extends Fragment {

	private SmartBT app;
	private WebView webview;
	private GridView gridView;
	/**
	 * Icon order must match the position checks in the click handler, since the position alone
	 * picks which page loads.
	 */
	private int[] images = {
	        R.drawable.qq,
	        R.drawable.baidu,       
	        R.drawable.kuwo,        
	        R.drawable.kugou,        
	        R.drawable.xiami,        
	        R.drawable.ximalaya
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webmusic, container, false);
		app = (SmartBT) getActivity().getApplicationContext();

		
        webview=(WebView)v.findViewById(R.id.webView);                
        webview.setVisibility( View.GONE);

		gridView = (GridView) v.findViewById(R.id.gv_web);
        gridView.setAdapter(new AdapterGridWebMusic(getActivity(), images));
        gridView .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	gridView.setVisibility( View.GONE);  
            	webview.getSettings().setJavaScriptEnabled( true);
	            // Independent checks on positions 0–5, of which exactly one matches for a tap in
	            // this six-item grid.
	            if(position==0){
	            	webview.loadUrl("http://m.y.qq.com");                        
	            }
	            if(position==1) {
	            	webview.loadUrl("http://music.baidu.com/top/dayhot");                        	            	
	            }
	            if(position==2) {
	            	webview.loadUrl("http://wap.kuwo.cn/wap/wap/wap-ar.htm");                        	            	
	            }
	            if(position==3){
	            	webview.loadUrl("http://m.kugou.com/");                        
	            }
	            if(position==4) {
	            	webview.loadUrl("http://m.xiami.com/");                        
	            }
	            if(position==5) {
	            	webview.loadUrl("http://m.ximalaya.com/");                        
	            }

                // A new client is attached on every tap, replacing the previous one.
                webview.setWebViewClient( new HelloWebViewClient());
                webview.setVisibility( View.VISIBLE);                        
            }
        });
		return v;
	}

    private class HelloWebViewClient extends WebViewClient{ 	      
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view,String url){
    		view.loadUrl( url);
    		return  true;
    	}

    }
}
