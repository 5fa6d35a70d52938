package com.lanrelor.navilensgo;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl comes from the content tag of res/xml/config.xml.
        loadUrl(launchUrl);
    }
}
