/*
 * Displays a bundled HTML help page, chosen by the device's default locale, in a WebView with
 * JavaScript, file access and zoom enabled, and closes on the OK button. Chinese is matched by
 * exact locale, most other languages by a language-code prefix, and Portuguese by exact tag.
 * Everything else falls back to the default page.
 */
package com.drarano.mydlink.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.drarano.mydlink.R;

import java.util.Locale;

public class HelpActivity extends Activity {
	
	private WebView webviewHelp;
	private ImageButton ibtnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		webviewHelp = (WebView)findViewById(R.id.webviewHelp);
		ibtnOk = (ImageButton)findViewById(R.id.ibtnOk);
		WebSettings mSettings = webviewHelp.getSettings();
		mSettings.setJavaScriptEnabled(true);  
		mSettings.setAllowFileAccess(true);  
		mSettings.setBuiltInZoomControls(true);
		
		
		
		Locale locale = Locale.getDefault();
		Log.d("HelpActivity",locale.toString());
		
		// Locale.equals compares language, country and variant. So zh_CN and zh_TW match here,
		// while plain zh or zh_HK falls through to the default page.
		if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			webviewHelp.loadUrl("file:///android_asset/help_zh_rCN.html");
		} else if (locale.equals(Locale.TRADITIONAL_CHINESE)){
			webviewHelp.loadUrl("file:///android_asset/help_zh_rTW.html");
		} else if (locale.toString().startsWith("it")) {
			webviewHelp.loadUrl("file:///android_asset/help_it.html");
		} else if (locale.toString().startsWith("de")) {
			webviewHelp.loadUrl("file:///android_asset/help_de.html");
		} else if (locale.toString().startsWith("fr")) {
			webviewHelp.loadUrl("file:///android_asset/help_fr.html");
		} else if (locale.toString().startsWith("nl")) {
			webviewHelp.loadUrl("file:///android_asset/help_nl.html");
		} else if (locale.toString().startsWith("pl")) {
			webviewHelp.loadUrl("file:///android_asset/help_pl.html");
		} else if (locale.toString().startsWith("es")) {
			webviewHelp.loadUrl("file:///android_asset/help_es.html");
		} else if (locale.toString().startsWith("cs")) {
			webviewHelp.loadUrl("file:///android_asset/help_cs.html");
		} else if (locale.toString().startsWith("hr")) {
			webviewHelp.loadUrl("file:///android_asset/help_hr.html");
		} else if (locale.toString().startsWith("da")) {
			webviewHelp.loadUrl("file:///android_asset/help_da.html");
		} else if (locale.toString().startsWith("fi")) {
			webviewHelp.loadUrl("file:///android_asset/help_fi.html");
		} else if (locale.toString().startsWith("el")) {
			webviewHelp.loadUrl("file:///android_asset/help_el.html");
		} else if (locale.toString().startsWith("hu")) {
			webviewHelp.loadUrl("file:///android_asset/help_hu.html");
		} else if (locale.toString().startsWith("ja")) {
			webviewHelp.loadUrl("file:///android_asset/help_ja.html");
		} else if (locale.toString().startsWith("ko")) {
			webviewHelp.loadUrl("file:///android_asset/help_ko.html");
		} else if (locale.toString().startsWith("nb")) {
			webviewHelp.loadUrl("file:///android_asset/help_nb.html");
		} else if (locale.toString().startsWith("ro")) {
			webviewHelp.loadUrl("file:///android_asset/help_ro.html");
		} else if (locale.toString().startsWith("ru")) {
			webviewHelp.loadUrl("file:///android_asset/help_ru.html");
		} else if (locale.toString().startsWith("sl")) {
			webviewHelp.loadUrl("file:///android_asset/help_sl.html");
		} else if (locale.toString().startsWith("sv")) {
			webviewHelp.loadUrl("file:///android_asset/help_sv.html");
		} else if (locale.toString().equals("pt") || locale.toString().equals("pt_BR")){
			webviewHelp.loadUrl("file:///android_asset/help_pt.html");
		}
		else if (locale.toString().equals("pt_PT")) {
			webviewHelp.loadUrl("file:///android_asset/help_pt_rPT.html");
		}
		else{
			webviewHelp.loadUrl("file:///android_asset/help.html");
		}
		
		
		ibtnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Finishing returns the user to the screen that opened help.
				HelpActivity.this.finish();
				
			}
		});
	}
}
