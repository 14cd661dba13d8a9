/*
 * Shows one help entry's title and body text, both read from the starting intent, with a back
 * button that closes the screen.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

/**
 * 帮助-文字
 * 
 */
public class HelpTextActivity extends Activity implements View.OnClickListener {
    private Button callBack;
    private TextView title;
    private String text;
    private String textTitle;
    private TextView helpText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("进来了","jinglaile");
        text=getIntent().getStringExtra("text");
        textTitle = getIntent().getStringExtra("title");
        setContentView(R.layout.activity_help_text);
        initView();
    }

    private void initView() {
        callBack = (Button) findViewById(R.id.backButton);
        title = (TextView) findViewById(R.id.title);
        helpText = (TextView) findViewById(R.id.hlep_text);
        callBack.setOnClickListener(this);
        // Either extra may be missing; a null value leaves that view's text as the layout set it.
        if (textTitle!=null){
            title.setText(textTitle);
        }
        if (text!=null){
            // The body is shown after the prefix from R.string.spase.
            helpText.setText(getString(R.string.spase)+text);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener, so any click here closes the screen.
        finish();
    }

    /**
     * Launcher that HelpActivity calls, passing the entry's link field as the text extra.
     */
    public static void jum(Activity activity,String title,String text){
        Intent intent = new Intent(activity,HelpTextActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("text",text);
        activity.startActivity(intent);
    }
}
